/*
 * Storage disk item with a fixed capacity, counted either as items or as fluid in mB, whose stored
 * amount comes from the STORED data component and defaults to 0. The durability bar and the
 * tooltip both derive from that count compared with the capacity. The capacity string is formatted
 * once in the constructor, while the stored amount is formatted on each tooltip call.
 */
package com.dradavio.items;

import com.dradavio.init.ModDataComponents;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

public class MagneticDiskItem extends Item {

    private final int capacity;
    private final boolean isFluid;
    private final String formattedCapacity; // pre-computed; constant per disk type

    public MagneticDiskItem(int capacity, boolean isFluid, Properties properties) {
        super(properties.stacksTo(1));
        this.capacity = capacity;
        this.isFluid = isFluid;
        this.formattedCapacity = isFluid
                ? formatWithCommas(capacity) + " mB"
                : formatWithCommas(capacity);
    }

    public int getCapacity() { return capacity; }
    public boolean isFluid() { return isFluid; }

    public static int getStoredCount(ItemStack stack) {
        return stack.getOrDefault(ModDataComponents.STORED.get(), 0);
    }

    public boolean isBarVisible(ItemStack stack) {
        return getStoredCount(stack) > 0;
    }

    public int getBarWidth(ItemStack stack) {
        // Scales the fill to 13 pixels and clamps to at least 1, so any non-empty disk shows a
        // sliver; for example, 500 of 64000 rounds to 0 and is shown as 1.
        return Mth.clamp(Math.round(13f * getStoredCount(stack) / capacity), 1, 13);
    }

    // Hue shifts from cyan when nearly empty towards red when full.
    public int getBarColor(ItemStack stack) {
        // f is the free fraction, so hue 0.5·f is 0.5 when empty, 0.25 when half full and 0 when
        // full; Math.max stops the hue going negative if the stored amount exceeds the capacity.
        float f = Math.max(0f, 1f - ((float) getStoredCount(stack) / capacity));
        return Mth.hsvToRgb(0.5f * f, 0.8f, 0.95f);
    }

    /**
     * Inserts a comma every three digits counting from the right; minIndex skips a leading minus
     * sign, so 1234567 becomes "1,234,567" and -1234 becomes "-1,234".
     */
    private static String formatWithCommas(int value) {
        String s = Integer.toString(value);
        int minIndex = value < 0 ? 1 : 0;
        // Three digits or fewer, ignoring the sign, need no separator.
        if (s.length() - minIndex <= 3) return s;
        StringBuilder sb = new StringBuilder(s);
        for (int i = sb.length() - 3; i > minIndex; i -= 3) {
            sb.insert(i, ',');
        }
        return sb.toString();
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            java.util.function.Consumer<Component> lines, TooltipFlag tooltipFlag) {
        String formattedStored = formatWithCommas(getStoredCount(stack));
        if (isFluid) {
            lines.accept(Component.translatable("tooltip.golem_logix.disk.fluid_capacity",
                    formattedStored + " mB", formattedCapacity).withStyle(ChatFormatting.AQUA));
        } else {
            lines.accept(Component.translatable("tooltip.golem_logix.disk.item_capacity",
                    formattedStored, formattedCapacity).withStyle(ChatFormatting.GOLD));
        }
        lines.accept(Component.translatable("tooltip.golem_logix.disk.no_type_limit")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        // Default lines are appended after the disk's own lines.
        super.appendHoverText(stack, context, display, lines, tooltipFlag);
    }
}
