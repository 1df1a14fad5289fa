// Stand-in for net.minecraft.client.Minecraft (the client): a headless client in the server's process. join(ServerPlayer) makes
// its level, player, connection and game mode for that server player; tick() and extractFrame() are driven by the launcher;
// input methods route mouse and keys to the open screen (or to key bindings when none is open).
package net.minecraft.client;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import javax.annotation.Nullable;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.resources.model.AtlasManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.lwjgl.glfw.GLFW;

public class Minecraft {
    /** The GUI size screens are laid out in (a 1280x720 window at GUI scale 3). */
    public static final int GUI_WIDTH = 427, GUI_HEIGHT = 240;
    @Nullable
    private static Minecraft instance;

    public final Font font = new Font();
    public final Options options = new Options();
    public final File gameDirectory;
    @Nullable
    public ClientLevel level;
    @Nullable
    public LocalPlayer player;
    @Nullable
    public MultiPlayerGameMode gameMode;
    @Nullable
    public Screen screen;
    @Nullable
    public HitResult hitResult;
    @Nullable
    private ClientPacketListener connection;
    private final ToastManager toastManager = new ToastManager();
    private final SoundManager soundManager = new SoundManager();
    private final LanguageManager languageManager = new LanguageManager();
    /**
     * Reads only classpath files under assets; Minecraft's resource manager layers the loaded
     * resource packs.
     */
    private final ResourceManager resourceManager = ResourceManager.classpath("assets");
    private final List<GuiLayer> hudLayers = new ArrayList<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread clientThread;
    private boolean shiftDown, controlDown, altDown;
    private float partialTick;
    private List<GuiGraphicsExtractor.DrawnText> lastFrameTexts = List.of();
    private List<String> lastFrameTooltip = List.of();

