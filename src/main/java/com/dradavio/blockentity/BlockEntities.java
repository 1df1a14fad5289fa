package com.dradavio.blockentity;

import com.dradavio.blocks.RemovalAware;
import com.dradavio.system.GolemNetwork;
import com.dradavio.system.NbtBridge;
import com.dradavio.system.Transfers;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.fluid.FluidResource;

import org.jetbrains.annotations.Nullable;

/**
 * Small shared helpers for the block entities in this package: redstone
 * polling, slot-order generation, NBT bridging and update notifications.
 */
final class BlockEntities {

    /** Canonical direction array — avoids the per-call clone of {@link Direction#values()}. */
    static final Direction[] DIRECTIONS = Direction.values();

    /**
     * One single-element array per direction, indexed by ordinal, so directions(only) can return a
     * fixed one-side array without allocating.
     */
    private static final Direction[][] SINGLE_DIRECTIONS = new Direction[DIRECTIONS.length][];

    static {
        for (int i = 0; i < DIRECTIONS.length; i++) {
            SINGLE_DIRECTIONS[i] = new Direction[] {DIRECTIONS[i]};
        }
    }

    private BlockEntities() {}

    /** The side array for probing: all six, or just {@code only}. Allocation-free either way. */
    static Direction[] directions(@Nullable Direction only) {
        // Callers get a shared array and must never write into it, or every later caller sees the
        // change.
        return only == null ? DIRECTIONS : SINGLE_DIRECTIONS[only.ordinal()];
    }

    /** Push the full current state to observing clients. No-op on the client side. */
    static void sendUpdate(BlockEntity be) {
        sendUpdate(be, Block.UPDATE_ALL);
    }

    /** As {@link #sendUpdate(BlockEntity)} with explicit block-update flags. */
    static void sendUpdate(BlockEntity be, int flags) {
        Level level = be.getLevel();
        // The client has no observers to notify, so block updates are sent only from the server.
        if (level != null && !level.isClientSide()) {
            BlockState state = be.getBlockState();
            level.sendBlockUpdated(be.getBlockPos(), state, state, flags);
        }
    }

    /** Let the owning block know it is about to be removed ({@link RemovalAware}). */
    static void onPreRemove(BlockEntity be, BlockPos pos, BlockState state) {
        Level level = be.getLevel();
        // Only blocks that implement RemovalAware get the callback; others are left alone, as is a
        // block entity with no level.
        if (level != null && state.getBlock() instanceof RemovalAware aware) {
            aware.onRemoved(state, level, pos);
        }
    }

    // ---------------------------------------------------------------------
    // NBT bridges.
    // ---------------------------------------------------------------------

    /** Save via a legacy CompoundTag writer bridged through the registry-aware overload. */
    static void save(BlockEntity be, ValueOutput output,
            java.util.function.BiConsumer<CompoundTag, HolderLookup.Provider> writer) {
        // A fresh tag per save, so nothing stale from an earlier save leaks into this output.
        CompoundTag tag = new CompoundTag();
        writer.accept(tag, NbtBridge.registries(be));
        NbtBridge.write(output, tag);
    }

    /** Save via a registry-free CompoundTag writer. */
    static void save(ValueOutput output, Consumer<CompoundTag> writer) {
        CompoundTag tag = new CompoundTag();
        writer.accept(tag);
        NbtBridge.write(output, tag);
    }

    /** Load via a legacy CompoundTag reader bridged through the registry-aware overload. */
    static void load(ValueInput input,
            java.util.function.BiConsumer<CompoundTag, HolderLookup.Provider> reader) {
        reader.accept(NbtBridge.read(input), input.lookup());
    }

    /** Load via a registry-free CompoundTag reader. */
    static void load(ValueInput input, Consumer<CompoundTag> reader) {
        reader.accept(NbtBridge.read(input));
    }

    /** Persist every occupied slot of {@code handler} as {@code [{Slot, ...}]} under {@code key}. */
    static void saveFluidSlots(CompoundTag tag, String key,
            net.neoforged.neoforge.transfer.fluid.FluidStacksResourceHandler handler,
            HolderLookup.Provider registries) {
        // Empty slots are skipped, so the list is sparse and each entry carries its own slot
        // index.
        ListTag list = new ListTag();
        int size = handler.size();
        for (int i = 0; i < size; i++) {
            FluidStack fluid = Transfers.getFluid(handler, i);
            if (!fluid.isEmpty()) {
                CompoundTag entry = (CompoundTag) NbtBridge.saveFluid(fluid, registries);
                // The slot is stored as a byte, so indices above 127 wrap negative and are then
                // dropped on load.
                entry.putByte("Slot", (byte) i);
                list.add(entry);
            }
        }
        tag.put(key, list);
    }

