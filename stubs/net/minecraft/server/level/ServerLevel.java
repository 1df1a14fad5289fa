// Stand-in for net.minecraft.server.level.ServerLevel (a level on the server: ticks, scheduled ticks, players): only what the mod calls.
package net.minecraft.server.level;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public class ServerLevel extends Level {
    private record ScheduledTick(long due, long order, BlockPos pos, Block block) {}
    private record BlockEventData(BlockPos pos, Block block, int b0, int b1) {}

    private final MinecraftServer server;
    private final PriorityQueue<ScheduledTick> scheduled = new PriorityQueue<>(
            (a, b) -> a.due != b.due ? Long.compare(a.due, b.due) : Long.compare(a.order, b.order));
    private final ArrayDeque<BlockEventData> blockEvents = new ArrayDeque<>();
    private long tickOrder;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false, server.registryAccess());
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() { return server; }

    public RecipeManager recipeAccess() { return server.getRecipeManager(); }

    @Override
    @SuppressWarnings("unchecked")
    public List<ServerPlayer> players() { return (List<ServerPlayer>) super.players(); }

    /** Queues a tick of block at pos after delay ticks; a tick already queued for the same pos and block is kept. */
    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        BlockPos p = pos.immutable();
        for (ScheduledTick t : scheduled) if (t.pos.equals(p) && t.block == block) return;
        scheduled.add(new ScheduledTick(gameTime + Math.max(delay, 0), tickOrder++, p, block));
    }

    /** Queued; run at the end of this level's tick, as the host does. */
    @Override
    public void blockEvent(BlockPos pos, Block block, int b0, int b1) {
        // The game keeps pending events in a set, so an identical event is dropped; here it is
        // queued twice.
        blockEvents.add(new BlockEventData(pos.immutable(), block, b0, b1));
    }

    /**
     * One game tick of this level, in the host's order: time moves on, due scheduled ticks run (BlockState.tick),
     * queued block events run, entities tick (EntityTickEvent.Pre/Post around each), then block entities tick.
     */
    public void tick() {
        gameTime++;
        List<ScheduledTick> due = new ArrayList<>();
        while (!scheduled.isEmpty() && scheduled.peek().due <= gameTime) due.add(scheduled.poll());
        for (ScheduledTick t : due) {
            BlockState state = getBlockState(t.pos);
            if (state.is(t.block)) state.tick(this, t.pos, random);
        }
        while (!blockEvents.isEmpty()) {
            BlockEventData ev = blockEvents.poll();
            super.blockEvent(ev.pos, ev.block, ev.b0, ev.b1);
        }
        for (Entity e : getAllEntities()) {
            if (e.isRemoved()) continue;
            if (NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(e)).isCanceled()) continue;
            e.tick();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(e));
        }
        tickBlockEntities();
    }

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        // Sends nothing and returns 0; the game sends to nearby players and returns how many got
        // it.
        return 0;
    }

    /** Particles shown to one player only. */
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean overrideLimiter, boolean alwaysShow,
                                                             double x, double y, double z, int count,
                                                             double dx, double dy, double dz, double speed) {
        return false;
    }

    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
    }
}
