// Stand-in for NeoForge's loader start (FML's launch and the integrated server's start): reads the mods.toml, constructs
// the mod, registers its subscribers, posts the host's start events in order and runs a stand-in server.
package net.neoforged.fml.loading;

import com.google.gson.JsonElement;
import com.hollingsworth.arsnouveau.ArsNouveau;
import com.klikli_dev.occultism.registry.OccultismRecipes;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import mezz.jei.api.IModPlugin;
import mezz.jei.api.registration.JeiRegistrations;
import mezz.jei.api.runtime.JeiRuntime;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.data.AtlasIds;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerAdvancementManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientResourceLoadFinishedEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RecipesReceivedEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterFluidModelsEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterItemModelsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;
import net.neoforged.neoforge.client.model.standalone.StandaloneModelKey;
import net.neoforged.neoforge.client.model.standalone.UnbakedStandaloneModel;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.conditions.ICondition;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.gametest.GameTestHooks;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.JadeRegistrations;

public final class StandInLauncher {
    private static final Logger LOGGER = LoggerFactory.getLogger("StandInLauncher");
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final String MOD = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/neoforged/fml/common/EventBusSubscriber;";
    private static final String JEI_PLUGIN = "Lmezz/jei/api/JeiPlugin;";
    private static final String WAILA_PLUGIN = "Lsnownee/jade/api/WailaPlugin;";
    private static final long TICK_NANOS = 50_000_000L;

    /** A constructed mod: its container (id, bus, configs), its instance and the classes the scan found in its files. */
    public record LoadedMod(ModContainer container, Object instance, Map<String, List<Class<?>>> annotated) {
        public IEventBus bus() { return container.getEventBus(); }

        List<Class<?>> annotated(String descriptor) { return annotated.getOrDefault(descriptor, List.of()); }
    }

    private static final List<LoadedMod> MODS = new ArrayList<>();
    private static final Map<UUID, Integer> PERMISSIONS = new HashMap<>();
    private static final Map<Identifier, GameTestInstance> GAME_TESTS = new LinkedHashMap<>();
    private static final CommandDispatcher<CommandSourceStack> COMMANDS = new CommandDispatcher<>();
    private static MinecraftServer server;
    private static ServerPlayer consolePlayer;
    private static volatile boolean running;
    private static Throwable loadFailure;
    private static JadeRegistrations jade;
    private static JeiRegistrations jeiRegistrations;
    private static JeiRuntime jeiRuntime;
    private static List<IModPlugin> jeiPlugins = List.of();
    private static final CommandDispatcher<CommandSourceStack> CLIENT_COMMANDS = new CommandDispatcher<>();
    private static final Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> BE_RENDERERS = new LinkedHashMap<>();
    private static Minecraft client;

    private StandInLauncher() {
    }

    // ---- the static API for tests and runs

    /**
     * Loads every mod on the class path and starts the stand-in server, once per JVM (NeoForge.EVENT_BUS and the
     * payload registry can't be reset): later calls return the same server. The calling thread is the server thread;
     * nothing ticks until the caller calls server.tickServer.
     */
    public static synchronized MinecraftServer load() {
        if (server != null) return server;
        if (loadFailure != null) throw new IllegalStateException("Loading failed before", loadFailure);
        try {
            return loadOnce();
        } catch (RuntimeException | Error e) {
            loadFailure = e;
            throw e;
        }
    }

