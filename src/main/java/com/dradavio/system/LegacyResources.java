/*
 * Converts between NeoForge's transactional ResourceHandler and the older slot-based item and
 * fluid handlers, in both directions. The items and fluids methods look up or take a
 * ResourceHandler and wrap it with the V1 of() adapters, returning null when there is none.
 * offerItems and offerFluids go the other way: Items and Fluids answer queries straight from the
 * V1 handler. Each insert or extract simulates first, calls updateSnapshots with the transaction,
 * and only then performs the real change. The journal can therefore hand the supplier's snapshot
 * to the restore consumer when the transaction is rolled back.
 */
package com.dradavio.system;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jetbrains.annotations.Nullable;

/**
 * Bridges between the V2 {@link ResourceHandler} transfer model and the V1
 * {@code IItemHandler} / {@code IFluidHandler} handlers.
 */
public final class LegacyResources {

    /**
     * Only static helpers, so no instances are created.
     */
    private LegacyResources() {
    }

    /** The V1 view of the item capability at a position/side. */
    @Nullable
    public static IItemHandler items(Level level, BlockPos pos, @Nullable Direction side) {
        // The side is passed through unchanged, so a null side asks for the side-independent
        // capability.
        ResourceHandler<ItemResource> handler = level.getCapability(Capabilities.Item.BLOCK, pos, side);
        return handler == null ? null : IItemHandler.of(handler);
    }

    /** The V1 view of the fluid capability at a position/side. */
    @Nullable
    public static IFluidHandler fluids(Level level, BlockPos pos, @Nullable Direction side) {
        ResourceHandler<FluidResource> handler = level.getCapability(Capabilities.Fluid.BLOCK, pos, side);
        return handler == null ? null : IFluidHandler.of(handler);
    }

    /** {@link #items} for a handler that did not come from the capability. */
    @Nullable
    public static IItemHandler items(@Nullable ResourceHandler<ItemResource> handler) {
        return handler == null ? null : IItemHandler.of(handler);
    }

    /** {@link #fluids} for a handler that did not come from the capability. */
    @Nullable
    public static IFluidHandler fluids(@Nullable ResourceHandler<FluidResource> handler) {
        return handler == null ? null : IFluidHandler.of(handler);
    }

    /**
     * Offers a V1 item handler as V2; transactions are reverted through the given
     * snapshot and restore functions.
     */
    public static <S> ResourceHandler<ItemResource> offerItems(IItemHandler handler,
                                                               Supplier<S> snapshot, Consumer<S> restore) {
        // The snapshot and restore pair must capture and reapply everything the V1 handler can
        // change, or a rollback leaves stray changes behind.
        return new Items<>(handler, snapshot, restore);
    }

    /**
     * Offers a V1 fluid handler as V2; transactions are reverted through the given
     * snapshot and restore functions.
     */
    public static <S> ResourceHandler<FluidResource> offerFluids(IFluidHandler handler,
                                                                 Supplier<S> snapshot, Consumer<S> restore) {
        return new Fluids<>(handler, snapshot, restore);
    }

    /**
     * Adapts one V1 item handler to the V2 interface, using the V1 slot index directly as the V2
     * index.
     */
    private static final class Items<S> extends SnapshotJournal<S> implements ResourceHandler<ItemResource> {

        private final IItemHandler handler;
        private final Supplier<S> snapshot;
        private final Consumer<S> restore;

        Items(IItemHandler handler, Supplier<S> snapshot, Consumer<S> restore) {
            this.handler = handler;
            this.snapshot = snapshot;
            this.restore = restore;
        }

        public int size() {
            return this.handler.getSlots();
        }

        @Override
        public ItemResource getResource(int index) {
            return ItemResource.of(this.handler.getStackInSlot(index));
        }

        public long getAmountAsLong(int index) {
            return this.handler.getStackInSlot(index).getCount();
        }

        @Override
        public long getCapacityAsLong(int index, ItemResource resource) {
            // A slot limit of 64 with a resource whose max stack size is 16 reports 16; a limit of
            // 1 with a max of 64 reports 1.
            int limit = this.handler.getSlotLimit(index);
            // An empty resource reports the bare slot limit.
            return resource.isEmpty() ? limit : Math.min(limit, resource.getMaxStackSize());
        }

        @Override
        public boolean isValid(int index, ItemResource resource) {
            return this.handler.isItemValid(index, resource.toStack());
        }

