/*
 * One-shot item and fluid moves over the NeoForge transfer API, plus wrappers that limit a handler
 * to one direction and conversions between item stacks, tank slots, buckets and FluidStacks. Each
 * move method opens its own root transaction, does one insert or extract, and commits only when
 * something moved and simulate is false. Leaving the try block closes the transaction, so an
 * uncommitted move is discarded and a simulated call leaves the handler unchanged. The wrappers
 * delegate every call they do not override, so they work on the delegate's own storage.
 */
package com.dradavio.system;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.DelegatingResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandlerUtil;
import net.neoforged.neoforge.transfer.TransferPreconditions;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.fluid.FluidStacksResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidUtil;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.resource.Resource;
import net.neoforged.neoforge.transfer.resource.ResourceStack;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jetbrains.annotations.Nullable;

/** Helpers around the NeoForge transfer API. */
public final class Transfers {
    private Transfers() {}

    /**
     * Extraction always reports 0 moved, but the precondition check still runs first, so an empty
     * resource or a negative amount is rejected as the delegate would reject it; inserts pass
     * through.
     */
    public static <T extends Resource> ResourceHandler<T> insertOnly(ResourceHandler<T> delegate) {
        return new DelegatingResourceHandler<>(delegate) {
            @Override public int extract(int index, T resource, int amount, TransactionContext transaction) {
                TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
                return 0;
            }
            @Override public int extract(T resource, int amount, TransactionContext transaction) {
                TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
                return 0;
            }
        };
    }

    public static <T extends Resource> ResourceHandler<T> extractOnly(ResourceHandler<T> delegate) {
        return new DelegatingResourceHandler<>(delegate) {
            // Reporting every resource as invalid tells callers that no slot accepts anything,
            // matching the insert overrides below, which always return 0.
            @Override public boolean isValid(int index, T resource) { return false; }
            @Override public int insert(int index, T resource, int amount, TransactionContext transaction) {
                TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
                return 0;
            }
            @Override public int insert(T resource, int amount, TransactionContext transaction) {
                TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
                return 0;
            }
        };
    }

    public static FluidStack fluidOf(ItemStack stack) {
        // An empty stack returns EMPTY before any contained-fluid lookup.
        return stack.isEmpty() ? FluidStack.EMPTY : FluidUtil.getFirstStackContained(stack);
    }

    /** True when the stack exposes an item fluid capability. */
    public static boolean hasFluidHandler(ItemStack stack) {
        return !stack.isEmpty() && stack.getCapability(Capabilities.Fluid.ITEM, ItemAccess.forStack(stack)) != null;
    }

    /**
     * Inserts a stack into the handler and returns what did not fit. With
     * {@code simulate} the transaction is never committed.
     */
    public static ItemStack insertItem(@Nullable ResourceHandler<ItemResource> handler, ItemStack stack,
            boolean stacking, boolean simulate) {
        // With nothing to do, the caller's own stack comes back as the remainder.
        if (handler == null || stack.isEmpty()) return stack;
        ItemResource res = ItemResource.of(stack);
        try (Transaction tx = Transaction.openRoot()) {
            int moved = stacking ? ResourceHandlerUtil.insertStacking(handler, res, stack.getCount(), tx)
                : handler.insert(res, stack.getCount(), tx);
            // A move of zero is not committed because there is nothing to keep.
            if (moved > 0 && !simulate) tx.commit();
            // The input stack is never changed. For a 64-item stack with 40 moved, a copy of 24 is
            // returned. A simulated call returns the same remainder, but the move does not happen.
            return moved >= stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - moved);
        }
    }

    public static int insertFluid(@Nullable ResourceHandler<FluidResource> handler, FluidStack fluid, boolean simulate) {
        if (handler == null || fluid.isEmpty()) return 0;
        try (Transaction tx = Transaction.openRoot()) {
            // The result is the amount accepted, not what was left over: offering 1000 to a tank
            // with 250 free gives 250.
            int moved = handler.insert(FluidResource.of(fluid), fluid.getAmount(), tx);
            if (moved > 0 && !simulate) tx.commit();
            return moved;
        }
    }

    public static FluidStack extractFluid(@Nullable ResourceHandler<FluidResource> handler, FluidStack template, boolean simulate) {
        if (handler == null || template.isEmpty()) return FluidStack.EMPTY;
        try (Transaction tx = Transaction.openRoot()) {
            int got = handler.extract(FluidResource.of(template), template.getAmount(), tx);
            // Returning before the commit means a failed extract never changes the handler.
            if (got <= 0) return FluidStack.EMPTY;
            if (!simulate) tx.commit();
            // The returned stack keeps the template's fluid and components with the extracted
            // amount, for example 300 from a template of 1000.
            return template.copyWithAmount(got);
        }
    }

    public static FluidStack extractAnyFluid(@Nullable ResourceHandler<FluidResource> handler, int maxAmount, boolean simulate) {
        if (handler == null || maxAmount <= 0) return FluidStack.EMPTY;
        try (Transaction tx = Transaction.openRoot()) {
            // Takes up to maxAmount of the first non-empty fluid the handler can give, whatever
            // its type.
            ResourceStack<FluidResource> got = ResourceHandlerUtil.extractFirst(handler, r -> !r.isEmpty(), maxAmount, tx);
            if (got == null || got.isEmpty()) return FluidStack.EMPTY;
            if (!simulate) tx.commit();
            return got.resource().toStack(got.amount());
        }
    }

    /** The contents of a tank slot as a FluidStack, or EMPTY when the slot is empty. */
    public static FluidStack getFluid(FluidStacksResourceHandler tank, int index) {
        int amount = tank.getAmountAsInt(index);
        // A zero or negative amount counts as empty, whatever resource the slot holds.
        return amount <= 0 ? FluidStack.EMPTY : tank.getResource(index).toStack(amount);
    }

    /** A bucket filled with the given fluid, or EMPTY for an empty fluid. */
    public static ItemStack filledBucket(FluidStack fluid) {
        if (fluid.isEmpty()) return ItemStack.EMPTY;
        // Plain water and lava map straight to the vanilla buckets; everything
        // else asks the fluid type to build its bucket.
        if (fluid.getComponentsPatch().isEmpty()) {
            if (fluid.is(Fluids.WATER)) return new ItemStack(Items.WATER_BUCKET);
            if (fluid.is(Fluids.LAVA)) return new ItemStack(Items.LAVA_BUCKET);
        }
        // Water or lava with component changes also reaches this line, so their data stays on the
        // bucket that the fluid type builds.
        return fluid.getFluidType().getBucket(fluid);
    }

}