    private Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        this.clientThread = Thread.currentThread();
    }

    /** The client; made (headless, not joined) on first use, on the calling thread, playing in the working directory. */
    public static synchronized Minecraft getInstance() {
        // Minecraft's getInstance never creates a client; it only returns the one made at startup.
        if (instance == null) instance = new Minecraft(new File("."));
        return instance;
    }

    /** Launcher: the client if one was made, else null (nothing is made). */
    @Nullable
    public static Minecraft getInstanceOrNull() {
        return instance;
    }

    /** Launcher: makes the client on this thread (its thread from now on), with its game directory. */
    public static synchronized Minecraft create(File gameDirectory) {
        instance = new Minecraft(gameDirectory);
        return instance;
    }

    // ---- joining the in-process server ----

    /**
     * Joins the server as the given server player: a client level for the player's level, a LocalPlayer, the connection
     * (which opens the screens of menus the server opens and takes the game packets) and the game mode; payloads sent to
     * that server player are handled as this client's player, and the server player's own menu sends its inventory's
     * changes to the client's. The level is copied from the server's at once.
     */
    public void join(ServerPlayer serverPlayer) {
        connection = new ClientPacketListener(this, serverPlayer);
        level = new ClientLevel(connection, serverPlayer.level().dimension(), serverPlayer.level().registryAccess());
        level.syncFrom(serverPlayer.level());
        player = new LocalPlayer(level, connection);
        level.addFreshEntity(player);
        gameMode = new MultiPlayerGameMode(connection);
        connection.initInventoryMenu();
        ClientPacketListener conn = connection;
        LocalPlayer local = player;
        NetworkRegistry.attachClient(sp -> sp == serverPlayer ? local : null);
        NetworkRegistry.attachMenuOpener(conn);
        NetworkRegistry.attachVanillaReceiver((sp, packet) -> {
            if (sp == serverPlayer) conn.handle(packet);
        });
    }

    /** Leaves the server: no screen, level, player or connection. */
    public void disconnect() {
        setScreen(null);
        NetworkRegistry.attachClient(null);
        NetworkRegistry.attachMenuOpener(null);
        NetworkRegistry.attachVanillaReceiver(null);
        level = null;
        player = null;
        gameMode = null;
        connection = null;
    }

    @Nullable
    public ClientPacketListener getConnection() {
        return connection;
    }

    // ---- ticks and frames ----

    /**
     * One client tick: queued tasks run, the level is copied from the server's (a new client level when the server player
     * changed dimension) and its client tickers run, the player follows its server player, and the open screen ticks. (ClientTickEvent.Pre/Post are posted around this by the launcher.)
     */
    public void tick() {
        runTasks();
        if (level != null && connection != null) {
            ServerPlayer sp = connection.serverPlayer();
            if (sp.level().dimension() != level.dimension()) {
                level = new ClientLevel(connection, sp.level().dimension(), sp.level().registryAccess());
                if (player != null) level.addFreshEntity(player);
            }
            level.syncFrom(sp.level());
            if (player != null) {
                player.setPos(sp.getX(), sp.getY(), sp.getZ());
                player.setYRot(sp.getYRot());
                player.setXRot(sp.getXRot());
                player.setHealth(sp.getHealth());
            }
            level.tick();
        }
        if (screen != null) screen.tick();
        runTasks();
    }

    private void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /** Launcher: a HUD layer (from RegisterGuiLayersEvent), drawn in order under the screen each frame. */
    public void addHudLayer(GuiLayer layer) {
        hudLayers.add(layer);
    }

    /** The HUD layers, in drawing order. */
    public List<GuiLayer> hudLayers() {
        return Collections.unmodifiableList(hudLayers);
    }

    /**
     * Draws one GUI frame with the mouse at (mouseX, mouseY): the HUD layers (while in a level and not hidden), the open
     * screen, then the toasts; what it shows is kept.
     */
    public GuiGraphicsExtractor extractFrame(int mouseX, int mouseY) {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor();
        if (level != null && !options.hideGui) for (GuiLayer layer : hudLayers) layer.render(g, getDeltaTracker());
        if (screen != null) screen.extractRenderState(g, mouseX, mouseY, partialTick);
        toastManager.extractRenderState(g, font);
        lastFrameTexts = List.copyOf(g.texts());
        lastFrameTooltip = List.copyOf(g.tooltip());
        return g;
    }

    /** The strings drawn in the last frame, top to bottom then left to right, then the tooltip lines. */
    public List<String> lastFrameText() {
        List<GuiGraphicsExtractor.DrawnText> sorted = new ArrayList<>(lastFrameTexts);
        sorted.sort((a, b) -> a.y() != b.y() ? Integer.compare(a.y(), b.y()) : Integer.compare(a.x(), b.x()));
        List<String> out = new ArrayList<>();
        for (GuiGraphicsExtractor.DrawnText t : sorted) out.add(t.text());
        for (String line : lastFrameTooltip) out.add("[tooltip] " + line);
        return out;
    }

    public DeltaTracker getDeltaTracker() {
        // partialTick is never assigned, so this always reads 0; Minecraft's tracker advances with
        // time.
        return new DeltaTracker.Fixed(partialTick);
    }

    // ---- screens ----

    /** Replaces the open screen: the old one hears removed(), the new one is laid out at the GUI size (init). */
    public void setScreen(@Nullable Screen next) {
        Screen old = screen;
        if (old != null && old != next) old.removed();
        // A null screen stays null; Minecraft may open the title or death screen instead.
        screen = next;
        if (next != null) {
            next.init(GUI_WIDTH, GUI_HEIGHT);
        }
    }

    // ---- input (GUI coordinates) ----

    /** The modifier keys held, as GLFW modifier bits (1 shift, 2 control, 4 alt). */
    public void setModifiers(int glfwMods) {
        // Held modifiers are only what was last set here; Minecraft reads the window's key state.
        shiftDown = (glfwMods & 1) != 0;
        controlDown = (glfwMods & 2) != 0;
        altDown = (glfwMods & 4) != 0;
    }

    public boolean hasShiftDown() {
        return shiftDown;
    }

    public boolean hasControlDown() {
        return controlDown;
    }

    public boolean hasAltDown() {
        return altDown;
    }

    /** A click (press then release) at (x, y) on the open screen; true if the screen used the press. */
    public boolean click(double x, double y, int button) {
        if (screen == null) return false;
        MouseButtonEvent event = new MouseButtonEvent(x, y, button);
        boolean used = screen.mouseClicked(event, false);
        if (screen != null) screen.mouseReleased(event);
        return used;
    }

    /** A left-button drag: press at (fromX, fromY), move to (toX, toY), release there. */
    public void drag(double fromX, double fromY, double toX, double toY) {
        if (screen == null) return;
        screen.mouseClicked(new MouseButtonEvent(fromX, fromY, 0), false);
        if (screen != null) screen.mouseDragged(new MouseButtonEvent(toX, toY, 0), toX - fromX, toY - fromY);
        if (screen != null) screen.mouseReleased(new MouseButtonEvent(toX, toY, 0));
    }

    /**
     * A key press: to the open screen, or with no screen to every key binding on that key whose modifier is held
     * (the binding is pressed and one click queued); then InputEvent.Key (GLFW_PRESS) is posted, as the host does after
     * its own key handling.
     */
    public boolean pressKey(int key) {
        KeyEvent event = new KeyEvent(key, 0, (shiftDown ? 1 : 0) | (controlDown ? 2 : 0) | (altDown ? 4 : 0));
        boolean any = false;
        if (screen != null) {
            any = screen.keyPressed(event);
        } else {
            for (KeyMapping mapping : options.keyMappings) {
                if (mapping.matches(event) && mapping.getKeyModifier().isActive(mapping.getKeyConflictContext())) {
                    mapping.press();
                    any = true;
                }
            }
        }
        NeoForge.EVENT_BUS.post(new InputEvent.Key(event, GLFW.GLFW_PRESS));
        return any;
    }

    /** A key release: InputEvent.Key (GLFW_RELEASE) is posted. */
    public void releaseKey(int key) {
        NeoForge.EVENT_BUS.post(new InputEvent.Key(new KeyEvent(key), GLFW.GLFW_RELEASE));
    }

    /** Types the text into the open screen, one character at a time. */
    public void type(String text) {
        text.codePoints().forEach(cp -> {
            if (screen != null) screen.charTyped(new CharacterEvent(cp));
        });
    }

    // ---- services ----

    public ToastManager getToastManager() {
        return toastManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    // ---- rendering services (they draw nothing here) ----
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final AtlasManager atlasManager = new AtlasManager();
    private final ItemModelResolver itemModelResolver = new ItemModelResolver();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final ModelManager modelManager = new ModelManager();
    private final BlockModelResolver blockModelResolver = new BlockModelResolver();

    public BlockModelResolver getBlockModelResolver() {
        return blockModelResolver;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public AtlasManager getAtlasManager() {
        return atlasManager;
    }

    public ItemModelResolver getItemModelResolver() {
        return itemModelResolver;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == clientThread;
    }

    /** On the client thread the task runs now; from another thread it waits for the next tick. */
    public void execute(Runnable task) {
        if (isSameThread()) task.run(); else tasks.add(task);
    }

    /** Runs the task at the next tick. */
    public void schedule(Runnable task) {
        tasks.add(task);
    }
}
