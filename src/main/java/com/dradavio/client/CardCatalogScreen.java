/*
 * Builds the card catalog screen on top of the shared scroll-and-search screen, feeding it row
 * counts from the menu and layout constants from the menu class. Each frame it draws the grid and
 * search-box insets and the scroll bar, then overlays silhouettes for empty locked card slots and
 * the empty provider slot. Labels add a card count coloured by capacity, and tooltips for the
 * provider slot and for empty locked slots replace the default item tooltip.
 */
package com.dradavio.client;

import com.dradavio.blockentity.CardCatalogBlockEntity;
import com.dradavio.init.ModBlocks;
import com.dradavio.menu.CardCatalogMenu;
import com.google.common.base.Suppliers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** The card catalog GUI: a 9x6 card grid (greyed silhouettes for empty locked slots), a search
 * box, a live card count, a provider slot with its provider tally, a redstone button. */
public class CardCatalogScreen extends ScrollSearchScreen<CardCatalogMenu> {

    /**
     * Memoized so the provider stack is built on first use and then reused by every frame.
     */
    private static final Supplier<ItemStack> PROVIDER =
            Suppliers.memoize(() -> new ItemStack(ModBlocks.PATTERN_PROVIDER.get()));

    private static final List<Component> TIP_NOT_FOUND = List.of(
            Component.translatable("gui.golem_logix.catalog.not_found").withStyle(ChatFormatting.GRAY));
    private static final List<Component> TIP_LOCKED = List.of(
            Component.translatable("gui.golem_logix.catalog.locked").withStyle(ChatFormatting.GRAY));

    public CardCatalogScreen(CardCatalogMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, CardCatalogMenu.IMAGE_WIDTH, CardCatalogMenu.IMAGE_HEIGHT);
    }

    @Override
    protected void init() {
        super.init();
        // Added after super.init() so the button joins the widgets the base screen has just set
        // up.
        addRedstoneButton(menu::redstoneMode);
        initSearchBox(104, 131, 72, "gui.golem_logix.search");
    }

    @Override
    protected int visibleRows() {
        return CardCatalogMenu.ROWS;
    }

    @Override
    protected int maxRow() {
        return menu.maxRow();
    }

    @Override
    protected int totalRows() {
        return menu.totalRows();
    }

    @Override
    protected int scrollBarX() {
        return CardCatalogMenu.SCROLL_X;
    }

    @Override
    protected int gridY() {
        return CardCatalogMenu.GRID_Y;
    }

    /** Widened to cover the whole 9-column card grid. */
    @Override
    protected boolean isOverScrollArea(double mx, double my) {
        int gx = leftPos + CardCatalogMenu.GRID_X;
        int gy = topPos + CardCatalogMenu.GRID_Y;
        // The band runs from 3 px left of the grid to 8 px past the scroll bar's x, and vertically
        // over the 108 px grid with a 3 px margin on each side.
        return mx >= gx - 3 && mx < leftPos + CardCatalogMenu.SCROLL_X + 8
                && my >= gy - 3 && my < gy + 108 + 3;
    }

    @Override
    protected void renderExtraBg(GuiGraphicsExtractor g, float partialTick, int mouseX, int mouseY) {
        int gx = leftPos + CardCatalogMenu.GRID_X;
        int gy = topPos + CardCatalogMenu.GRID_Y;
        // The grid inset is drawn 3 px outside the grid on every side.
        GolemGui.inset(g, gx - 3, gy - 3, 166, 112);
        drawScrollbar(g, row);
        GolemGui.inset(g, leftPos + 101, topPos + CardCatalogMenu.INFO_Y, 80, 13); // search box
    }

    @Override
    protected void renderOverlay(GuiGraphicsExtractor g, float partialTick, int mouseX, int mouseY) {
        // A greyed silhouette behind every empty locked slot.
        for (int i = 0; i < CardCatalogMenu.WINDOW; i++) {
            // Only the first WINDOW slots are checked, and the instanceof test passes over any
            // slot there that is not a CardSlot.
            if (menu.slots.get(i) instanceof CardCatalogMenu.CardSlot s
                    && s.locked() && !s.hasItem()) {
                int x = leftPos + s.x, y = topPos + s.y;
                g.fill(x - 1, y - 1, x + 17, y + 17, 0xE0120B07); // dark well
                // A blank card: three faint stripes and a crossbar.
                for (int k = 2; k < 16; k += 5) {
                    // With k at 2, 7 and 12 this draws three 1 px stripes, from 1 to 15 px down
                    // the slot.
                    g.fill(x + k, y + 1, x + k + 1, y + 15, 0xFF4A3322);
                }
                g.fill(x + 1, y + 7, x + 15, y + 8, 0xFF5A4230);
            }
        }
        // The provider slot: a faded pattern-provider silhouette while empty.
        Slot p = menu.slots.get(menu.providerSlot());
        if (!p.hasItem()) {
            int x = leftPos + p.x, y = topPos + p.y;
            g.item(PROVIDER.get(), x, y);
            // The translucent fill goes over the item just drawn, so the provider shows faded
            // rather than solid.
            g.fill(x, y, x + 16, y + 16, 0xA8241A12);
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        super.extractLabels(g, mouseX, mouseY);
        int y = 132; // level with the search box
        Component info = Component.translatable("gui.golem_logix.catalog.count",
                menu.cardCount(), menu.capacity());
        // A capacity of zero turns the count red; otherwise it is cyan.
        g.text(font, info, 8, y, menu.capacity() == 0 ? 0xFFE05A4F : 0xFF38D9D6, false);
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Custom tooltips appear only while the cursor holds nothing; otherwise the base tooltip
        // is used.
        if (hoveredSlot != null && menu.getCarried().isEmpty()) {
            int idx = hoveredSlot.index;
            if (idx == menu.providerSlot()) {
                List<Component> lines = new ArrayList<>(3);
                // The item name comes first only when a provider is in the slot; the tally and
                // hint lines always follow.
                if (hoveredSlot.hasItem()) {
                    lines.add(hoveredSlot.getItem().getHoverName());
                }
                lines.add(Component.translatable("gui.golem_logix.catalog.providers",
                        menu.providers(), CardCatalogBlockEntity.MAX_PROVIDERS));
                lines.add(Component.translatable("gui.golem_logix.catalog.providers.hint",
                        CardCatalogBlockEntity.slotsPerProvider())
                        .withStyle(ChatFormatting.GRAY));
                g.setComponentTooltipForNextFrame(font, lines, mouseX, mouseY);
                // Returning here stops the base tooltip from replacing the provider tooltip.
                return;
            }
            if (hoveredSlot instanceof CardCatalogMenu.CardSlot s
                    && s.locked() && !s.hasItem()) {
                g.setComponentTooltipForNextFrame(font,
                        menu.searching() ? TIP_NOT_FOUND : TIP_LOCKED, mouseX, mouseY);
                return;
            }
        }
        // Reached for every other slot, for an empty cursor over no slot, and whenever the cursor
        // holds an item.
        super.extractTooltip(g, mouseX, mouseY);
    }
}
