// Stand-in for net.minecraft.server.MinecraftServer (the integrated server: levels, players, tick loop): only what the mod calls.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import javax.annotation.Nullable;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class MinecraftServer implements Executor {
    private final Path worldPath;
    private final RegistryAccess registries;
    private final RecipeManager recipes;
    private final ServerAdvancementManager advancements;
    private final Map<Identifier, LootTable> lootTables;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final DimensionDataStorage dataStorage;
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Thread serverThread = Thread.currentThread();
    private int tickCount;

    /**
     * Makes the server with its three levels (overworld, nether, end) and makes it the current server
     * (ServerLifecycleHooks); the thread that makes it is its thread until runOn says otherwise.
     */
    public MinecraftServer(Path worldPath, RegistryAccess registries, RecipeManager recipes, ServerAdvancementManager advancements,
                           Map<Identifier, LootTable> lootTables) {
        this.worldPath = worldPath;
        this.registries = registries;
        this.recipes = recipes;
        this.advancements = advancements;
        this.lootTables = lootTables;
        this.playerList = new PlayerList(this);
        this.dataStorage = new DimensionDataStorage(worldPath.resolve(LevelResource.DATA.id()));
        // Only these three levels exist here; the game makes one level per dimension of the world,
        // datapack dimensions included.
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) levels.put(key, new ServerLevel(this, key));
        ServerLifecycleHooks.setCurrentServer(this);
    }

    /** Makes the given thread the server thread (the launcher's tick thread). */
    public void runOn(Thread thread) { this.serverThread = thread; }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    public PlayerList getPlayerList() { return playerList; }

    public RegistryAccess registryAccess() { return registries; }

    public RecipeManager getRecipeManager() { return recipes; }

    public ServerAdvancementManager getAdvancements() { return advancements; }

    /** The loot table of that id (e.g. golem_logix:blocks/copper_tank), null when the data has none. */
    @Nullable
    public LootTable getLootTable(Identifier id) { return lootTables.get(id); }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    public Path getWorldPath(LevelResource resource) { return worldPath.resolve(resource.id()); }

    public int getTickCount() { return tickCount; }

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /** On the server thread the task runs now; from another thread it waits for the next tick. */
    @Override
    public void execute(Runnable task) {
        if (isSameThread()) task.run(); else tasks.add(task);
    }

    /**
     * One server tick, in the host's order: ServerTickEvent.Pre, queued tasks, then per level LevelTickEvent.Pre,
     * the level's tick, LevelTickEvent.Post; then ServerTickEvent.Post.
     */
    public void tickServer(BooleanSupplier haveTime) {
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(haveTime, this));
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
        for (ServerLevel level : new ArrayList<>(levels.values())) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(haveTime, level));
            level.tick();
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(haveTime, level));
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(haveTime, this));
    }

    /** Stops the server: queued tasks run, players leave, saved data is written, levels unload, ServerStoppedEvent; then no server is current. */
    public void stopServer() {
        // No ServerStoppingEvent is posted here; under NeoForge it comes before players are
        // removed.
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
        for (var p : new ArrayList<>(playerList.getPlayers())) playerList.remove(p);
        dataStorage.saveAndJoin();
        for (ServerLevel level : levels.values()) {
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
            FakePlayerFactory.unloadLevel(level);
        }
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        if (ServerLifecycleHooks.getCurrentServer() == this) ServerLifecycleHooks.setCurrentServer(null);
    }
}
