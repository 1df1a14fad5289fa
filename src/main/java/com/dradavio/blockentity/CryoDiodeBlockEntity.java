/*
 * Lets a network node at the outlet face draw from whatever sits at the inlet, by re-resolving the
 * inlet on every query rather than caching it. Each query on the outlet forwarder finds the cell
 * behind the facing and, if it is loaded, asks it in this order: a block entity at that cell (a
 * chained diode gives its own forwarder), then a non-diode network node's network. A successful
 * drain calls flowed, which stamps the game time and at most once per 20 ticks pushes an update
 * packet carrying LastFlow, so the client can answer flowing. Each query method adds this entity
 * to the per-thread VISITING set and removes it in a finally block, so a cycle of diodes ends with
 * an empty answer instead of recursing.
 */
package com.dradavio.blockentity;

import com.dradavio.blocks.CryoDiodeBlock;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.system.GolemNetwork;
import com.dradavio.system.GolemNode;
import com.dradavio.system.SourceHelper;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;

import org.jetbrains.annotations.Nullable;

/**
 * One-way gate between a node on its outlet side and whatever sits behind it
 * at the inlet. The outlet face is served by a live forwarder that asks the
 * inlet neighbour on every call; it also records "flow" so the blades can spin.
 * The {@link #VISITING} guard stops re-entrant forwarding through diode cycles.
 */
public class CryoDiodeBlockEntity extends BlockEntity {

    /** Diode entities mid-forward on this thread (cycle guard). */
    private static final ThreadLocal<Set<CryoDiodeBlockEntity>> VISITING =
            ThreadLocal.withInitial(() -> Collections.newSetFromMap(new IdentityHashMap<>()));

