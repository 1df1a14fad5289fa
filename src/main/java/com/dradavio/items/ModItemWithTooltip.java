/*
 * Gives an item that places no block the same tooltip as the mod's block items: one grey
 * translated line, then the base item's lines.
 */
package com.dradavio.items;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/** An item with one grey tooltip line from a translation key. */
public class ModItemWithTooltip extends Item {

    /**
     * A translation key, so the shown text follows the client's language.
     */
    private final String tooltipKey;

    public ModItemWithTooltip(String tooltipKey, Item.Properties properties) {
        super(properties);
        this.tooltipKey = tooltipKey;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> lines, TooltipFlag flag) {
        // Accepted before the base item's lines, so this line always leads the tooltip.
        lines.accept(Component.translatable(tooltipKey).withStyle(ChatFormatting.GRAY));
        super.appendHoverText(stack, context, display, lines, flag);
    }
}