        @Override
        public int insert(int index, ItemResource resource, int amount, TransactionContext transaction) {
            // Empty or non-positive requests return before any snapshot, so they leave no trace in
            // the transaction.
            if (resource.isEmpty() || amount <= 0) {
                return 0;
            }
            ItemStack stack = resource.toStack(amount);
            // A simulated insert returns the leftover, so the difference is what fits.
            int accepted = amount - this.handler.insertItem(index, stack.copy(), true).getCount();
            // Nothing fits, so return without calling updateSnapshots.
            if (accepted <= 0) {
                return 0;
            }
            // The snapshot must be recorded before the real insert, so that an aborted transaction
            // restores the state from before the change.
            updateSnapshots(transaction);
            // Count only what the real insert actually accepted.
            return accepted - this.handler.insertItem(index, resource.toStack(accepted), false).getCount();
        }

        @Override
        public int extract(int index, ItemResource resource, int amount, TransactionContext transaction) {
            if (resource.isEmpty() || amount <= 0) {
                return 0;
            }
            // Only drain a slot that holds this resource.
            if (!resource.matches(this.handler.getStackInSlot(index))) {
                return 0;
            }
            // Asking for 32 from a slot holding 20 simulates out 20.
            int removable = this.handler.extractItem(index, amount, true).getCount();
            if (removable <= 0) {
                return 0;
            }
            updateSnapshots(transaction);
            // The real extraction asks only for the simulated count, not the original amount.
            return this.handler.extractItem(index, removable, false).getCount();
        }

        /**
         * Called by the journal when it needs a snapshot; the value comes entirely from the
         * caller's supplier.
         */
        protected S createSnapshot() {
            return this.snapshot.get();
        }

        /**
         * On rollback the journal passes back the value the supplier produced.
         */
        protected void revertToSnapshot(S original) {
            this.restore.accept(original);
        }
    }

    /**
     * Adapts one V1 fluid handler, where fill and drain act on the handler as a whole and the tank
     * index only gates the validity and match checks.
     */
    private static final class Fluids<S> extends SnapshotJournal<S> implements ResourceHandler<FluidResource> {

        private final IFluidHandler handler;
        private final Supplier<S> snapshot;
        private final Consumer<S> restore;

        Fluids(IFluidHandler handler, Supplier<S> snapshot, Consumer<S> restore) {
            this.handler = handler;
            this.snapshot = snapshot;
            this.restore = restore;
        }

        public int size() {
            return this.handler.getTanks();
        }

        @Override
        public FluidResource getResource(int index) {
            return FluidResource.of(this.handler.getFluidInTank(index));
        }

        public long getAmountAsLong(int index) {
            return this.handler.getFluidInTank(index).getAmount();
        }

        @Override
        public long getCapacityAsLong(int index, FluidResource resource) {
            // Unlike items, capacity ignores the resource and is the raw tank capacity.
            return this.handler.getTankCapacity(index);
        }

        @Override
        public boolean isValid(int index, FluidResource resource) {
            // Validity is probed with a stack of amount 1.
            return this.handler.isFluidValid(index, resource.toStack(1));
        }

        @Override
        public int insert(int index, FluidResource resource, int amount, TransactionContext transaction) {
            // The indexed tank must accept the fluid at the full requested amount before any fill
            // is tried.
            if (resource.isEmpty() || amount <= 0 || !this.handler.isFluidValid(index, resource.toStack(amount))) {
                return 0;
            }
            // Offering 1000 to a handler with room for 400 simulates 400.
            int accepted = this.handler.fill(resource.toStack(amount), IFluidHandler.FluidAction.SIMULATE);
            if (accepted <= 0) {
                return 0;
            }
            updateSnapshots(transaction);
            // Executes only the simulated amount, after the snapshot has been taken.
            return this.handler.fill(resource.toStack(accepted), IFluidHandler.FluidAction.EXECUTE);
        }

        @Override
        public int extract(int index, FluidResource resource, int amount, TransactionContext transaction) {
            FluidStack held = this.handler.getFluidInTank(index);
            // The indexed tank must already hold this same fluid; an empty tank returns 0 without
            // a snapshot.
            if (resource.isEmpty() || amount <= 0 || held.isEmpty() || !resource.matches(held)) {
                return 0;
            }
            // Draining by fluid stack rather than by amount means only matching fluid is counted.
            int drained = this.handler.drain(resource.toStack(amount), IFluidHandler.FluidAction.SIMULATE).getAmount();
            if (drained <= 0) {
                return 0;
            }
            updateSnapshots(transaction);
            // The real drain is capped at what the simulation reported.
            return this.handler.drain(resource.toStack(drained), IFluidHandler.FluidAction.EXECUTE).getAmount();
        }

        protected S createSnapshot() {
            return this.snapshot.get();
        }

        protected void revertToSnapshot(S original) {
            this.restore.accept(original);
        }
    }
}