    private static MinecraftServer loadOnce() {
        ClassLoader loader = StandInLauncher.class.getClassLoader();
        // 1. the mods: mods.toml, @Mod class, mod bus, container, constructor
        for (URL toml : resources(loader, MODS_TOML)) {
            Map<String, List<Class<?>>> annotated = scan(root(toml), loader, Set.of(MOD, SUBSCRIBER, JEI_PLUGIN, WAILA_PLUGIN));
            for (String modId : modIds(toml)) MODS.add(construct(modId, annotated));
        }
        if (MODS.isEmpty()) throw new IllegalStateException("No " + MODS_TOML + " on the class path");
        // 2. the common @EventBusSubscriber classes (the client's when the client starts)
        for (LoadedMod mod : MODS) registerSubscribers(mod, false);
        // 3. the host's start events, in its order; the stood-in mods register their own entries with the mod's
        EventBus others = new EventBus("stood-in mods");
        if (ModList.get().isLoaded("occultism")) OccultismRecipes.register(others);
        if (ModList.get().isLoaded("ars_nouveau")) ArsNouveau.register(others);
        RegisterEvent.postAll(others);
        for (LoadedMod mod : MODS) RegisterEvent.postAll(mod.bus());
        for (LoadedMod mod : MODS)
            for (ModConfig config : mod.container().getConfigs()) config.getSpec().load();
        postModBus(new RegisterCapabilitiesEvent());
        postModBus(new RegisterPayloadHandlersEvent());
        // Posted to each mod's bus in turn on this thread, whereas FML dispatches common setup to
        // the mods in parallel.
        FMLCommonSetupEvent setup = postModBus(new FMLCommonSetupEvent());
        setup.runEnqueuedWork();
        registerJadeCommon();
        if (GameTestHooks.isGametestEnabled()) {
            RegisterGameTestsEvent tests = postModBus(new RegisterGameTestsEvent());
            GAME_TESTS.putAll(tests.tests());
        }
        // 4. the integrated server: data loaded, tags, commands, one player
        server = startServer();
        NeoForge.EVENT_BUS.post(new TagsUpdatedEvent.ServerDataLoad());
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(COMMANDS));
        consolePlayer = newPlayer("Dev", Integer.getInteger("standin.permission", 4));
        LOGGER.info("Loaded {}; server started with player {}", MODS.stream().map(m -> m.container().getModId()).toList(),
                consolePlayer.getScoreboardName());
        return server;
    }

    /** The running server (null before load). */
    public static MinecraftServer server() { return server; }

    /** The player the console speaks for (permission level 4 unless -Dstandin.permission says otherwise). */
    public static ServerPlayer consolePlayer() { return consolePlayer; }

    /** A further player joins the overworld (PlayerLoggedInEvent); permissionLevel 0 is a plain, non-op player. */
    public static ServerPlayer newPlayer(String name, int permissionLevel) {
        MinecraftServer s = load();
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(s, s.overworld(), new GameProfile(id, name));
        PERMISSIONS.put(id, permissionLevel);
        s.getPlayerList().placeNewPlayer(player);
        return player;
    }

    public static int permissionLevel(ServerPlayer player) {
        return PERMISSIONS.getOrDefault(player.getUUID(), 0);
    }

    /** The command source of a player: its level, its name and its permission level. */
    public static CommandSourceStack commandSource(ServerPlayer player) {
        return new CommandSourceStack(load(), player.level(), player, permissionLevel(player), player.getScoreboardName());
    }

    /**
     * Runs one command line as the player, on the calling thread (the console player's client commands first, once the
     * client has started, as the client does); a failure is sent to the source. Returns the command's result, 0 on failure.
     */
    public static int runCommand(ServerPlayer player, String line) {
        CommandSourceStack source = commandSource(player);
        String command = line.startsWith("/") ? line.substring(1) : line;
        String root = command.split(" ", 2)[0];
        CommandDispatcher<CommandSourceStack> dispatcher =
                client != null && player == consolePlayer && CLIENT_COMMANDS.getRoot().getChild(root) != null ? CLIENT_COMMANDS : COMMANDS;
        try {
            return dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            LOGGER.error("Command '{}' failed", command, e);
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
        }
        return 0;
    }

    /** The loaded mods in load order. */
    public static List<LoadedMod> mods() { return Collections.unmodifiableList(MODS); }

    /** The game tests registered through RegisterGameTestsEvent (empty unless -Dneoforge.enableGameTest=true). */
    public static Map<Identifier, GameTestInstance> gameTests() { return Collections.unmodifiableMap(GAME_TESTS); }

    /** Runs every registered game test once and prints PASS or FAIL per test; returns how many failed. */
    public static int runGameTests() {
        load();
        int failed = 0;
        for (Map.Entry<Identifier, GameTestInstance> e : GAME_TESTS.entrySet()) {
            String failure = runGameTest(e.getValue());
            if (failure != null) failed++;
            System.out.println((failure == null ? "PASS " : "FAIL ") + e.getKey() + (failure == null ? "" : ": " + failure));
        }
        System.out.println("Game tests: " + (GAME_TESTS.size() - failed) + " passed, " + failed + " failed");
        return failed;
    }

    /** Null when the test succeeded, else why not. */
    private static String runGameTest(GameTestInstance test) {
        if (!(test instanceof FunctionGameTestInstance function)) return "no runner for " + test.getClass().getName();
        Consumer<GameTestHelper> body = BuiltInRegistries.TEST_FUNCTION.getValue(function.function().identifier());
        if (body == null) return "test function " + function.function().identifier() + " is not registered";
        GameTestHelper helper = new GameTestHelper();
        try {
            body.accept(helper);
        } catch (AssertionError | RuntimeException ex) {
            return String.valueOf(ex.getMessage() == null ? ex : ex.getMessage());
        }
        // Checked once, right after the body, with no ticks in between; the game instead ticks a
        // test until it succeeds or times out.
        return helper.hasSucceeded() ? null : "ended without succeeding";
    }

    // ---- the program

    /**
     * The README's start: loads the mod, then either runs the game tests (-Dneoforge.enableGameTest=true; exit 0 when
     * all pass, else 1) or ticks the server 20 times a second on its own thread (and the client, with
     * -Dstandin.client=true) while console lines from standard input run as commands of the console player; `stop`
     * (or the end of the input) stops the server.
     */
    public static void main(String[] args) throws InterruptedException {
        try {
            load();
        } catch (RuntimeException | LinkageError e) {
            LOGGER.error("Loading failed", e);
            System.exit(1);
        }
        if (GameTestHooks.isGametestEnabled()) {
            int failed = runGameTests();
            server.stopServer();
            if (failed > 0) System.exit(1);
            return;
        }
        boolean[] crashed = new boolean[1];
        Thread ticker = new Thread(() -> crashed[0] = !tickLoop(), "Server thread");
        server.runOn(ticker);
        running = true;
        ticker.start();
        Thread console = new Thread(StandInLauncher::consoleLoop, "Server console handler");
        console.setDaemon(true);
        console.start();
        System.out.println("Done! Type a command, or `stop` to end.");
        ticker.join();
        if (crashed[0]) System.exit(1);
    }

    /**
     * Ticks until running turns false, then stops the server on this thread. With -Dstandin.client=true the client
     * starts on this thread and ticks after each server tick. False if a tick threw.
     */
    private static boolean tickLoop() {
        long next = System.nanoTime();
        boolean ok = true;
        try {
            if (Boolean.getBoolean("standin.client")) startClient();
            while (running) {
                long deadline = next + TICK_NANOS;
                server.tickServer(() -> System.nanoTime() < deadline);
                if (client != null) tickClient();
                next = deadline;
                long wait = next - System.nanoTime();
                if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                else if (wait < -40 * TICK_NANOS) next = System.nanoTime(); // far behind: skip the missed ticks
            }
        } catch (RuntimeException | Error | InterruptedException e) {
            LOGGER.error("The server crashed", e);
            running = false;
            ok = false;
        }
        stopClient();
        server.stopServer();
        System.out.println("Server stopped.");
        return ok;
    }

    /** Each console line runs on the server thread as the console player's command, one at a time. */
    private static void consoleLoop() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; running && (line = in.readLine()) != null; ) {
                String command = line.trim();
                if (command.isEmpty()) continue;
                if (command.equals("stop") || command.equals("/stop")) break;
                CompletableFuture<Void> done = new CompletableFuture<>();
                server.execute(() -> {
                    try {
                        runCommand(consolePlayer, command);
                    } finally {
                        done.complete(null);
                    }
                });
                done.get();
            }
        } catch (IOException | InterruptedException | ExecutionException e) {
            LOGGER.error("Console input failed", e);
        }
        running = false;
    }

    // ---- the client: a headless Minecraft joined to the server in this process

    /**
     * Starts the client once, on the calling thread (its client thread from now on): the mod's client-only event
     * subscriber classes are registered, the client's registration events posted in the host's order (key
     * mappings, menu screens, model layers, renderers, GUI layers, render pipelines, standalone models, item and fluid
     * models, baking result, resources loaded, client commands), then it joins the server as the console player: the
     * synced recipes arrive (OnDatapackSyncEvent, RecipesReceivedEvent), Jade's client half and JEI start.
     */
    public static synchronized Minecraft startClient() {
        if (client != null) return client;
        MinecraftServer s = load();
        Minecraft mc;
        try {
            mc = Minecraft.create(Files.createTempDirectory("standin-client").toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        client = mc;
        for (LoadedMod mod : MODS) registerSubscribers(mod, true);
        postModBus(new RegisterKeyMappingsEvent());
        postModBus(new RegisterMenuScreensEvent());
        postModBus(new EntityRenderersEvent.RegisterLayerDefinitions());
        EntityRenderersEvent.RegisterRenderers renderers = postModBus(new EntityRenderersEvent.RegisterRenderers());
        BlockEntityRendererProvider.Context context = new BlockEntityRendererProvider.Context(mc.getEntityModels());
        renderers.blockEntityRenderers().forEach((type, provider) -> BE_RENDERERS.put(type, provider.create(context)));
        postModBus(new RegisterGuiLayersEvent()).layersAboveAll().values().forEach(mc::addHudLayer);
        postModBus(new RegisterRenderPipelinesEvent());
        postModBus(new ModelEvent.RegisterStandalone()).registered().forEach((key, model) -> bake(mc.getModelManager(), key, model));
        postModBus(new RegisterItemModelsEvent());
        postModBus(new RegisterFluidModelsEvent());
        ModelBakery.BakingResult baked = new ModelBakery.BakingResult(new HashMap<>());
        TextureAtlas blocks = mc.getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS);
        postModBus(new ModelEvent.ModifyBakingResult(baked, blocks::getSprite));
        mc.getModelManager().apply(baked);
        NeoForge.EVENT_BUS.post(new ClientResourceLoadFinishedEvent());
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(CLIENT_COMMANDS));
        mc.join(consolePlayer);
        OnDatapackSyncEvent sync = NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(consolePlayer));
        List<RecipeHolder<?>> synced = new ArrayList<>();
        for (RecipeHolder<?> h : s.getRecipeManager().recipeMap().values())
            if (sync.getRecipeTypes().contains(h.value().getType())) synced.add(h);
        NeoForge.EVENT_BUS.post(new RecipesReceivedEvent(RecipeMap.create(synced)));
        if (jade != null) for (IWailaPlugin plugin : plugins(WAILA_PLUGIN, IWailaPlugin.class)) plugin.registerClient(jade);
        jei();
        LOGGER.info("Client joined the server as {}", consolePlayer.getScoreboardName());
        return mc;
    }

    /** The client (null until startClient). */
    public static Minecraft client() { return client; }

    /** One client tick: ClientTickEvent.Pre, the client's tick, ClientTickEvent.Post. */
    public static void tickClient() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        client.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** The renderer the client made for a block entity type (null when none was registered). */
    public static BlockEntityRenderer<?, ?> blockEntityRenderer(BlockEntityType<?> type) { return BE_RENDERERS.get(type); }

    /** The client leaves: JEI's runtime goes away (onRuntimeUnavailable), ClientPlayerNetworkEvent.LoggingOut, then it disconnects. */
    private static void stopClient() {
        if (client == null || client.level == null) return;
        for (IModPlugin p : jeiPlugins) p.onRuntimeUnavailable();
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        client.disconnect();
    }

    @SuppressWarnings("unchecked")
    private static <T> void bake(ModelManager models, StandaloneModelKey<T> key, UnbakedStandaloneModel<?> model) {
        models.bakeStandalone(key, (UnbakedStandaloneModel<T>) model);
    }

    // ---- the loader's steps

    private static <T extends Event & IModBusEvent> T postModBus(T event) {
        for (LoadedMod mod : MODS) mod.bus().post(event);
        return event;
    }

    private static LoadedMod construct(String modId, Map<String, List<Class<?>>> annotated) {
        Class<?> modClass = null;
        for (Class<?> c : annotated.getOrDefault(MOD, List.of()))
            if (c.getAnnotation(Mod.class) != null && c.getAnnotation(Mod.class).value().equals(modId)) modClass = c;
        if (modClass == null) throw new IllegalStateException("No @Mod(\"" + modId + "\") class found for " + MODS_TOML);
        EventBus bus = new EventBus(modId);
        ModContainer container = new ModContainer(modId, bus);
        Object instance;
        try {
            Constructor<?> ctor = pickConstructor(modClass);
            Object[] args = new Object[ctor.getParameterCount()];
            Class<?>[] types = ctor.getParameterTypes();
            for (int i = 0; i < args.length; i++)
                args[i] = types[i] == IEventBus.class ? bus : types[i] == ModContainer.class ? container : Dist.DEDICATED_SERVER;
            ctor.setAccessible(true);
            instance = ctor.newInstance(args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new IllegalStateException("Constructing mod " + modId + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct mod " + modId, e);
        }
        LOGGER.info("Constructed mod {} ({})", modId, modClass.getName());
        return new LoadedMod(container, instance, annotated);
    }

    /** The constructor taking the most of IEventBus, ModContainer and Dist (in any order), as FML accepts. */
    private static Constructor<?> pickConstructor(Class<?> modClass) throws NoSuchMethodException {
        Set<Class<?>> allowed = Set.of(IEventBus.class, ModContainer.class, Dist.class);
        Constructor<?> best = null;
        for (Constructor<?> c : modClass.getDeclaredConstructors())
            if (allowed.containsAll(Arrays.asList(c.getParameterTypes())) && (best == null || c.getParameterCount() > best.getParameterCount()))
                best = c;
        if (best == null) throw new NoSuchMethodException(modClass.getName() + " has no constructor of IEventBus, ModContainer, Dist");
        return best;
    }

    /**
     * Registers the @EventBusSubscriber classes of the mod: the common ones (those the dedicated server loads) or,
     * with client true, the client-only ones. Each @SubscribeEvent method goes to the mod bus when its event is an
     * IModBusEvent, else to NeoForge.EVENT_BUS.
     */
    private static void registerSubscribers(LoadedMod mod, boolean client) {
        Predicate<Class<?>> modEvents = t -> IModBusEvent.class.isAssignableFrom(t);
        for (Class<?> c : mod.annotated(SUBSCRIBER)) {
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            if (sub == null || !(sub.modid().isEmpty() || sub.modid().equals(mod.container().getModId()))) continue;
            List<Dist> dists = Arrays.asList(sub.value());
            if (client ? dists.contains(Dist.DEDICATED_SERVER) || !dists.contains(Dist.CLIENT) : !dists.contains(Dist.DEDICATED_SERVER))
                continue;
            int n = ((EventBus) mod.bus()).register(c, modEvents) + ((EventBus) NeoForge.EVENT_BUS).register(c, modEvents.negate());
            LOGGER.debug("Registered {} listeners of {}", n, c.getName());
        }
    }

    /** Jade's common half: each @WailaPlugin of each mod registers its server data providers (while Jade is loaded). */
    private static void registerJadeCommon() {
        if (!ModList.get().isLoaded("jade")) return;
        jade = new JadeRegistrations();
        for (IWailaPlugin plugin : plugins(WAILA_PLUGIN, IWailaPlugin.class)) plugin.register(jade);
    }

    /** Jade's registrations (null while Jade is turned off); the client components come with startClient. */
    public static JadeRegistrations jade() { return jade; }

    /**
     * JEI's start on the client (while JEI is loaded), once: its own crafting and smelting categories with the server's
     * recipes, then each step over every @JeiPlugin in JEI's order (categories, recipes, transfer handlers, catalysts,
     * GUI handlers), then onRuntimeAvailable with the runtime. Returns the runtime, or null while JEI is turned off.
     */
    public static synchronized JeiRuntime jei() {
        if (jeiRuntime != null || !ModList.get().isLoaded("jei")) return jeiRuntime;
        List<IModPlugin> plugins = plugins(JEI_PLUGIN, IModPlugin.class);
        jeiPlugins = plugins;
        JeiRegistrations reg = new JeiRegistrations();
        reg.addVanilla(load().getRecipeManager().recipeMap().values());
        for (IModPlugin p : plugins) p.registerCategories(reg);
        for (IModPlugin p : plugins) p.registerRecipes(reg);
        for (IModPlugin p : plugins) p.registerRecipeTransferHandlers(reg);
        for (IModPlugin p : plugins) p.registerRecipeCatalysts(reg);
        for (IModPlugin p : plugins) p.registerGuiHandlers(reg);
        jeiRegistrations = reg;
        jeiRuntime = new JeiRuntime(reg);
        for (IModPlugin p : plugins) p.onRuntimeAvailable(jeiRuntime);
        return jeiRuntime;
    }

    /** What the JEI plugins registered (null before jei()). */
    public static JeiRegistrations jeiRegistrations() { return jeiRegistrations; }

    /** A new instance of each class of the loaded mods annotated with the descriptor, in scan order. */
    private static <T> List<T> plugins(String descriptor, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (LoadedMod mod : MODS)
            for (Class<?> c : mod.annotated(descriptor)) {
                try {
                    Constructor<?> ctor = c.getDeclaredConstructor();
                    ctor.setAccessible(true);
                    out.add(type.cast(ctor.newInstance()));
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw new IllegalStateException("Constructing plugin " + c.getName() + " failed", e.getCause());
                } catch (ReflectiveOperationException | ClassCastException e) {
                    throw new IllegalStateException("Cannot construct plugin " + c.getName(), e);
                }
            }
        return out;
    }

    /** The server with the data packs on the class path: data/*\/recipe, data/*\/advancement and data/*\/loot_table. */
    private static MinecraftServer startServer() {
        RegistryAccess access = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
        DynamicOps<JsonElement> ops = access.createSerializationContext(JsonOps.INSTANCE);
        ResourceManager data = ResourceManager.classpath("data");
        Map<Identifier, JsonElement> files = new LinkedHashMap<>();
        SimpleJsonResourceReloadListener.scanDirectory(data, "recipe", files);
        RecipeManager recipes = new RecipeManager();
        for (String error : recipes.load(files, ops, tagContext(access))) LOGGER.error("Couldn't load recipe {}", error);
        files.clear();
        SimpleJsonResourceReloadListener.scanDirectory(data, "advancement", files);
        ServerAdvancementManager advancements = new ServerAdvancementManager(List.of());
        for (String error : advancements.load(files, ops)) LOGGER.error("Couldn't load advancement {}", error);
        files.clear();
        SimpleJsonResourceReloadListener.scanDirectory(data, "loot_table", files);
        Map<Identifier, LootTable> lootTables = new HashMap<>();
        files.forEach((id, json) -> lootTables.put(id, new LootTable(json.getAsJsonObject())));
        LOGGER.info("Loaded {} recipes, {} advancements, {} loot tables", recipes.recipeMap().values().size(),
                advancements.getAllAdvancements().size(), lootTables.size());
        Path world;
        try {
            world = Files.createTempDirectory("standin-world");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new MinecraftServer(world, access, recipes, advancements, lootTables);
    }

    /** Conditions see the tags as the registries hold them. */
    private static ICondition.IContext tagContext(RegistryAccess access) {
        return new ICondition.IContext() {
            @Override
            public <T> Collection<Holder<T>> getTag(TagKey<T> key) {
                return access.<T>lookup(key.registry()).flatMap(r -> r.get(key))
                        .map(set -> set.stream().toList()).orElse(List.of());
            }
        };
    }

    // ---- the class path: mods.toml files and the classes beside them

    private static List<URL> resources(ClassLoader loader, String name) {
        try {
            return new ArrayList<>(new LinkedHashSet<>(Collections.list(loader.getResources(name))));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The mod ids of the [[mods]] tables of a mods.toml. */
    static List<String> modIds(URL toml) {
        List<String> ids = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(toml.openStream(), StandardCharsets.UTF_8))) {
            boolean inMods = false;
            for (String line; (line = in.readLine()) != null; ) {
                String l = line.strip();
                // Lines are matched by hand rather than by FML's TOML parser, so only an exact
                // [[mods]] line opens the table; "[[mods]] # note" would not.
                if (l.startsWith("[")) inMods = l.equals("[[mods]]");
                else if (inMods && l.startsWith("modId")) {
                    String value = l.substring(l.indexOf('=') + 1).strip();
                    // A '#' after the closing quote ends the value, so modId="golem_logix" # main
                    // gives golem_logix.
                    int hash = value.indexOf('#', value.lastIndexOf('"') + 1);
                    if (hash >= 0) value = value.substring(0, hash).strip();
                    ids.add(value.replace("\"", "").replace("'", ""));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Couldn't read " + toml, e);
        }
        return ids;
    }

    /** The directory or jar that holds a META-INF/neoforge.mods.toml. */
    private static Path root(URL toml) {
        try {
            if (toml.getProtocol().equals("jar")) return Paths.get(((JarURLConnection) toml.openConnection()).getJarFileURL().toURI());
            return Paths.get(toml.toURI()).getParent().getParent();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The classes of a mod file that carry one of the annotation descriptors: the class bytes are searched for the
     * descriptor first, and only those classes are loaded (not initialised) to read their annotations.
     */
    static Map<String, List<Class<?>>> scan(Path root, ClassLoader loader, Set<String> descriptors) {
        Map<String, List<Class<?>>> found = new HashMap<>();
        try {
            if (Files.isDirectory(root)) {
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path f : files.filter(p -> p.toString().endsWith(".class")).sorted().toList()) {
                        String name = root.relativize(f).toString().replace('\\', '/');
                        check(name, Files.readAllBytes(f), loader, descriptors, found);
                    }
                }
            } else {
                try (JarFile jar = new JarFile(root.toFile())) {
                    for (JarEntry e : Collections.list(jar.entries())) {
                        if (!e.getName().endsWith(".class")) continue;
                        try (InputStream in = jar.getInputStream(e)) {
                            check(e.getName(), in.readAllBytes(), loader, descriptors, found);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Couldn't scan " + root, e);
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    private static void check(String file, byte[] bytes, ClassLoader loader, Set<String> descriptors, Map<String, List<Class<?>>> found) {
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        Class<?> cls = null;
        for (String d : descriptors) {
            if (!text.contains(d)) continue;
            try {
                // Candidate classes are loaded (not initialised) to read their annotations, and
                // one that fails to load is skipped; FML reads annotations from the bytecode with
                // ASM and loads nothing.
                if (cls == null) cls = Class.forName(file.substring(0, file.length() - ".class".length()).replace('/', '.'), false, loader);
                Class<?> type = Class.forName(d.substring(1, d.length() - 1).replace('/', '.'), false, loader);
                if (type.isAnnotation() && cls.isAnnotationPresent((Class<? extends Annotation>) type))
                    found.computeIfAbsent(d, k -> new ArrayList<>()).add(cls);
            } catch (ClassNotFoundException | LinkageError e) {
                // the annotation's host isn't on the class path, or the class can't load here: not a candidate
            }
        }
    }
}
