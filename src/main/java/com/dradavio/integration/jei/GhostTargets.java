package com.dradavio.integration.jei;

import com.dradavio.client.GolemScreen;
import com.dradavio.items.FluidGhostItem;
import com.dradavio.menu.GolemMenu;
import com.dradavio.menu.PatternEncoderMenu;
import com.dradavio.network.GhostSetPayload;
import com.dradavio.system.CryoSource;
import com.dradavio.system.Transfers;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.ingredients.ITypedIngredient;

import net.minecraft.client.renderer.Rect2i;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Drag-from-JEI support on golem screens: dropping an ingredient onto a ghost slot
 * sends a one-count ghost entry for that slot to the server.
 *
 * <p>Fluids become a filled bucket where one exists (never in the pattern encoder);
 * otherwise they become a {@link FluidGhostItem} holding 250 mB for cryo source and
 * 1000 mB for other fluids.
 */
public final class GhostTargets<T extends GolemScreen<?>> implements IGhostIngredientHandler<T> {

    @Override
    public <I> List<Target<I>> getTargetsTyped(T screen, ITypedIngredient<I> ingredient, boolean doStart) {
        // The encoder flag makes fluids always become a fluid ghost in the pattern encoder, never
        // a bucket.
        ItemStack stack = toStack(ingredient.getIngredient(), screen.getMenu() instanceof PatternEncoderMenu);
        List<Target<I>> out = new ArrayList<>();
        // An empty stack or a non-GolemMenu screen yields no targets, so the drop does nothing.
        if (!stack.isEmpty() && screen.getMenu() instanceof GolemMenu menu) {
            // The encoder in crafting mode accepts no fluid ghosts.
            boolean encoderCrafting = menu instanceof PatternEncoderMenu enc && enc.isCraftingMode();
            if (encoderCrafting && FluidGhostItem.is(stack)) {
                return out; // no targets -> nothing happens
            }
            for (int i = 0; i < menu.slots.size(); i++) {
                // In crafting mode, ghost slots 9-11 are not drop targets.
                if (menu.isGhost(i) && !(encoderCrafting && i >= 9 && i < 12)) {
                    Slot slot = menu.slots.get(i);
                    final int index = i;
                    // Slot coordinates are relative to the GUI, so the screen's left and top are
                    // added to get the 16x16 drop area in screen space.
                    Rect2i area = new Rect2i(screen.getGuiLeft() + slot.x, screen.getGuiTop() + slot.y, 16, 16);
                    out.add(new Target<I>() {
                        @Override
                        public Rect2i getArea() {
                            return area;
                        }

                        @Override
                        public void accept(I ingredient) {
                            // The stack is computed once per drag and captured here; the
                            // ingredient passed to accept is not used. The count is always trimmed
                            // to 1 whatever was dragged.
                            ClientPacketDistributor.sendToServer(
                                    new GhostSetPayload(menu.containerId, index, stack.copyWithCount(1)));
                        }
                    });
                }
            }
        }
        return out;
    }

    @Override
    public void onComplete() {
    }

    /** Ingredient -> the stack a drop writes, or {@link ItemStack#EMPTY} if unsupported. */
    private static ItemStack toStack(Object ingredient, boolean encoder) {
        if (ingredient instanceof ItemStack s) {
            // Item stacks pass through unchanged; their count is cut to 1 when the payload is
            // sent.
            return s;
        }
        if (ingredient instanceof FluidStack f && !f.isEmpty()) {
            // Cryo source ghosts hold 250 mB; every other fluid holds 1000 mB.
            int mb = CryoSource.is(f) ? 250 : 1000;
            // The encoder always gets the fluid ghost, never a bucket.
            ItemStack bucket = encoder ? ItemStack.EMPTY : Transfers.filledBucket(f);
            // A fluid with no filled bucket, or any fluid in the encoder, falls back to a
            // FluidGhostItem with the amount above.
            return bucket.isEmpty() ? FluidGhostItem.of(f.copyWithAmount(mb)) : bucket;
        }
        // Anything other than an item or a non-empty fluid is unsupported and produces no targets.
        return ItemStack.EMPTY;
    }
}