    public CryoDiodeBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CRYO_DIODE.get(), pos, state);
    }

    //  flow / visuals 
    private long lastFlow = -1000L;
    /**
     * Both start at -1000 so flowing is false on a fresh entity and the first flow syncs at once.
     */
    private long lastSync = -1000L;

    /**
     * True for 49 ticks after the last flow: with lastFlow 100, tick 149 gives 49 and true, tick
     * 150 gives false. That window is longer than the 20-tick sync gap, so steady flow keeps the
     * client value current.
     */
    public boolean flowing(long now) { return now - lastFlow < 50L; }

    /**
     * Runs on both sides, but only the server sends the block update; at tick 130 with lastSync
     * 100 the gap is 30, so it syncs.
     */
    private void flowed() {
        if (level == null) return;
        long now = level.getGameTime();
        lastFlow = now;
        if (!level.isClientSide() && now - lastSync >= 20L) {
            lastSync = now;
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    // Blade spin state.
    public float wheelAngle;
    public long wheelTick;

    /**
     * LastFlow rides on the update tag and is read back in loadAdditional, where the current value
     * is kept if the key is absent.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider r) {
        CompoundTag t = super.getUpdateTag(r);
        t.putLong("LastFlow", lastFlow);
        return t;
    }
    /**
     * The packet is built from getUpdateTag, so it carries LastFlow too.
     */
    @Override public Packet<ClientGamePacketListener> getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
    @Override protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        lastFlow = input.getLongOr("LastFlow", lastFlow);
    }

    public Direction getFacing() { return getBlockState().getValue(CryoDiodeBlock.FACING); }

    //  INLET-SIDE SUPPLIER -------------------------------
    // Another diode at the inlet is asked for its own outlet supplier; any
    // other block entity is asked for its supplier directly.

    @Nullable private SourceHelper.Supplier directInlet(BlockPos inletPos, Direction facing) {
        // Callers have already checked level for null and the cell for loading. A diode here must
        // face the same way, because its asSupplier gives null otherwise.
        BlockEntity inletBe = level.getBlockEntity(inletPos);
        if (inletBe instanceof CryoDiodeBlockEntity d) return d.asSupplier(facing);
        return inletBe != null ? SourceHelper.asSupplier(inletBe) : null;
    }

    /** The inlet neighbour's network when it is a network node that is not a diode. */
    @Nullable private GolemNetwork inletNetwork(BlockPos inletPos) {
        // Diodes are excluded so that a diode pointing elsewhere yields no source at all, instead
        // of being reached through a network.
        Block b = level.getBlockState(inletPos).getBlock();
        if (!(b instanceof GolemNode) || b instanceof CryoDiodeBlock) return null;
        return GolemNetwork.get(level, inletPos);
    }

    private final SourceHelper.Supplier outletSupplier = new SourceHelper.Supplier() {
        @Override public boolean infinite() {
            if (isRemoved() || level == null) return false;
            Set<CryoDiodeBlockEntity> visiting = VISITING.get();
            // A failed add means this diode is already mid-query on this thread, so the cycle
            // contributes nothing.
            if (!visiting.add(CryoDiodeBlockEntity.this)) return false;
            try {
                Direction facing = getFacing();
                // The inlet is the cell opposite the facing; facing north, it is the south
                // neighbour.
                BlockPos inletPos = worldPosition.relative(facing.getOpposite());
                // An unloaded inlet counts as empty rather than being looked up.
                if (!level.isLoaded(inletPos)) return false;
                SourceHelper.Supplier direct = directInlet(inletPos, facing);
                if (direct != null) return direct.infinite();
                GolemNetwork inletNet = inletNetwork(inletPos);
                return inletNet != null && inletNet.hasInfiniteSource();
            } finally {
                visiting.remove(CryoDiodeBlockEntity.this);
            }
        }
        @Override public void collectLeafSuppliers(Set<SourceHelper.Supplier> out) {
            if (isRemoved() || level == null) return;
            Set<CryoDiodeBlockEntity> visiting = VISITING.get();
            if (!visiting.add(CryoDiodeBlockEntity.this)) return;
            try {
                Direction facing = getFacing();
                BlockPos inletPos = worldPosition.relative(facing.getOpposite());
                if (!level.isLoaded(inletPos)) return;
                SourceHelper.Supplier direct = directInlet(inletPos, facing);
                if (direct != null) { direct.collectLeafSuppliers(out); return; }
                GolemNetwork inletNet = inletNetwork(inletPos);
                if (inletNet != null) for (SourceHelper.Supplier s : inletNet.sources()) s.collectLeafSuppliers(out);
            } finally {
                visiting.remove(CryoDiodeBlockEntity.this);
            }
        }
        @Override public int available() {
            // The set drops a leaf reached by two routes, so it is counted once.
            Set<SourceHelper.Supplier> leaves = new LinkedHashSet<>();
            collectLeafSuppliers(leaves);
            // Summed as a long and clamped, so two leaves of two billion each report
            // Integer.MAX_VALUE instead of overflowing; any infinite leaf returns that at once.
            long total = 0;
            for (SourceHelper.Supplier leaf : leaves) {
                if (leaf.infinite()) return Integer.MAX_VALUE;
                total += leaf.available();
            }
            return (int) Math.min(total, Integer.MAX_VALUE);
        }
        @Override public int drain(int amount) {
            // A fresh visited set per top-level drain, passed into every drainUnique below it.
            return drainUnique(amount, new LinkedHashSet<>());
        }
        @Override public int drainUnique(int amount, Set<SourceHelper.Supplier> visited) {
            if (isRemoved() || level == null || amount <= 0) return 0;
            Set<CryoDiodeBlockEntity> visiting = VISITING.get();
            if (!visiting.add(CryoDiodeBlockEntity.this)) return 0;
            try {
                Direction facing = getFacing();
                BlockPos inletPos = worldPosition.relative(facing.getOpposite());
                if (!level.isLoaded(inletPos)) return 0;
                SourceHelper.Supplier direct = directInlet(inletPos, facing);
                if (direct != null) {
                    int got = direct.drainUnique(amount, visited);
                    if (got > 0) flowed();
                    return got;
                }
                GolemNetwork inletNet = inletNetwork(inletPos);
                if (inletNet == null) return 0;
                // An infinite network gives the whole amount without draining any of its sources.
                if (inletNet.hasInfiniteSource()) { flowed(); return amount; }
                int taken = 0;
                for (SourceHelper.Supplier s : inletNet.sources()) {
                    // Each source is asked only for the remainder: for 100 wanted, if the first
                    // gives 60, the next is asked for 40.
                    taken += s.drainUnique(amount - taken, visited);
                    if (taken >= amount) break;
                }
                // Flow is recorded only when something actually moved.
                if (taken > 0) flowed();
                return taken;
            } finally {
                visiting.remove(CryoDiodeBlockEntity.this);
            }
        }
    };

    /** If {@code fromDiodeToNode} is the outlet face, gives the live forwarder
     *  that routes queries to the inlet. Null for every other face. */
    @Nullable public SourceHelper.Supplier asSupplier(Direction fromDiodeToNode) {
        // Every other face gets null, so only the outlet face exposes a supplier.
        if (fromDiodeToNode != getFacing()) return null;
        return outletSupplier;
    }
}
