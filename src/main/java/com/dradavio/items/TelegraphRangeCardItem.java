package com.dradavio.items;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * <b>Telegraph range cards</b> — each card item carries a fixed range tier.
 * The tier is read off the item itself ({@code stack.getItem() instanceof}
 * {@link TelegraphRangeCardItem}); cards of tier 2 and up are holographic.
 */
public class TelegraphRangeCardItem extends Item {

    /**
     * Fixed per item when it is registered; no component on the stack can change it.
     */
    private final int tier;

    public TelegraphRangeCardItem(int tier, Item.Properties properties) {
        super(properties);
        this.tier = tier;
    }

    /** The range tier of this card. */
    public int tier() {
        return tier;
    }

    /** The tier on {@code stack}, or 0 if it is not a range card. */
    public static int tierOf(ItemStack stack) {
        // A card built with tier 0 reads the same as a stack that is not a range card.
        return stack.getItem() instanceof TelegraphRangeCardItem card ? card.tier : 0;
    }

    public boolean isFoil(ItemStack stack) {
        return tier >= 2;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                TooltipDisplay display, Consumer<Component> lines,
                                TooltipFlag flag) {
        // The key is built from the tier, e.g. tier 3 reads tooltip.golem_logix.telegraph_range.3,
        // so every tier in use needs its own key.
        lines.accept(Component.translatable("tooltip.golem_logix.telegraph_range." + tier)
                .withStyle(ChatFormatting.AQUA));
        lines.accept(Component.translatable("tooltip.golem_logix.telegraph_range.hint")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
