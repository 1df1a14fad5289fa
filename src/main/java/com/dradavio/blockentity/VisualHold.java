/*
 * Shows a single-count copy of an item for TICKS ticks after each show call, and reports the end
 * of each display window once through ended.
 */
package com.dradavio.blockentity;

import net.minecraft.world.item.ItemStack;

public final class VisualHold {
    public static final int TICKS = 40;

    private ItemStack item = ItemStack.EMPTY;
    private long until = Long.MIN_VALUE;
    private boolean reported = true;

    public boolean show(ItemStack stack, long now) {
        boolean wasActive = active(now);
        // An empty stack keeps the previous item but still extends the window.
        if (!stack.isEmpty()) item = stack.copyWithCount(1);
        until = now + TICKS;
        reported = false;
        return !wasActive;
    }

    public boolean active(long now) {
        return now < until;
    }

    public ItemStack item(long now) {
        return active(now) ? item : ItemStack.EMPTY;
    }

    public boolean ended(long now) {
        if (!reported && !active(now)) {
            reported = true;
            return true;
        }
        return false;
    }
}
