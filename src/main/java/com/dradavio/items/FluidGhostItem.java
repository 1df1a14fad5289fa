package com.dradavio.items;

import com.dradavio.init.ModDataComponents;
import com.dradavio.init.ModItems;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.SimpleFluidContent;

/**
 * Phantom fluid: an unstackable item standing in for a fluid, carrying the fluid and its amount in a data component.
 * It takes the fluid's name when it carries one.
 */
public class FluidGhostItem extends Item {

    public FluidGhostItem(Properties properties) {
        // The amount lives in the component, so the count is always 1 and two ghosts never merge.
        super(properties.stacksTo(1));
    }

    public static boolean is(ItemStack stack) {
        // Empty stacks are ruled out first, so an empty stack is never treated as a ghost.
        return !stack.isEmpty() && stack.getItem() instanceof FluidGhostItem;
    }

    public static ItemStack of(FluidStack fluid) {
        ItemStack stack = new ItemStack(ModItems.FLUID_GHOST.get());
        stack.set(ModDataComponents.GHOST_FLUID.get(), SimpleFluidContent.copyOf(fluid));
        return stack;
    }

    /** The fluid this ghost carries, as an independent stack (so the caller may rescale it freely). Empty if {@code stack} is not a ghost, or carries no fluid. */
    public static FluidStack fluid(ItemStack stack) {
        if (!is(stack)) return FluidStack.EMPTY;

        SimpleFluidContent content = stack.get(ModDataComponents.GHOST_FLUID.get());
        // A ghost without the component reads as empty rather than failing.
        return content == null ? FluidStack.EMPTY : content.copy();
    }

    /** Amount from the component, not the stack count. */
    public static int amount(ItemStack stack) {
        return fluid(stack).getAmount();
    }

    /** A new ghost carrying {@code stack}'s fluid at {@code amount} mB; empty if it carries no fluid or {@code amount} is below 1. */
    public static ItemStack withAmount(ItemStack stack, int amount) {
        FluidStack f = fluid(stack);
        // A ghost of 1000 water with amount 250 gives a new 250 ghost. An amount of 0 or less
        // gives ItemStack.EMPTY, never a zero-amount ghost.
        return f.isEmpty() || amount <= 0 ? ItemStack.EMPTY : of(f.copyWithAmount(amount));
    }

    @Override
    public Component getName(ItemStack stack) {
        FluidStack f = fluid(stack);
        // A ghost without fluid keeps the item's own name.
        return f.isEmpty() ? super.getName(stack) : f.getHoverName();
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> lines, TooltipFlag flag) {
        // The amount carried (if anything) plus an explanation of the phantom.
        FluidStack f = fluid(stack);
        if (!f.isEmpty()) {
            // The raw amount is shown, without the digit grouping that mb() applies.
            lines.accept(Component.translatable("tooltip.golem_logix.fluid_ghost.amount", f.getAmount())
                    .withStyle(ChatFormatting.AQUA));
        }
        lines.accept(Component.translatable("tooltip.golem_logix.fluid_ghost").withStyle(ChatFormatting.GRAY));
    }
}
