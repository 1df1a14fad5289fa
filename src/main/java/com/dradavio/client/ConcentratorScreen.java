/*
 * Draws the concentrator's catalogue list on top of the generic scroll-and-search screen. The base
 * class runs scrolling and the search box, while this class supplies the menu's row counts and
 * layout, frames the list, and paints header plates and row icons from the menu's client rows.
 * Hovering the icon column shows a row's title as a tooltip. Drawing and tooltips both find a row
 * as menu.row() plus its visible offset, so they follow the same scroll position.
 */
package com.dradavio.client;

import com.dradavio.menu.ConcentratorMenu;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * Scrollable, searchable catalogue list of the concentrator (see {@link ConcentratorMenu}).
 */
public class ConcentratorScreen extends ScrollSearchScreen<ConcentratorMenu> {

    private static final Component LABEL_EMPTY = Component.translatable("gui.golem_logix.concentrator.empty");
    private static final Component LABEL_NOT_FOUND = Component.translatable("gui.golem_logix.catalog.not_found");

    public ConcentratorScreen(ConcentratorMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, ConcentratorMenu.IMAGE_WIDTH, ConcentratorMenu.IMAGE_HEIGHT);
    }

    @Override
    protected void init() {
        super.init();
        initSearchBox(32, 133, 158, "gui.golem_logix.concentrator.search");
    }

    @Override protected int visibleRows() { return ConcentratorMenu.ROWS; }
    @Override protected int maxRow() { return menu.maxRow(); }
    @Override protected int totalRows() { return menu.totalRows(); }
    @Override protected int scrollBarX() { return ConcentratorMenu.SCROLL_X; }
    @Override protected int gridY() { return ConcentratorMenu.GRID_Y; }

    /**
     * Takes scroll input across the full screen width and over the grid's 108 px height (six 18 px
     * rows), plus 3 px above and below.
     */
    @Override
    protected boolean isOverScrollArea(double mx, double my) {
        int gy = topPos + ConcentratorMenu.GRID_Y;
        return mx >= leftPos && mx < leftPos + imageWidth
            && my >= gy - 3 && my < gy + 108 + 3;
    }

    @Override
    protected void renderExtraBg(GuiGraphicsExtractor g, float partialTick, int mouseX, int mouseY) {
        int gx = leftPos + ConcentratorMenu.GRID_X;
        int gy = topPos + ConcentratorMenu.GRID_Y;
        // Frame around the icon column and the six list rows.
        int h = 108;
        // The frame runs from 3 px left of the icon column to 6 px past the 162 px grid, so it
        // wraps icons and rows together.
        GolemGui.inset(g, leftPos + ConcentratorMenu.ICON_X - 3, gy - 3, gx - leftPos - ConcentratorMenu.ICON_X + 162 + 6, h + 4);
        drawScrollbar(g, menu.row());
        GolemGui.inset(g, gx - 1, topPos + ConcentratorMenu.INFO_Y, 164, 13); // the search box frame
    }

    @Override
    protected void renderOverlay(GuiGraphicsExtractor g, float partialTick, int mouseX, int mouseY) {
        // Drawn over the slots: header rows get a plate with their title, other rows just their icon.
        List<ConcentratorMenu.RowInfo> rows = menu.clientRows();
        int gx = leftPos + ConcentratorMenu.GRID_X;
        int gy = topPos + ConcentratorMenu.GRID_Y;
        for (int r = 0; r < ConcentratorMenu.ROWS; r++) {
            int idx = menu.row() + r;
            // Ends the loop at the end of the list, so a scroll offset near the bottom leaves the
            // remaining rows blank instead of reading past the list.
            if (idx < 0 || idx >= rows.size()) break;
            ConcentratorMenu.RowInfo info = rows.get(idx);
            int y = gy + r * 18;

            if (info.header()) {
                int x0 = leftPos + ConcentratorMenu.ICON_X - 2;
                g.fill(x0, y + 1, gx + 162 - 1, y + 17, 0xFF6E4E17);
                g.fill(x0, y + 1, gx + 162 - 1, y + 2, 0xFFB8862B);     // highlight line
                g.fill(x0, y + 16, gx + 162 - 1, y + 17, 0xFF1E140E);   // shadow line
                g.item(info.icon(), leftPos + ConcentratorMenu.ICON_X, y + 1);
                g.text(font, font.plainSubstrByWidth(info.title().getString(), 154), gx + 2, y + 5, 0xFFE8D8B0, false);
            } else if (!info.icon().isEmpty()) {
                g.item(info.icon(), leftPos + ConcentratorMenu.ICON_X, y + 1);
            }
        }

        // An empty list gets one of two messages: nothing listed when the search box is blank, or
        // no match when a search is typed.
        if (rows.isEmpty()) {
            g.centeredText(font, search.getValue().isBlank() ? LABEL_EMPTY : LABEL_NOT_FOUND,
                gx + 81, gy + 50, 0xFF8A7A60);
        }
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int ix = leftPos + ConcentratorMenu.ICON_X;
        int gy = topPos + ConcentratorMenu.GRID_Y;
        // Row titles show only while nothing is carried and the cursor is over the icon column
        // within the grid's height.
        if (menu.getCarried().isEmpty()
            && mouseX >= ix - 1 && mouseX < ix + 17
            && mouseY >= gy && mouseY < gy + 108) {
            // Maps the cursor to a row. With a scroll offset of 4 and the cursor 40 px below the
            // grid top, 40/18 gives 2, so row 6 is shown.
            int idx = menu.row() + (mouseY - gy) / 18;
            if (idx >= 0 && idx < menu.clientRows().size()) {
                ConcentratorMenu.RowInfo info = menu.clientRows().get(idx);
                // Rows without an icon fall through to the base tooltip.
                if (!info.icon().isEmpty()) {
                    g.setTooltipForNextFrame(font, info.title(), mouseX, mouseY);
                    return;
                }
            }
        }
        super.extractTooltip(g, mouseX, mouseY);
    }
}
