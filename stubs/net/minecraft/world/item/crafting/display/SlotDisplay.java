// Stand-in for net.minecraft.world.item.crafting.display.SlotDisplay (what a recipe slot shows): only what the mod calls.
package net.minecraft.world.item.crafting.display;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;

import org.jetbrains.annotations.Nullable;

public final class SlotDisplay {
    public static final SlotDisplay EMPTY = new SlotDisplay(null);

    @Nullable private final ItemStackTemplate stack;

    private SlotDisplay(@Nullable ItemStackTemplate stack) {
        this.stack = stack;
    }

    public static SlotDisplay of(ItemStackTemplate stack) {
        return new SlotDisplay(stack);
    }

    /** The first stack this display shows, or empty. */
    public ItemStack resolveForFirstStack(SlotDisplayContext context) {
        // The context is ignored here; the library's tag displays resolve through it.
        return stack == null ? ItemStack.EMPTY : stack.create();
    }
}