    /** Restore every slot of {@code handler} written by {@link #saveFluidSlots}, empties included. */
    static void loadFluidSlots(CompoundTag tag, String key,
            net.neoforged.neoforge.transfer.fluid.FluidStacksResourceHandler handler,
            HolderLookup.Provider registries) {
        // Every slot is emptied first, because the saved list omits empty slots and they would
        // otherwise keep whatever was there before.
        int size = handler.size();
        for (int i = 0; i < size; i++) {
            handler.set(i, FluidResource.EMPTY, 0);
        }
        ListTag list = tag.getListOrEmpty(key);
        for (int k = 0; k < list.size(); k++) {
            CompoundTag entry = list.getCompoundOrEmpty(k);
            // An entry with no Slot key falls back to slot 0.
            int slot = entry.getByteOr("Slot", (byte) 0);
            // Out-of-range indices, including negatives from byte wrap or a handler that shrank
            // since the save, are skipped instead of throwing.
            if (slot < 0 || slot >= size) {
                continue;
            }
            // An unreadable fluid becomes empty, so the slot stays cleared.
            FluidStack fluid = NbtBridge.loadFluid(registries, entry).orElse(FluidStack.EMPTY);
            handler.set(slot, FluidResource.of(fluid), fluid.getAmount());
        }
    }

    /** The fluid configured by a fluid-amount carrier stack, or its contained fluid. */
    static FluidStack ghostFluid(net.minecraft.world.item.ItemStack stack) {
        if (stack.isEmpty()) {
            return FluidStack.EMPTY;
        }
        FluidStack ghost = com.dradavio.items.FluidGhostItem.fluid(stack);
        // A configured ghost fluid wins; only when it is empty is the stack's contained fluid
        // used.
        return ghost.isEmpty() ? Transfers.fluidOf(stack) : ghost;
    }

    // ---------------------------------------------------------------------
    // Redstone control.
    // ---------------------------------------------------------------------

    /**
     * Poll the neighbour-signal live input for a redstone-control block.
     *
     * @param hasRedstone whether the block carries the redstone upgrade module
     * @return the current level of the neighbour signal; {@code false} when the
     *         {@code hasRedstone} module is not installed
     */
    static boolean pollRedstone(Level level, BlockPos pos, boolean hasRedstone,
            com.dradavio.upgrade.RedstoneControl redstone) {
        // Without the module the observer is never told about the signal, so its state stays as it
        // was.
        if (!hasRedstone) {
            return false;
        }
        boolean powered = level.hasNeighborSignal(pos);
        redstone.observe(powered);
        return powered;
    }

    /**
     * Fill {@code out} — assumed sized to the inventory being iterated — with a
     * slot-priority ordering for sequential, allocation-free slot access.
     *
     * @param out       destination array, length == inventory size
     * @param order     1 for round-robin starting at {@code next}, 2 for a random
     *                  shuffle, anything else for plain slot order
     * @param next      the round-robin cursor for order 1 (ignored otherwise)
     * @param random    source of entropy for order 2 (ignored otherwise)
     */
    static void fillSlotOrder(int[] out, int order, int next,
            net.minecraft.util.RandomSource random) {
        final int n = out.length;
        // floorMod keeps the start in 0..n-1 for a negative or oversized cursor, e.g. next=-1, n=9
        // gives start 8. An empty out array makes floorMod divide by zero, but only in round-robin
        // mode.
        int start = order == 1 ? Math.floorMod(next, n) : 0;
        for (int k = 0; k < n; k++) {
            out[k] = (start + k) % n;
        }
        if (order == 2) {
            // Fisher–Yates over the positions just filled.
            for (int k = n - 1; k > 0; k--) {
                // nextInt(k + 1) allows r == k, which keeps every permutation equally likely.
                int r = random.nextInt(k + 1);
                int tmp = out[k];
                out[k] = out[r];
                out[r] = tmp;
            }
        }
    }

    /**
     * True iff every cell of a {@code count}-cell structure ({@code cellAt(i)}
     * returns cell {@code i}'s position) is in loaded chunks. Short-circuits.
     */
    static boolean allLoaded(Level level, int count,
            java.util.function.IntFunction<BlockPos> cellAt) {
        // With count 0 this returns true.
        for (int i = 0; i < count; i++) {
            if (!level.isLoaded(cellAt.apply(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Request a craft of {@code amount} of {@code key} from {@code net}.
     *
     * @param source the requesting block's position
     * @return the network's answer to the request
     */
    static GolemNetwork.StartResult requestCraft(GolemNetwork net,
            net.minecraft.core.GlobalPos source, com.dradavio.system.ItemKey key, long amount) {
        // A single-entry request with no further options.
        return net.startCrafting(java.util.Map.of(key, amount), null, source);
    }

    // ---------------------------------------------------------------------
    // Container drops.
    // ---------------------------------------------------------------------

    /** Drop every container's contents into the world at {@code pos}. No-op on the client. */
    static void dropContainers(@Nullable Level level, BlockPos pos, net.minecraft.world.Container... containers) {
        // Contents are dropped only on the server; the client copy would otherwise spawn duplicate
        // items.
        if (level == null || level.isClientSide()) {
            return;
        }
        for (net.minecraft.world.Container container : containers) {
            net.minecraft.world.Containers.dropContents(level, pos, container);
        }
    }

    /** Empty every container's slots without dropping. */
    static void clearContainers(net.minecraft.world.Container... containers) {
        for (net.minecraft.world.Container container : containers) {
            // The size is re-read on each pass; removeItemNoUpdate does not trigger setChanged on
            // the container.
            for (int i = 0; i < container.getContainerSize(); i++) {
                container.removeItemNoUpdate(i);
            }
        }
    }
}
