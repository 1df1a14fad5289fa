package com.dradavio.blockentity;

import com.dradavio.blocks.CryoJarBlock;
import com.dradavio.blocks.JarForm;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.system.JarMerge;
import com.dradavio.system.SourceHelper;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

// Cryo Jar — a finite source pool.
//
// A merged jar is one network endpoint spanning its whole footprint:
// * `source` is one shared pool the whole footprint draws from.
// * The controller cell holds the pool; every other lower part stores the
// controller's position in {@code controller} and forwards its
// read/drain/fill to it.
// * Structure integrity is checked periodically while the compound lives:
// a broken footprint either rebinds as a rotation or splits apart, and a
// part bound to an invalid controller rebinds or detaches.
public class CryoJarBlockEntity extends BlockEntity implements SourceHelper.Supplier {

    /**
     * Only meaningful on the owner; on a bound non-controller part the value is whatever was last
     * stored and is not read by the supplier methods.
     */
    private int source; // held by the owner; other parts forward to it

    /** Position of the footprint's controller, or null while unbound. */
    @Nullable private BlockPos controller;

    private boolean dirty;
    private long lastSync = -100L;
    private int sentSource = -1;
    private int clientSource;

    /** Interpolated fill level (0..1) read by the renderer. */
    public float fill, fillPrev;

