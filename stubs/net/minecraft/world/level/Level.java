// Stand-in for net.minecraft.world.level.Level (a world: block states, block entities, entities): only what the mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.BlockCapabilityCache;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");
    /**
     * These bounds are fixed for every dimension in this stub, where Minecraft takes the minimum Y
     * and height from each dimension's type, so the Nether's range, for example, differs there.
     */
    private static final int MIN_Y = -64, MAX_Y = 320;
    static final Direction[] UPDATE_ORDER = {Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH};

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(path));
    }

    public final RandomSource random = RandomSource.create();
    private final boolean clientSide;
    private final ResourceKey<Level> dimension;
    protected final Map<BlockPos, BlockState> states = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    private final List<BlockEntity> freshBlockEntities = new ArrayList<>();
    protected final LevelLightEngine lightEngine = new LevelLightEngine();
    protected long gameTime;
    private final Map<BlockPos, List<BlockCapabilityCache<?, ?>>> capabilityCaches = new HashMap<>();
    private final RegistryAccess registries;

    protected Level(ResourceKey<Level> dimension, boolean clientSide, RegistryAccess registries) {
        this.dimension = dimension;
        this.clientSide = clientSide;
        this.registries = registries;
    }

    public RegistryAccess registryAccess() { return registries; }

    @Override
    public boolean isClientSide() { return clientSide; }

    public ResourceKey<Level> dimension() { return dimension; }

    public RandomSource getRandom() { return random; }

    public long getGameTime() { return gameTime; }

    @Nullable
    public MinecraftServer getServer() { return null; }

    public LevelLightEngine getLightEngine() { return lightEngine; }

    // ---- bounds and loading: every in-bounds position counts as loaded ----
    public boolean isInWorldBounds(BlockPos pos) { return pos.getY() >= MIN_Y && pos.getY() < MAX_Y; }

    public boolean isLoaded(BlockPos pos) { return isInWorldBounds(pos); }

    @Override
    public boolean hasChunkAt(BlockPos pos) { return isLoaded(pos); }

    /**
     * A new LevelChunk is built on every call, where Minecraft returns the loaded chunk itself, so
     * two calls for one position give different objects here.
     */
    public LevelChunk getChunkAt(BlockPos pos) { return new LevelChunk(this, pos); }

    // ---- blocks ----
    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState s = states.get(pos);
        return s != null ? s : Blocks.AIR.defaultBlockState();
    }

    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    /** The block entity at pos; one missing for a state that has one is created, as the host does lazily. */
    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.get(pos);
        if (be == null && !clientSide) {
            BlockState state = getBlockState(pos);
            if (state.hasBlockEntity()) be = createBlockEntity(pos.immutable(), state);
        }
        return be;
    }

    /** Every non-air state by position, read-only (the client's copy of the level is filled from it). */
    public Map<BlockPos, BlockState> blockStatesView() { return java.util.Collections.unmodifiableMap(states); }

    /** Every block entity by position, read-only. */
    public Map<BlockPos, BlockEntity> blockEntitiesView() { return java.util.Collections.unmodifiableMap(blockEntities); }

    /** The block entity only if one is there now (no lazy creation). */
    @Nullable
    public BlockEntity getExistingBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    @Nullable
    private BlockEntity createBlockEntity(BlockPos pos, BlockState state) {
        if (!(state.getBlock() instanceof EntityBlock eb)) return null;
        BlockEntity be = eb.newBlockEntity(pos, state);
        if (be != null) setBlockEntity(be);
        return be;
    }

    public void setBlockEntity(BlockEntity be) {
        BlockPos pos = be.getBlockPos().immutable();
        BlockEntity old = blockEntities.put(pos, be);
        if (old != null && old != be) old.setRemoved();
        be.setLevel(this);
        be.clearRemoved();
        freshBlockEntities.add(be);
        invalidateCapabilities(pos);
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) {
            be.setRemoved();
            invalidateCapabilities(pos);
        }
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }

    /**
     * Replaces the state at pos. Order: old block entity's preRemoveSideEffects (server, unless flag 256) and its
     * removal; old state's affectNeighborsAfterRemoval (server, flag 1 or moved by piston); the new block entity
     * (created through EntityBlock.newBlockEntity, or kept and given the new state); new state's onPlace (server,
     * unless flag 1024); then neighbour updates (flag 1: neighborChanged on the six neighbours and the
     * NeighborNotifyEvent, comparators when the new state has an analog output) and, unless flag 16, the
     * neighbours' updateShape. Flags as Block.UPDATE_*.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (!isInWorldBounds(pos)) return false;
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        boolean moved = (flags & 64) != 0;
        boolean blockChanged = old.getBlock() != state.getBlock();
        if (blockChanged && old.hasBlockEntity()) {
            BlockEntity oldBe = blockEntities.get(pos);
            if (oldBe != null && !clientSide && (flags & 256) == 0) oldBe.preRemoveSideEffects(pos, old);
            removeBlockEntity(pos);
        }
        // Only the map changes here; there is no light recheck or heightmap update as in
        // Minecraft's chunk.
        if (state.isAir()) states.remove(pos); else states.put(pos, state);
        if (blockChanged && this instanceof ServerLevel sl && ((flags & 1) != 0 || moved)) {
            old.affectNeighborsAfterRemoval(sl, pos, moved);
        }
        if (getBlockState(pos) != state) return true; // the removal hooks replaced it already
        if (state.hasBlockEntity()) {
            BlockEntity be = blockEntities.get(pos);
            if (be != null && !be.getType().isValid(state)) {
                removeBlockEntity(pos);
                be = null;
            }
            if (be == null) createBlockEntity(pos, state);
            else be.setBlockState(state);
        }
        if (blockChanged) invalidateCapabilities(pos);
        if (!clientSide && (flags & 1024) == 0) state.onPlace(this, pos, old, moved);
        if ((flags & 2) != 0) sendBlockUpdated(pos, old, state, flags);
        if ((flags & 1) != 0) {
            updateNeighborsAt(pos, old.getBlock());
            if (state.hasAnalogOutputSignal()) updateNeighbourForOutputSignal(pos, state.getBlock());
        }
        // Only direct neighbours get updateShape here; Minecraft also runs both states'
        // updateIndirectNeighbourShapes, so shape changes that reach diagonal blocks do not happen
        // in this stub.
        if ((flags & 16) == 0 && recursionLeft > 0) updateNeighbourShapes(pos, state, flags & ~(1 | 32), recursionLeft - 1);
        return true;
    }

    /** Asks each neighbour to update its shape against the new state; a changed neighbour is set (or destroyed). */
    protected void updateNeighbourShapes(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        for (Direction d : UPDATE_ORDER) {
            BlockPos np = pos.relative(d);
            BlockState ns = getBlockState(np);
            BlockState updated = ns.updateShape(this, this, np, d.getOpposite(), pos, state, random);
            if (updated == ns) continue;
            if (updated.isAir() && !ns.isAir()) destroyBlock(np, (flags & 32) == 0, null, recursionLeft);
            else setBlock(np, updated, flags & ~32, recursionLeft);
        }
    }

    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        // This always sets air, where Minecraft sets the position's fluid block instead, so a
        // waterlogged block becomes water there but air here.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3 | (movedByPiston ? 64 : 0));
    }

    public boolean destroyBlock(BlockPos pos, boolean drop) { return destroyBlock(pos, drop, null); }

    public boolean destroyBlock(BlockPos pos, boolean drop, @Nullable Entity breaker) { return destroyBlock(pos, drop, breaker, 512); }

    /** Replaces the block with air, dropping its loot when asked. */
    public boolean destroyBlock(BlockPos pos, boolean drop, @Nullable Entity breaker, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (drop && this instanceof ServerLevel sl) {
            Block.dropResources(state, sl, pos, blockEntities.get(pos), breaker, ItemStack.EMPTY);
        }
        // This always sets air, where Minecraft sets the fluid that was in the block, so a
        // waterlogged block leaves water there. Minecraft also raises the break effect and a
        // block-destroy game event, neither of which happens here.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3, recursionLeft);
    }

    /** A block entity's data changed (the host marks its chunk unsaved); nothing to keep here. */
    public void blockEntityChanged(BlockPos pos) {
    }

    /**
     * Walks the ray block by block from its start; in each block the ray is tested against the boxes of the block's
     * shape (collision or outline, as asked) and, per the fluid mode, the whole block of a fluid; the nearest hit wins,
     * on the face the ray entered by. MISS at the end of the ray.
     */
    public BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = Mth.floor(from.x), y = Mth.floor(from.y), z = Mth.floor(from.z);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tdx = sx == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dx);
        double tdy = sy == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dy);
        double tdz = sz == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dz);
        double tx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? x + 1 - from.x : from.x - x);
        double ty = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? y + 1 - from.y : from.y - y);
        double tz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? z + 1 - from.z : from.z - z);
        double t = 0;
        while (t <= 1.0) {
            BlockPos p = new BlockPos(x, y, z);
            BlockHitResult hit = clipBlock(ctx, p, from, dx, dy, dz);
            if (hit != null) return hit;
            if (tx <= ty && tx <= tz) {
                t = tx; x += sx; tx += tdx;
            } else if (ty <= tz) {
                t = ty; y += sy; ty += tdy;
            } else {
                t = tz; z += sz; tz += tdz;
            }
        }
        return BlockHitResult.miss(to, Direction.getApproximateNearest(dx, dy, dz), BlockPos.containing(to.x, to.y, to.z));
    }

    @Nullable
    private BlockHitResult clipBlock(ClipContext ctx, BlockPos p, Vec3 from, double dx, double dy, double dz) {
        BlockState state = getBlockState(p);
        List<AABB> boxes = new ArrayList<>();
        var shape = state.isAir() ? Shapes.empty() : ctx.block() == ClipContext.Block.COLLIDER ? state.getCollisionShape(this, p) : state.getShape(this, p);
        for (AABB b : shape.toAabbs()) {
            boxes.add(new AABB(b.minX + p.getX(), b.minY + p.getY(), b.minZ + p.getZ(), b.maxX + p.getX(), b.maxY + p.getY(), b.maxZ + p.getZ()));
        }
        FluidState fluid = state.getFluidState();
        boolean fluidStops = switch (ctx.fluid()) {
            case NONE -> false;
            case SOURCE_ONLY -> fluid.isSource();
            case ANY -> !fluid.isEmpty();
        };
        // A fluid stops the ray at the full cube here, where Minecraft tests the fluid's own
        // shape, which is lower than a cube when the block is partly filled.
        if (fluidStops) boxes.add(new AABB(p));
        double bestT = Double.MAX_VALUE;
        Direction bestFace = null;
        for (AABB box : boxes) {
            double tMin = 0, tMax = 1;
            Direction face = null;
            double[][] slabs = {{from.x, dx, box.minX, box.maxX}, {from.y, dy, box.minY, box.maxY}, {from.z, dz, box.minZ, box.maxZ}};
            Direction[][] faces = {{Direction.WEST, Direction.EAST}, {Direction.DOWN, Direction.UP}, {Direction.NORTH, Direction.SOUTH}};
            boolean miss = false;
            for (int i = 0; i < 3 && !miss; i++) {
                double o = slabs[i][0], d = slabs[i][1], lo = slabs[i][2], hi = slabs[i][3];
                if (d == 0) {
                    miss = o < lo || o > hi;
                    continue;
                }
                double t1 = (lo - o) / d, t2 = (hi - o) / d;
                Direction enter = d > 0 ? faces[i][0] : faces[i][1];
                if (t1 > t2) { double tmp = t1; t1 = t2; t2 = tmp; }
                if (t1 > tMin) { tMin = t1; face = enter; }
                tMax = Math.min(tMax, t2);
                miss = tMin > tMax;
            }
            if (miss || tMin >= bestT) continue;
            bestT = tMin;
            bestFace = face;
        }
        if (bestT == Double.MAX_VALUE) return null;
        Vec3 at = new Vec3(from.x + dx * bestT, from.y + dy * bestT, from.z + dz * bestT);
        boolean inside = bestFace == null;
        return new BlockHitResult(at, inside ? Direction.getApproximateNearest(-dx, -dy, -dz) : bestFace, p, inside);
    }

    /** Clients would be told of the change; this host keeps client copies elsewhere, so nothing to do here. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** Posts NeighborNotifyEvent, then calls neighborChanged on the six neighbours. */
    public void updateNeighborsAt(BlockPos pos, Block source) {
        if (!clientSide) {
            if (NeoForge.EVENT_BUS.post(new BlockEvent.NeighborNotifyEvent(this, pos, getBlockState(pos))).isCanceled()) return;
        }
        // Each neighbour is called at once, nested inside the caller. Minecraft's server queues
        // these through its neighbour updater, runs them in order after the current update, and
        // caps chained updates.
        for (Direction d : UPDATE_ORDER) neighborChanged(pos.relative(d), source, null);
    }

    public void neighborChanged(BlockPos pos, Block source, @Nullable Orientation orientation) {
        if (clientSide) return;
        getBlockState(pos).handleNeighborChanged(this, pos, source, orientation, false);
    }

    /** Comparator-style update: each horizontal neighbour (and the one behind a solid neighbour) hears onNeighborChange. */
    public void updateNeighbourForOutputSignal(BlockPos pos, Block block) {
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos np = pos.relative(d);
            if (!isLoaded(np)) continue;
            BlockState ns = getBlockState(np);
            ns.onNeighborChange(this, np, pos);
            if (ns.isRedstoneConductor(this, np)) {
                BlockPos far = np.relative(d);
                getBlockState(far).onNeighborChange(this, far, np);
            }
        }
    }

    public int getSignal(BlockPos pos, Direction direction) {
        BlockState state = getBlockState(pos);
        int signal = state.getSignal(this, pos, direction);
        if (!state.isRedstoneConductor(this, pos)) return signal;
        return Math.max(signal, getDirectSignalTo(pos));
    }

    public int getDirectSignalTo(BlockPos pos) {
        int best = 0;
        for (Direction d : Direction.values()) {
            BlockPos np = pos.relative(d);
            best = Math.max(best, getBlockState(np).getDirectSignal(this, np, d));
            if (best >= 15) break;
        }
        return best;
    }

    public boolean hasNeighborSignal(BlockPos pos) {
        for (Direction d : Direction.values()) {
            if (getSignal(pos.relative(d), d) > 0) return true;
        }
        return false;
    }

    /** Runs the block's triggerEvent (block entity events such as viewer counts). */
    public void blockEvent(BlockPos pos, Block block, int b0, int b1) {
        BlockState state = getBlockState(pos);
        if (state.is(block)) state.triggerEvent(this, pos, b0, b1);
    }

    /**
     * This does nothing in this stub. In Minecraft the event reaches listeners, which play its
     * sound or particles.
     */
    public void levelEvent(int type, BlockPos pos, int data) {
    }

    public boolean mayInteract(Entity entity, BlockPos pos) { return true; }

    // ---- capabilities ----
    @Nullable
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, @Nullable C context) {
        return capability.getCapability(this, pos, null, null, context);
    }

    @Nullable
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, @Nullable BlockState state,
                                  @Nullable BlockEntity be, @Nullable C context) {
        return capability.getCapability(this, pos, state, be, context);
    }

    /** Tells every capability cache at pos that its answer may have changed. */
    public void invalidateCapabilities(BlockPos pos) {
        List<BlockCapabilityCache<?, ?>> caches = capabilityCaches.get(pos);
        if (caches == null) return;
        caches.removeIf(c -> !c.invalidate());
        if (caches.isEmpty()) capabilityCaches.remove(pos);
    }

    /** Called by BlockCapabilityCache.create. */
    public void registerCapabilityListener(BlockPos pos, BlockCapabilityCache<?, ?> cache) {
        capabilityCaches.computeIfAbsent(pos.immutable(), k -> new ArrayList<>()).add(cache);
    }

    // ---- entities ----
    public boolean addFreshEntity(Entity entity) {
        // No EntityJoinLevelEvent is posted here, so nothing can cancel the spawn as NeoForge
        // allows. The entity is only added to the list.
        if (entity.isRemoved() || entities.contains(entity)) return false;
        entity.setLevel(this);
        entities.add(entity);
        return true;
    }

    /** Entities still in the level (discarded ones are dropped as they are seen). */
    public List<Entity> getAllEntities() {
        entities.removeIf(Entity::isRemoved);
        return List.copyOf(entities);
    }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof Player p) out.add(p);
        return out;
    }

    /** The nearest player within range (negative range: any distance), optionally only non-creative, non-spectator ones. */
    @Nullable
    public Player getNearestPlayer(double x, double y, double z, double range, boolean survivalOnly) {
        Player best = null;
        double bestDist = Double.MAX_VALUE;
        for (Player p : players()) {
            // With survivalOnly false, a spectator can still be returned here, where Minecraft
            // skips spectators in both cases.
            if (survivalOnly && (p.isCreative() || p.isSpectator())) continue;
            double d = p.distanceToSqr(x, y, z);
            if ((range < 0 || d < range * range) && d < bestDist) {
                best = p;
                bestDist = d;
            }
        }
        return best;
    }

    /**
     * This is always an empty set here, where Minecraft gives the world's enabled feature flags,
     * which include the vanilla flag.
     */
    public FeatureFlagSet enabledFeatures() { return FeatureFlagSet.of(); }

    /** How much the sky light is dimmed by night and weather (always day here). */
    public int getSkyDarken() { return 0; }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            if (type.isInstance(e) && e.getBoundingBox().intersects(box)) {
                T t = type.cast(e);
                if (filter.test(t)) out.add(t);
            }
        }
        return out;
    }

    // ---- ticking ----
    /** Block entities added since the last tick get onLoad first (as NeoForge does), then every ticker runs (got from the block's getTicker). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void tickBlockEntities() {
        while (!freshBlockEntities.isEmpty()) {
            List<BlockEntity> fresh = List.copyOf(freshBlockEntities);
            freshBlockEntities.clear();
            for (BlockEntity be : fresh) if (!be.isRemoved()) be.onLoad();
        }
        for (BlockEntity be : List.copyOf(blockEntities.values())) {
            if (be.isRemoved() || blockEntities.get(be.getBlockPos()) != be) continue;
            BlockState state = getBlockState(be.getBlockPos());
            if (!(state.getBlock() instanceof EntityBlock eb)) continue;
            BlockEntityTicker ticker = eb.getTicker(this, state, (BlockEntityType) be.getType());
            if (ticker != null) ticker.tick(this, be.getBlockPos(), state, be);
        }
    }

    // ---- sounds and particles: nothing is played or drawn ----
    public void playSound(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(@Nullable Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }
}
