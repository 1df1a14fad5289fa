/*
 * Adds request-status feedback to the stock requester's filter grid on top of the shared golem
 * screen. Each filled filter slot gets a coloured dot drawn after the normal slot, and hovering
 * that slot adds the same status as a translated tooltip line. Both read the status from the menu
 * by slot index.
 */
package com.dradavio.client;

import com.dradavio.blockentity.StockRequesterBlockEntity;
import com.dradavio.menu.StockRequesterMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Filter grid with kept amounts. A small dot in each filled filter slot shows its
 * request status, which is also added to the item tooltip.
 */
public class StockRequesterScreen extends GolemScreen<StockRequesterMenu> {

    public StockRequesterScreen(StockRequesterMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, StockRequesterMenu.IMAGE_WIDTH, StockRequesterMenu.IMAGE_HEIGHT);
    }

    @Override protected int filterSlots() { return StockRequesterBlockEntity.FILTER_SLOTS; }
    @Override protected boolean keepsAmounts() { return true; }

    @Override
    protected void extractSlot(GuiGraphicsExtractor g, Slot slot, int mouseX, int mouseY) {
        super.extractSlot(g, slot, mouseX, mouseY);
        // Only filter slots that hold an item get a dot, so empty filters and slots with index
        // FILTER_SLOTS or above are drawn as usual.
        if (slot.index >= StockRequesterBlockEntity.FILTER_SLOTS || !slot.hasItem()) return;
        int status = menu.getSlotStatus(slot.index);
        // 1 = crafting, 2 = no pattern, 3 = missing
        int color = switch (status) {
            case StockRequesterBlockEntity.STATUS_CRAFTING -> 0xFF38D9D6;
            case StockRequesterBlockEntity.STATUS_MISSING_INGREDIENTS -> 0xFFE05A4F;
            case StockRequesterBlockEntity.STATUS_NO_PATTERN -> 0xFFE0A020;
            // Status 0 and any unknown value fall through to the green dot.
            default -> 0xFF38D970;
        };
        // Fills pixels 1 to 3 on both axes, a 3×3 square in the slot's top-left corner.
        g.fill(slot.x + 1, slot.y + 1, slot.x + 4, slot.y + 4, color);
    }

    @Override
    protected List<Component> getTooltipFromContainerItem(ItemStack stack) {
        List<Component> lines = super.getTooltipFromContainerItem(stack);
        // The identity check makes sure the stack being described really is the hovered filter
        // slot's item before adding a status line.
        if (hoveredSlot != null && hoveredSlot.index < StockRequesterBlockEntity.FILTER_SLOTS && hoveredSlot.getItem() == stack) {
            int s = menu.getSlotStatus(hoveredSlot.index);
            String key = "gui.golem_logix.requester.status." + switch (s) {
                case StockRequesterBlockEntity.STATUS_CRAFTING -> "crafting";
                case StockRequesterBlockEntity.STATUS_MISSING_INGREDIENTS -> "missing";
                case StockRequesterBlockEntity.STATUS_NO_PATTERN -> "no_pattern";
                default -> "ok";
            };
            // Copying first means the insert does not depend on what kind of list super returned.
            lines = new ArrayList<>(lines);
            // Puts the status right under the item name, or first when the list is empty.
            lines.add(Math.min(1, lines.size()), Component.translatable(key));
        }
        return lines;
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        g.text(font, title, 8, 6, 0xFFE8D8B0, false);
        g.text(font, playerInventoryTitle, 8, imageHeight - 94, 0xFFA89880, false);
    }
}
