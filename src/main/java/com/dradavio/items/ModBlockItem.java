/*
 * A block item whose tooltip opens with one grey, translated line, followed by whatever the base
 * BlockItem adds.
 */
package com.dradavio.items;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Block;

/** The item of a mod block, with one grey tooltip line from a translation key. */
public class ModBlockItem extends BlockItem {

    /**
     * Kept as a key rather than text, so the line is translated each time the tooltip is built.
     */
    private final String tooltipKey;

    public ModBlockItem(Block block, String tooltipKey, Item.Properties properties) {
        super(block, properties);
        this.tooltipKey = tooltipKey;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> lines, TooltipFlag flag) {
        // Added before the super call, so it stays first; a key with no translation shows as the
        // key itself.
        lines.accept(Component.translatable(tooltipKey).withStyle(ChatFormatting.GRAY));
        super.appendHoverText(stack, context, display, lines, flag);
    }
}
