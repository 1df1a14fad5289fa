package com.dradavio.menu;

import com.dradavio.system.CryoSource;
import com.dradavio.system.GolemNetwork;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandlerUtil;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.resource.ResourceStack;
import net.neoforged.neoforge.transfer.transaction.Transaction;

/**
 * Fluid transfers between the terminal's network and the container on the player's cursor.
 * Amounts are simulated first and only then moved, and fluid the container does not take is
 * returned to the network.
 */
final class TerminalFluids {
    private TerminalFluids() {}

    /** Fluid handler over one unit of the cursor item, or null when the cursor is empty or offers none. */
    @Nullable
    private static ResourceHandler<FluidResource> cursorFluidHandler(AbstractContainerMenu menu, ServerPlayer player) {
        ItemStack carried = menu.getCarried();
        if (carried.isEmpty()) {
            return null;
        }
        // oneByOne gives a handler for a single item of the cursor stack, so a stack of buckets
        // fills or drains one at a time.
        return ItemAccess.forPlayerCursor(player, menu).oneByOne()
                .getCapability(Capabilities.Fluid.ITEM);
    }

    /**
     * Fills the cursor container from the network with up to the amount of {@code fluid}; cryo
     * source fluid is never handed out. Returns one of the filled cursor item, or empty when
     * nothing moved.
     */
    static ItemStack fillCarried(AbstractContainerMenu menu, GolemNetwork network, ServerPlayer player,
                                 FluidStack fluid) {
        if (fluid.isEmpty() || CryoSource.is(fluid)) {
            return ItemStack.EMPTY;
        }
        ResourceHandler<FluidResource> handler = cursorFluidHandler(menu, player);
        if (handler == null) {
            return ItemStack.EMPTY;
        }
        FluidResource res = FluidResource.of(fluid);

        int fits;
        try (Transaction simTx = Transaction.openRoot()) {
            // The requested amount is at least 1, so a zero-amount request still checks whether
            // the container accepts this fluid at all.
            fits = handler.insert(res, Math.max(1, fluid.getAmount()), simTx);
        }
        if (fits <= 0) {
            return ItemStack.EMPTY;
        }
        // A simulated network extract limits the amount to what is stocked before anything is
        // taken out.
        FluidStack avail = network.extractFluid(fluid, fits, true);
        if (avail.isEmpty()) {
            return ItemStack.EMPTY;
        }
        int willTake;
        try (Transaction simTx = Transaction.openRoot()) {
            // Simulated again with the amount the network actually has, since a container may
            // accept only set steps.
            willTake = handler.insert(FluidResource.of(avail), avail.getAmount(), simTx);
        }
        if (willTake <= 0) {
            return ItemStack.EMPTY;
        }
        // The real extract uses the amount the container said it would take, which keeps fluid
        // returned in the next step to a minimum.
        FluidStack extracted = network.extractFluid(fluid, willTake, false);
        if (extracted.isEmpty()) {
            return ItemStack.EMPTY;
        }
        int filled;
        try (Transaction tx = Transaction.openRoot()) {
            filled = handler.insert(FluidResource.of(extracted), extracted.getAmount(), tx);
            if (filled > 0) {
                // Commits only when something went in; otherwise the transaction closes without
                // committing and the insert is rolled back.
                tx.commit();
            }
        }
        if (filled < extracted.getAmount()) {
            // Return whatever the container did not take to the network.
            network.insertFluid(extracted.copyWithAmount(extracted.getAmount() - filled), false);
        }
        if (filled <= 0) {
            return ItemStack.EMPTY;
        }
        ItemStack result = menu.getCarried();
        if (!result.isEmpty()) {
            return result.copyWithCount(1);
        }
        // When the cursor is empty after filling, the result falls back to the bucket item of the
        // fluid.
        return new ItemStack(extracted.getFluid().getBucket());
    }

    /**
     * Drains the cursor container into the network. Returns one of the cursor item as it was
     * before draining, or empty when nothing moved.
     */
    static ItemStack drainCarried(AbstractContainerMenu menu, GolemNetwork network, ServerPlayer player) {
        ResourceHandler<FluidResource> handler = cursorFluidHandler(menu, player);
        if (handler == null) {
            return ItemStack.EMPTY;
        }
        ResourceStack<FluidResource> sim;
        try (Transaction simTx = Transaction.openRoot()) {
            // Integer.MAX_VALUE asks for everything held of the first non-empty fluid.
            sim = ResourceHandlerUtil.extractFirst(handler, r -> !r.isEmpty(), Integer.MAX_VALUE, simTx);
        }
        if (sim == null || sim.isEmpty()) {
            return ItemStack.EMPTY;
        }
        // The network is simulated first so that only the amount it can take leaves the container.
        int accepted = network.insertFluid(sim.resource().toStack(sim.amount()), true);
        if (accepted <= 0) {
            player.sendOverlayMessage(Component.translatable("message.golem_logix.fluid.no_room"));
            return ItemStack.EMPTY;
        }
        // Copied before the extract, because draining changes the cursor item.
        ItemStack before = menu.getCarried().copyWithCount(1);
        try (Transaction tx = Transaction.openRoot()) {
            int got = handler.extract(sim.resource(), accepted, tx);
            if (got > 0) {
                tx.commit();
                // The network insert runs only after the commit, so it holds exactly the amount
                // that left the container.
                network.insertFluid(sim.resource().toStack(got), false);
                return !before.isEmpty() ? before
                        : new ItemStack(sim.resource().getFluid().getBucket());
            }
        }
        return ItemStack.EMPTY;
    }
}