    public CryoJarBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CRYO_JAR.get(), pos, state);
    }

    /** True for the lower half, or when the block has no half property. */
    public boolean isLower() {
        BlockState s = getBlockState();
        return !s.hasProperty(CryoJarBlock.HALF) || s.getValue(CryoJarBlock.HALF) == DoubleBlockHalf.LOWER;
    }

    /** The entity holding the pool: the lower part itself, or the controller it
     *  is bound to. An upper part resolves through the lower part below it.
     *  Null when the bound controller is unloaded or missing. */
    @Nullable public CryoJarBlockEntity owner() {
        // An upper part has no pool of its own and resolves through the lower jar directly below
        // it; any other block below leaves it without an owner.
        CryoJarBlockEntity lower = isLower() ? this
                : (level != null && level.getBlockEntity(worldPosition.below()) instanceof CryoJarBlockEntity below
                   && below.isLower() ? below : null);
        if (lower == null) return null;
        // An unbound part or a self-bound controller is its own owner.
        if (lower.controller == null || lower.controller.equals(lower.worldPosition)) return lower;
        if (level != null && level.isLoaded(lower.controller)
                && level.getBlockEntity(lower.controller) instanceof CryoJarBlockEntity c && !c.isRemoved()) return c;
        return null;
    }

    /** The footprint controller's position (null while unbound). */
    @Nullable public BlockPos controller() { return controller; }

    /** Re-points this part at the footprint controller. */
    public void setController(@Nullable BlockPos controller) {
        this.controller = controller == null ? null : controller.immutable();
        setChanged();
    }

    /** A controller is bound to its own position. */
    public boolean isController() {
        return worldPosition.equals(controller);
    }

    public JarForm form() {
        BlockState s = getBlockState();
        return s.hasProperty(CryoJarBlock.FORM) ? s.getValue(CryoJarBlock.FORM) : JarForm.SINGLE;
    }

    public int capacity() { return JarMerge.capacity(form()); }

    /** Moves this entity's whole pool out / in. */
    public int takeAll() { int all = source; source = 0; changed(); return all; }
    public void putAll(int amount) { source = amount; changed(); }

    //  SourceHelper (forwarded through the owner) 
    @Override public boolean infinite() { return false; }

    @Override public int available() {
        CryoJarBlockEntity o = owner();
        // Capped at capacity so a pool loaded above a smaller form's capacity never reports more
        // than fits.
        return o == null || o.isRemoved() ? 0 : Math.min(o.source, o.capacity());
    }

    @Override public int drain(int amount) {
        CryoJarBlockEntity o = owner();
        if (o == null || o.isRemoved() || amount <= 0) return 0;
        int take = Math.min(amount, o.source);
        if (take > 0) { o.source -= take; o.changed(); }
        return take;
    }

    @Override public int fill(int amount, boolean simulate) {
        CryoJarBlockEntity o = owner();
        if (o == null || o.isRemoved() || amount <= 0) return 0;
        // Clamped at zero so a pool already over capacity accepts nothing instead of a negative
        // amount.
        int add = Math.max(0, Math.min(amount, o.capacity() - o.source));
        if (add > 0 && !simulate) { o.source += add; o.changed(); }
        return add;
    }

    /** Any pool change funnels through here; the sync happens in the server tick. */
    private void changed() { dirty = true; setChanged(); }

    //  Server tick 
    public void serverTick() {
        long now = level.getGameTime();
        // Offsetting game time by the packed position spreads integrity checks across ticks, each
        // merged lower part checking once every 20 ticks; a structural change ends this tick.
        if (isLower() && form() != JarForm.SINGLE && level instanceof ServerLevel sl
                && ((now + worldPosition.asLong()) % 20L) == 0L
                && checkIntegrity(sl)) return;
        // Client syncs are throttled to one per 10 ticks; dirty stays cleared even when the change
        // is too small to send.
        if (dirty && now - lastSync >= 10L) {
            dirty = false;
            // The step is one percent of capacity, at least 1; for capacity 1000 it is 10, so
            // changes under 10 are held back unless they reach or leave empty or full.
            int cap = capacity(), step = Math.max(1, cap / 100);
            // Sync only on a visible change: one percent step, or reaching/leaving empty or full.
            if (sentSource < 0 || Math.abs(source - sentSource) >= step
                    || (source == 0) != (sentSource == 0)
                    || (source == cap) != (sentSource == cap)) {
                sentSource = source; lastSync = now;
                BlockEntities.sendUpdate(this);
                updateComparators();
            }
        }
    }

    /** Notifies comparators at this cell, the cell above, and, for a merged
     *  controller, every other footprint cell and the cell above it. */
    private void updateComparators() {
        Block b = getBlockState().getBlock();
        level.updateNeighbourForOutputSignal(worldPosition, b);
        if (level.isLoaded(worldPosition.above()))
            level.updateNeighbourForOutputSignal(worldPosition.above(), b);
        JarForm f = form();
        if (f == JarForm.SINGLE || !isController()) return;
        // Comparators may read any footprint cell, so each loaded cell and the cell above it is
        // notified from the controller.
        for (BlockPos cell : JarMerge.cells(worldPosition, f.width())) {
            if (cell.equals(worldPosition)) continue;
            if (!level.isLoaded(cell)) continue;
            level.updateNeighbourForOutputSignal(cell, b);
            if (level.isLoaded(cell.above()))
                level.updateNeighbourForOutputSignal(cell.above(), b);
        }
    }

    //  Structure integrity 
    /** Returns true when a structural change was initiated this tick. */
    private boolean checkIntegrity(ServerLevel sl) {
        JarForm f = form();
        // Unloaded footprint cells are skipped, so a compound at a chunk edge is not split just
        // because part of it is unloaded.
        if (isController()) {
            // Every loaded footprint cell must be a lower jar part of the same
            // form bound to us; otherwise rebind as a rotation or split apart.
            for (BlockPos cell : JarMerge.cells(worldPosition, f.width())) {
                if (sl.isLoaded(cell)
                        && !(sl.getBlockEntity(cell) instanceof CryoJarBlockEntity j && !j.isRemoved()
                             && j.isLower() && j.form() == f && worldPosition.equals(j.controller()))) {
                    if (!JarMerge.tryRebindRotated(sl, worldPosition, f))
                        JarMerge.apart(sl, worldPosition, null);
                    return true;
                }
            }
            return false;
        }
        // An unbound part rebinds as a rotation or detaches to a single.
        if (controller == null) {
            if (!JarMerge.tryRebindRotated(sl, worldPosition, f)) JarMerge.detach(sl, worldPosition);
            return true;
        }
        // An unloaded controller is left alone; the part stays bound until the controller can be
        // inspected.
        if (sl.isLoaded(controller)) {
            // The controller must be a live lower controller of the same form,
            // on the same level, with us inside its footprint.
            int dx = worldPosition.getX() - controller.getX();
            int dz = worldPosition.getZ() - controller.getZ();
            if (!(sl.getBlockEntity(controller) instanceof CryoJarBlockEntity c
                    && !c.isRemoved() && c.isLower() && c.isController() && c.form() == f
                    && worldPosition.getY() == controller.getY()
                    && dx >= 0 && dx < f.width() && dz >= 0 && dz < f.width())) {
                if (!JarMerge.tryRebindRotated(sl, worldPosition, f)) JarMerge.detach(sl, worldPosition);
                return true;
            }
        }
        return false;
    }

    //  Client 
    public void clientTick() {
        fillPrev = fill;
        // Capacity is floored at 1 to avoid division by zero; each tick closes 12% of the gap to
        // the target level.
        float target = clientSource / (float) Math.max(1, capacity());
        fill += (Math.min(1f, target) - fill) * 0.12f;
    }

    public int clientSource() { return clientSource; }

    //  NBT + networking 
    // The controller is stored as an offset relative to this position. Older
    // long-encoded offsets and the absolute "Controller" tag are still read.
    private void writeControllerOffset(CompoundTag tag) {
        // An unbound part writes no offset, so reading it back yields null.
        if (controller != null)
            tag.putIntArray("ControllerOffset",
                    new int[] { controller.getX() - worldPosition.getX(),
                                controller.getY() - worldPosition.getY(),
                                controller.getZ() - worldPosition.getZ() });
    }

    @Nullable private BlockPos readControllerOffset(CompoundTag tag) {
        // Tried in order: three-int offset, then a long-packed offset, then an absolute position;
        // a malformed array falls through to the older forms.
        int[] off = tag.getIntArray("ControllerOffset").orElse(null);
        if (off != null && off.length == 3) return worldPosition.offset(off[0], off[1], off[2]);
        return tag.getLong("ControllerOffset").map(l -> worldPosition.offset(BlockPos.of(l)))
                .orElseGet(() -> tag.getLong("Controller").map(BlockPos::of).orElse(null)); // legacy absolute
    }

    protected void saveTag(CompoundTag tag, HolderLookup.Provider registries) {
        if (isLower()) {
            // Upper parts save nothing, since they resolve their owner through the lower part
            // below.
            tag.putInt("Source", source);   // upper part carries no pool
            writeControllerOffset(tag);
        }
    }

    protected void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        source = tag.getIntOr("Source", 0);
        controller = readControllerOffset(tag);
    }

    @Override public CompoundTag getUpdateTag(HolderLookup.Provider r) {
        CompoundTag tag = new CompoundTag();
        // The raw pool goes to clients even on forwarding parts.
        tag.putInt("Source", source);
        writeControllerOffset(tag);
        return tag;
    }

    /** Shared update-tag reader; on the first sync the fill level jumps straight to the target. */
    public void readUpdateTag(CompoundTag tag, HolderLookup.Provider r) {
        clientSource = tag.getIntOr("Source", 0);
        controller = readControllerOffset(tag);
        // Both fields at zero are taken as a fresh entity, so the first update shows the level at
        // once instead of animating up from empty.
        if (fill == 0f && fillPrev == 0f)
            fill = fillPrev = Math.min(1f, clientSource / (float) Math.max(1, capacity()));
    }

    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
    @Override protected void saveAdditional(ValueOutput output) { super.saveAdditional(output); BlockEntities.save(this, output, this::saveTag); }
    @Override protected void loadAdditional(ValueInput input) { super.loadAdditional(input); BlockEntities.load(input, (BiConsumer<CompoundTag, HolderLookup.Provider>) this::loadTag); }
    public void handleUpdateTag(ValueInput input) { BlockEntities.load(input, (BiConsumer<CompoundTag, HolderLookup.Provider>) this::readUpdateTag); }
    public void onDataPacket(Connection net, ValueInput input) { handleUpdateTag(input); }

    @Override public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        BlockEntities.onPreRemove(this, pos, state);
    }
}
