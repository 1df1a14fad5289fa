/*
 * Shows a terminal's catalog as a scrollable 9-column grid of rows built by TerminalCatalog from
 * the menu and the search text, with side buttons that change the sort, direction, view, craftable
 * filter, size and JEI sync settings kept statically in TerminalCatalog. init sizes the menu to
 * the wanted row count before the base layout, then builds the search box and buttons; a size
 * change repeats all of this through rebuildWidgets. Each background pass rebuilds the catalog on
 * demand, clamps the scroll, then draws the slots, scrollbar, HUD and entries. hoveredIndex maps
 * the mouse to a catalog index, and drawing, tooltips, ingredient lookup and clicks all use it.
 * Clicks on the grid become TerminalActionPayload packets to the server, and any change that
 * alters the list marks the catalog dirty.
 */
package com.dradavio.client;

import com.dradavio.client.book.BookScreen;
import com.dradavio.config.GolemClientConfig;
import com.dradavio.menu.TerminalMenu;
import com.dradavio.network.TerminalActionPayload;
import com.dradavio.system.Transfers;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.fluids.FluidStack;
import org.lwjgl.glfw.GLFW;

/** Экран логистического терминала: сетка каталога 9 колонок с прокруткой, поле поиска с
 *  синхронизацией JEI, боковые кнопки сортировки, направления, вида, фильтра и размера. */
public class TerminalScreen extends AbstractContainerScreen<TerminalMenu> {

    /**
     * Copied from the menu. It selects the crafting layout, the clear-grid button, the "=>" arrow
     * and the charge gauge, and it hides the player inventory label.
     */
    private final boolean crafting;

    /**
     * Ingredient under the cursor (a FluidStack for fluid rows, otherwise an ItemStack) with its
     * 16x16 icon area in screen coordinates.
     */
    public record Hit(Object ingredient, Rect2i area) {}

    /**
     * Filtered and sorted rows. ensureBuilt is called on every background pass, and markDirty
     * after each setting or search change forces a rebuild there.
     */
    private final TerminalCatalog catalog = new TerminalCatalog();
    private final TerminalHud hud = new TerminalHud();
    private EditBox search;
    /**
     * Last search string exchanged with JEI. containerTick copies only a JEI value that differs
     * from this and from the box, so text this screen just sent is not written back into the box.
     */
    private String lastJei;
    /**
     * Index of the first visible grid row (counted in rows, not entries). It is clamped to
     * 0..maxScroll() in init, extractBackground, dragScroll and mouseScrolled.
     */
    private int scroll = 0;
    /**
     * Set when a left click lands on the scrollbar track; cleared on any mouse release.
     */
    private boolean draggingScroll = false;
    /**
     * Screen rectangle covering the side-button column, rebuilt on each init.
     */
    private List<Rect2i> cachedExtraAreas = List.of();
    private String truncatedTitle = "";

    public TerminalScreen(TerminalMenu menu, Inventory inv, Component title) {
        // This height uses menu.rows as it is at construction; init recomputes imageHeight after
        // relayout.
        super(menu, inv, title, TerminalMenu.WIDTH, TerminalMenu.imageHeight(menu.crafting, menu.rows));
        this.crafting = menu.crafting;
    }

    /**
     * Current grid height in rows, as last set by menu.relayout.
     */
    private int rows() { return menu.rows; }

    /** Целевая высота сетки в рядах — по выбранному режиму размера и высоте окна. */
    private int wantedRows() {
        // The fixed part is the panel height with zero grid rows; the rest of the window (minus a
        // 6 px margin) is divided into 18 px rows, and never fewer than base. Example: base 6 with
        // room for 20 rows gives NORMAL 6, TALL min(20, 10) = 10, FULL 20.
        int base = TerminalMenu.defaultRows(crafting);
        int fixed = TerminalMenu.imageHeight(crafting, 0);
        int fit = Math.max(base, (height - 6 - fixed) / 18);
        return switch (TerminalCatalog.sizeMode()) {
            case NORMAL -> base;
            case TALL -> Math.min(fit, base + 4);
            case FULL -> fit;
        };
    }

    @Override
    protected void init() {
        // Runs on every init, including window resizes and the rebuildWidgets call after a size
        // change.
        catalog.clearCaches();
        // Relayout must come before super.init, because the base class centres the panel from
        // imageWidth and imageHeight, and these must already reflect the new row count.
        menu.relayout(wantedRows());
        imageHeight = TerminalMenu.imageHeight(crafting, rows());
        super.init();
        titleLabelX = 10;
        titleLabelY = 6;
        inventoryLabelX = 10;
        // Places the inventory label 11 px above the player inventory, whose position depends on
        // the row count.
        inventoryLabelY = TerminalMenu.invY(crafting, rows()) - 11;
        // область боковых кнопок справа от панели
        cachedExtraAreas = List.of(new Rect2i(leftPos + imageWidth, topPos + 2, 40, 110));
        truncatedTitle = font.plainSubstrByWidth(title.getString(), 82);
        initSearchBox();
        initSideButtons();
        // The row count may have changed, so the old scroll is clamped to the new maximum.
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
    }

    private void initSearchBox() {
        // Placed inside the dark inset that extractBackground draws at (91, 5).
        search = new EditBox(font, leftPos + 97, topPos + 8, 74, 12, Component.translatable("gui.golem_logix.search"));
        search.setBordered(false);
        search.setMaxLength(48);
        search.setTextColor(-1517392);
        search.setHint(Component.translatable("gui.golem_logix.search").withStyle(ChatFormatting.DARK_GRAY));
        // начальное значение — из JEI, если режим синхронизации читает оттуда
        String jei = TerminalCatalog.jeiSync().readsFromJei() ? ClientHooks.jeiGetSearch.get() : null;
        // setValue runs before setResponder, so filling in the initial text does not reset the
        // scroll or send anything to JEI.
        search.setValue(jei != null ? jei : TerminalCatalog.lastSearch());
        // Recording the starting value stops the first tick from applying the same JEI text again.
        lastJei = jei;
        // Runs on every text change, including the setValue calls from containerTick and the
        // right-click clear. It stores the text globally, marks the catalog dirty, jumps to the
        // top and records the text as lastJei before pushing it to JEI when sync sends.
        search.setResponder(s -> {
            TerminalCatalog.setLastSearch(s);
            catalog.markDirty();
            scroll = 0;
            lastJei = s;
            if (TerminalCatalog.jeiSync().sendsToJei()) ClientHooks.jeiSetSearch.accept(s);
        });
        addRenderableWidget(search);
    }

    private void initSideButtons() {
        // The buttons form a column 2 px right of the panel, spaced 18 px apart. The column fits
        // inside the 40x110 rectangle stored in cachedExtraAreas.
        int bx = leftPos + imageWidth + 2;
        int by = topPos + 4;
        addRenderableWidget(new GolemButton(bx, by, 36, 16,
                () -> Component.translatable(TerminalCatalog.sortMode().langKey()),
                () -> Component.translatable("gui.golem_logix.sort.tooltip"), () -> false, b -> {
            // Sorting and direction keep the scroll position; the view, filter and search changes
            // reset it to 0.
            TerminalCatalog.cycleSort();
            catalog.markDirty();
        }));
        addRenderableWidget(new GolemButton(bx, by + 18, 36, 16,
                () -> Component.translatable(TerminalCatalog.reverse() ? "gui.golem_logix.dir.desc"
                        : "gui.golem_logix.dir.asc"), () -> Component.translatable("gui.golem_logix.dir.tooltip"),
                () -> false, b -> {
            TerminalCatalog.toggleReverse();
            catalog.markDirty();
        }));
        addRenderableWidget(new GolemButton(bx, by + 36, 36, 16,
                () -> Component.translatable(TerminalCatalog.viewMode().langKey()),
                () -> Component.translatable("gui.golem_logix.view.tooltip"),
                () -> TerminalCatalog.viewMode() != TerminalCatalog.ViewMode.ALL, b -> {
            TerminalCatalog.cycleView();
            catalog.markDirty();
            scroll = 0;
        }));
        addRenderableWidget(new GolemButton(bx, by + 54, 36, 16,
                () -> Component.translatable(TerminalCatalog.craftableOnly() ? "gui.golem_logix.filter.craft"
                        : "gui.golem_logix.filter.all"), () -> Component.translatable("gui.golem_logix.filter.tooltip"),
                TerminalCatalog::craftableOnly, b -> {
            TerminalCatalog.toggleCraftableOnly();
            catalog.markDirty();
            scroll = 0;
        }));
        addRenderableWidget(new GolemButton(bx, by + 72, 36, 16,
                () -> Component.translatable("gui.golem_logix.size."
                        + TerminalCatalog.sizeMode().name().toLowerCase(Locale.ROOT)),
                () -> Component.translatable("gui.golem_logix.size.tooltip"),
                () -> TerminalCatalog.sizeMode() != GolemClientConfig.TerminalSize.NORMAL, b -> {
            // rebuildWidgets runs init again, so relayout picks up the new wantedRows and every
            // widget is placed again.
            TerminalCatalog.setSizeMode(TerminalCatalog.sizeMode().next());
            rebuildWidgets();
        }));
        // кнопка синхронизации с JEI — только если JEI отдаёт строку поиска
        if (ClientHooks.jeiGetSearch.get() != null) {
            addRenderableWidget(new GolemButton(bx, by + 90, 36, 16,
                    () -> Component.translatable("gui.golem_logix.jei_sync."
                            + TerminalCatalog.jeiSync().name().toLowerCase(Locale.ROOT)),
                    () -> Component.translatable("gui.golem_logix.jei_sync.tooltip"),
                    () -> TerminalCatalog.jeiSync() != GolemClientConfig.JeiSync.OFF, b -> {
                TerminalCatalog.setJeiSync(TerminalCatalog.jeiSync().next());
                // When switching into a mode that sends, the current text is pushed at once and
                // recorded as lastJei, so the next tick does not replace it with JEI's older text.
                if (TerminalCatalog.jeiSync().sendsToJei()) {
                    ClientHooks.jeiSetSearch.accept(search.getValue());
                    lastJei = search.getValue();
                }
            }));
        }
        if (crafting) {
            // The clear button sits below the crafting area. Button id 0 is sent through the game
            // mode to the server-side menu.
            int cy = topPos + TerminalMenu.craftY(rows());
            addRenderableWidget(new GolemButton(leftPos + 10, cy + 36, 18, 16, () -> Component.literal("v"),
                    () -> Component.translatable("gui.golem_logix.clear_grid"), () -> false, b -> {
                if (minecraft != null && minecraft.gameMode != null) {
                    minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0);
                }
            }));
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // подхватываем изменения строки поиска JEI
        String jei = TerminalCatalog.jeiSync().readsFromJei() ? ClientHooks.jeiGetSearch.get() : null;
        // setValue fires the responder, which also sets lastJei and may echo the text back to JEI.
        if (jei != null && !jei.equals(lastJei) && search != null && !jei.equals(search.getValue())) {
            lastJei = jei;
            search.setValue(jei);
        }
    }

    public int indexOfName(String part) {
        // Passes the live search text, so the catalog is searched with the same filter the grid is
        // showing.
        return catalog.indexOfName(menu, search != null ? search.getValue() : "", minecraft, part);
    }

    private int maxScroll() {
        // Number of grid rows needed, rounded up, minus the visible rows. Example: 50 entries need
        // (50 + 8) / 9 = 6 rows; with 4 visible rows the maximum is 2. An empty catalog gives 0.
        return Math.max(0, (catalog.size() + TerminalMenu.COLS - 1) / TerminalMenu.COLS - rows());
    }

    public List<Rect2i> extraAreas() {
        // Returns the cached list, which is replaced on each init.
        return cachedExtraAreas;
    }

    @Override
    protected boolean hasClickedOutside(double mouseX, double mouseY, int guiLeft, int guiTop) {
        // Clicks on the side buttons count as inside the screen, so the base class does not treat
        // them as clicks outside the panel, which would throw out the carried stack.
        for (Rect2i r : cachedExtraAreas) {
            if (r.contains((int) mouseX, (int) mouseY)) return false;
        }
        return super.hasClickedOutside(mouseX, mouseY, guiLeft, guiTop);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        // The list may have shrunk after a rebuild, so the scroll is clamped again before anything
        // is drawn.
        if (catalog.ensureBuilt(menu, search != null ? search.getValue() : "", minecraft)) {
            scroll = Math.max(0, Math.min(scroll, maxScroll()));
        }
        GolemGui.panel(g, leftPos, topPos, imageWidth, imageHeight);
        GolemGui.inset(g, leftPos + 91, topPos + 5, 80, 15);
        int lx = leftPos + TerminalMenu.LIST_X;
        int ly = topPos + TerminalMenu.LIST_Y;
        // Background cells for the catalog grid; these are drawn rather than backed by container
        // slots.
        for (int r = 0; r < rows(); r++) {
            for (int c = 0; c < TerminalMenu.COLS; c++) {
                GolemGui.slot(g, lx + c * 18, ly + r * 18);
            }
        }
        // The track starts 3 px right of the 162 px grid (9 columns of 18 px) and is as tall as
        // the visible rows.
        renderScrollbar(g, lx + 162 + 3, ly, rows() * 18);
        hud.renderInfo(g, font, menu.clientInfo, TerminalCatalog.viewMode(), lx,
                topPos + TerminalMenu.infoY(rows()));
        // Each real menu slot is framed 1 px up and left, so the 18 px frame surrounds its 16 px
        // item.
        for (Slot slot : menu.slots) {
            GolemGui.slot(g, leftPos + slot.x - 1, topPos + slot.y - 1);
        }
        // Drawn after the slot frames so the outline sits on top of them.
        renderLockedChronometerOutline(g);
        if (crafting) {
            int cy = topPos + TerminalMenu.craftY(rows());
            g.text(font, "=>", leftPos + 102, cy + 22, -13051434, false);
            if (hasChargeGauge()) {
                TerminalHud.renderChargeGauge(g, minecraft, menu.clientInfo, leftPos + TerminalMenu.GAUGE_X, cy, 54);
            }
        }
        renderEntries(g, mouseX, mouseY);
    }

    private void renderScrollbar(GuiGraphicsExtractor g, int sbX, int ly, int sbH) {
        g.fill(sbX, ly, sbX + 5, ly + sbH, -15463159);
        int max = maxScroll();
        if (max > 0) {
            // Handle length is the visible share of all rows, at least 10 px. Example: 6 rows (108
            // px) with max 6 gives 108 * 6 / 12 = 54 px; at scroll 3 its top is ly + 54 * 3 / 6 =
            // ly + 27.
            int handle = Math.max(10, sbH * rows() / (rows() + max));
            int hy = ly + (sbH - handle) * scroll / max;
            g.fill(sbX, hy, sbX + 5, hy + handle, -4684245);
        } else {
            // With nothing to scroll, the whole track is drawn in a single flat colour.
            g.fill(sbX, ly, sbX + 5, ly + sbH, -9548265);
        }
    }

    /** Рамка и подсветка слота, заблокированного меню. */
    private void renderLockedChronometerOutline(GuiGraphicsExtractor g) {
        // A negative index means no slot is locked; the upper bound check guards the slots list.
        if (menu.lockedMenuSlot() >= 0 && menu.lockedMenuSlot() < menu.slots.size()) {
            Slot lock = menu.slots.get(menu.lockedMenuSlot());
            int x = leftPos + lock.x - 1;
            int y = topPos + lock.y - 1;
            g.fill(x, y, x + 18, y + 1, -13051434);
            g.fill(x, y + 17, x + 18, y + 18, -13051434);
            g.fill(x, y, x + 1, y + 18, -13051434);
            g.fill(x + 17, y, x + 18, y + 18, -13051434);
            // Translucent fill inside the 1 px border drawn by the four lines above.
            g.fill(x + 1, y + 1, x + 17, y + 17, 1345903062);
        }
    }

    private boolean hasChargeGauge() {
        // A negative charge is treated as no gauge, as is any terminal that is not both wireless
        // and crafting.
        return menu.wireless && crafting && menu.clientInfo != null && menu.clientInfo.charge() >= 0;
    }

    private void renderEntries(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int lx = leftPos + TerminalMenu.LIST_X;
        int ly = topPos + TerminalMenu.LIST_Y;
        int hovered = hoveredIndex(mouseX, mouseY);
        TerminalCatalog.ViewMode mode = TerminalCatalog.viewMode();
        for (int r = 0; r < rows(); r++) {
            for (int c = 0; c < TerminalMenu.COLS; c++) {
                // Row-major index from the scroll offset. Example: scroll 2, r 1, c 3 gives (2 +
                // 1) * 9 + 3 = 30.
                int idx = (scroll + r) * TerminalMenu.COLS + c;
                // Return rather than continue: every later cell has a higher index, so the rest of
                // the grid is empty.
                if (idx >= catalog.size()) return;
                int x = lx + c * 18 + 1;
                int y = ly + r * 18 + 1;
                TerminalCatalog.Row row = catalog.get(idx);
                if (row.isFluid()) {
                    FluidIcons.draw(g, row.fluid(), x, y);
                    TerminalHud.drawSlotDrop(g, mode, x, y);
                    // Rows with no stock (for example, craftable-only rows) draw their count in
                    // the accent colour instead of white.
                    drawCount(g, row.countText(), x, y, row.count() <= 0L ? -13051434 : -1);
                    // A small corner square marks rows that are craftable and also in stock.
                    if (row.craftable() && row.count() > 0L) {
                        g.fill(x - 1, y - 1, x + 3, y + 3, -13051434);
                    }
                } else {
                    g.item(row.stack(), x, y);
                    drawCount(g, row.countText(), x, y, row.count() > 0L ? -1 : -13051434);
                    if (row.craftable() && row.count() > 0L) {
                        g.fill(x - 1, y - 1, x + 3, y + 3, -13051434);
                    }
                    // метка шестерёнки в правом верхнем углу
                    if (row.gear()) {
                        g.fill(x + 11, y - 1, x + 17, y + 8, -534767608);
                        g.fill(x + 13, y, x + 15, y + 4, -10182);
                        g.fill(x + 13, y + 5, x + 15, y + 7, -10182);
                    }
                }
                if (idx == hovered) {
                    // Translucent white overlay on the hovered cell, drawn last so it covers the
                    // count and marks.
                    g.fill(x, y, x + 16, y + 16, -2130706433);
                }
            }
        }
    }

    /** Счётчик половинным шрифтом, выровненный по правому нижнему углу ячейки. */
    private void drawCount(GuiGraphicsExtractor g, String text, int x, int y, int color) {
        g.pose().pushMatrix();
        g.pose().scale(0.5F, 0.5F);
        // At half scale every coordinate is doubled, so the text's right edge lands at x + 17 in
        // screen pixels. Example: x = 100 puts the right edge at 234 scaled units, which is 117
        // px.
        g.text(font, text, (x + 17) * 2 - font.width(text), (y + 11) * 2, color, true);
        g.pose().popMatrix();
    }

    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        g.text(font, truncatedTitle, titleLabelX, titleLabelY, -1517392, false);
        if (!crafting) {
            g.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, -1517392, false);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        int idx = hoveredIndex(mouseX, mouseY);
        // A null row tells the tooltip code that no catalog entry is under the cursor.
        TerminalCatalog.Row hovered = idx >= 0 ? catalog.get(idx) : null;
        TerminalHud.renderTooltips(g, font, minecraft, menu, hovered, overGearMark(mouseX, mouseY),
                hasChargeGauge(), leftPos, topPos, rows(), mouseX, mouseY);
    }

    private boolean overGearMark(double mouseX, double mouseY) {
        int idx = hoveredIndex(mouseX, mouseY);
        if (idx >= 0 && catalog.get(idx).gear()) {
            // Position inside the 18 px cell. The test cx >= 11, cy < 10 roughly covers the gear
            // mark drawn at the cell's top right.
            double cx = (mouseX - (leftPos + TerminalMenu.LIST_X)) % 18.0;
            double cy = (mouseY - (topPos + TerminalMenu.LIST_Y)) % 18.0;
            return cx >= 11.0 && cy < 10.0;
        }
        return false;
    }

    private int hoveredIndex(double mouseX, double mouseY) {
        int lx = leftPos + TerminalMenu.LIST_X;
        int ly = topPos + TerminalMenu.LIST_Y;
        // The pointer must lie inside the visible grid, which is 162 px wide and rows() * 18 px
        // tall.
        if (!(mouseX < lx) && !(mouseY < ly) && !(mouseX >= lx + 162) && !(mouseY >= ly + rows() * 18)) {
            int c = (int) ((mouseX - lx) / 18.0);
            int r = (int) ((mouseY - ly) / 18.0);
            // Cells in the last, partly filled row that hold no entry give -1, just like the area
            // outside the grid.
            int idx = (scroll + r) * TerminalMenu.COLS + c;
            return idx < catalog.size() ? idx : -1;
        }
        return -1;
    }

    @Nullable
    public Hit ingredientAt(double mouseX, double mouseY) {
        int idx = hoveredIndex(mouseX, mouseY);
        if (idx >= 0 && idx < catalog.size()) {
            int lx = leftPos + TerminalMenu.LIST_X;
            int ly = topPos + TerminalMenu.LIST_Y;
            int c = (int) ((mouseX - lx) / 18.0);
            int r = (int) ((mouseY - ly) / 18.0);
            // Matches the 16x16 icon drawn one pixel inside the cell.
            Rect2i area = new Rect2i(lx + c * 18 + 1, ly + r * 18 + 1, 16, 16);
            TerminalCatalog.Row row = catalog.get(idx);
            return new Hit(row.isFluid() ? row.fluid() : row.stack(), area);
        }
        return null;
    }

    private boolean overList(double mouseX, double mouseY) {
        int lx = leftPos + TerminalMenu.LIST_X;
        int ly = topPos + TerminalMenu.LIST_Y;
        return mouseX >= lx && mouseY >= ly && mouseX < lx + 162 && mouseY < ly + rows() * 18;
    }

    private void send(TerminalActionPayload.Action action, ItemStack key, FluidStack fluid) {
        ClientPacketDistributor.sendToServer(new TerminalActionPayload(menu.containerId, action, key, fluid));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        // ПКМ по полю поиска очищает его
        if (button == 1 && search.isMouseOver(mouseX, mouseY)) {
            search.setValue("");
            search.setFocused(true);
            setFocused(search);
            return true;
        }
        int lx = leftPos + TerminalMenu.LIST_X;
        int ly = topPos + TerminalMenu.LIST_Y;
        int sbX = lx + 162 + 3;
        // The scrollbar hit area is the 5 px track beside the grid, as tall as the visible rows.
        if (button == 0 && mouseX >= sbX && mouseX < sbX + 5 && mouseY >= ly && mouseY < ly + rows() * 18) {
            draggingScroll = true;
            dragScroll(mouseY);
            return true;
        }
        // клик по метке шестерёнки открывает статью в книге
        if (button == 0 && menu.getCarried().isEmpty() && overGearMark(mouseX, mouseY)) {
            if (minecraft != null) {
                if (minecraft.player != null) {
                    minecraft.player.closeContainer();
                }
                minecraft.setScreen(BookScreen.openAt("st_gear"));
            }
            return true;
        }
        // Grid clicks never reach the base class, because the grid cells are not menu slots.
        if (overList(mouseX, mouseY) && handleListClick(mouseX, mouseY, button)) {
            return true;
        }
        boolean handled = super.mouseClicked(event, doubleClick);
        // A left click anywhere other than the box takes focus away from it.
        if (!search.isMouseOver(mouseX, mouseY) && search.isFocused() && button == 0) {
            search.setFocused(false);
        }
        return handled;
    }

    private boolean handleListClick(double mouseX, double mouseY, int button) {
        ItemStack carried = menu.getCarried();
        int idx = hoveredIndex(mouseX, mouseY);
        TerminalCatalog.Row row = idx >= 0 ? catalog.get(idx) : null;
        // A full container is a carried item with a fluid handler that currently holds fluid;
        // empty containers can be filled.
        boolean hasFluidHandler = !carried.isEmpty() && Transfers.hasFluidHandler(carried);
        boolean fullContainer = hasFluidHandler && !Transfers.fluidOf(carried).isEmpty();
        // In the fluids view, a carried item that cannot hold fluid is swallowed. A full container
        // drains into the network, and an empty one is filled with the clicked row's fluid
        // (nothing is sent if no row was clicked).
        if (TerminalCatalog.viewMode() == TerminalCatalog.ViewMode.FLUIDS && !carried.isEmpty()) {
            if (!hasFluidHandler) return true;
            if (fullContainer) {
                send(TerminalActionPayload.Action.FLUID_DRAIN_CARRIED, ItemStack.EMPTY, FluidStack.EMPTY);
            } else if (row != null) {
                send(TerminalActionPayload.Action.FLUID_FILL_CARRIED, ItemStack.EMPTY, row.fluid());
            }
            return true;
        }
        if (!carried.isEmpty()) {
            // In other views, clicking a fluid row with a fluid container drains it if full, or
            // else fills it from that row.
            if (row != null && row.isFluid() && hasFluidHandler) {
                if (fullContainer) {
                    send(TerminalActionPayload.Action.FLUID_DRAIN_CARRIED, ItemStack.EMPTY, FluidStack.EMPTY);
                } else {
                    send(TerminalActionPayload.Action.FLUID_FILL_CARRIED, ItemStack.EMPTY, row.fluid());
                }
                return true;
            }
            // A right click with a full container drains it, whatever cell is under the cursor.
            if (button == 1 && fullContainer) {
                send(TerminalActionPayload.Action.FLUID_DRAIN_CARRIED, ItemStack.EMPTY, FluidStack.EMPTY);
                return true;
            }
            // Otherwise the carried stack is stored: a right click inserts one item, and any other
            // button inserts all.
            send(button == 1 ? TerminalActionPayload.Action.INSERT_ONE : TerminalActionPayload.Action.INSERT_ALL,
                    ItemStack.EMPTY, FluidStack.EMPTY);
            return true;
        }
        // With an empty hand, a click on an empty cell is consumed and nothing happens.
        if (row == null) return true;
        boolean ctrl = Minecraft.getInstance().hasControlDown();
        if (row.isFluid()) {
            // Fluid rows cannot be picked up by hand. A left click on a craftable row with Ctrl
            // held, or when it is out of stock, opens a craft request; anything else shows a hint.
            if (row.craftable() && (ctrl || row.count() <= 0L) && button == 0) {
                if (minecraft != null) {
                    minecraft.setScreen(new CraftRequestScreen(this, menu, row.stack()));
                }
            } else if (minecraft != null && minecraft.player != null) {
                minecraft.player.sendOverlayMessage(Component.translatable("gui.golem_logix.fluid_need_container"));
            }
            return true;
        }
        // Ctrl + left click, or a left click on an out-of-stock craftable item, opens a craft
        // request instead of taking items.
        if (row.craftable() && (ctrl || row.count() <= 0L) && button == 0) {
            if (minecraft != null) {
                minecraft.setScreen(new CraftRequestScreen(this, menu, row.stack()));
            }
            return true;
        }
        // Out-of-stock rows that are not craftable have nothing to take.
        if (row.count() <= 0L) return true;
        ItemStack key = TerminalMenu.keyOf(row.stack());
        // Left click takes a full stack, or moves it to the inventory with Shift held. Right click
        // takes half and middle click takes one.
        if (button == 0) {
            send(Minecraft.getInstance().hasShiftDown() ? TerminalActionPayload.Action.TO_INVENTORY
                    : TerminalActionPayload.Action.TAKE_STACK, key, FluidStack.EMPTY);
        } else if (button == 1) {
            send(TerminalActionPayload.Action.TAKE_HALF, key, FluidStack.EMPTY);
        } else if (button == 2) {
            send(TerminalActionPayload.Action.TAKE_ONE, key, FluidStack.EMPTY);
        }
        return true;
    }

    private void dragScroll(double mouseY) {
        int max = maxScroll();
        if (max <= 0) return;
        int ly = topPos + TerminalMenu.LIST_Y;
        // The pointer's share of the track height, clamped to 0..1 and scaled to max. Example: 6
        // rows (108 px), max 10, 54 px down gives 0.5 * 10 = 5.
        double f = (mouseY - ly) / (rows() * 18.0);
        scroll = (int) Math.round(Math.max(0.0, Math.min(1.0, f)) * max);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (draggingScroll) {
            dragScroll(event.y());
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Any release ends a scrollbar drag, whichever button was released.
        draggingScroll = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Wheel scrolling works across the full panel width, scrollbar included, but only within
        // the grid's height.
        if (scrollY != 0.0 && mouseX >= leftPos && mouseX < leftPos + imageWidth && mouseY >= topPos + TerminalMenu.LIST_Y
                && mouseY < topPos + TerminalMenu.LIST_Y + rows() * 18) {
            int max = maxScroll();
            if (max > 0) {
                // Moves exactly one row per event whatever the wheel delta; a positive scrollY
                // moves the view up.
                scroll = Math.max(0, Math.min(max, scroll - (int) Math.signum(scrollY)));
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // Escape
        if (key == GLFW.GLFW_KEY_ESCAPE) return super.keyPressed(event);
        // While the search box has focus it takes every other key and the event is consumed, so
        // keys such as the inventory key do not close the screen.
        if (search.isFocused()) {
            search.keyPressed(event);
            return true;
        }
        // Tab или '/' фокусируют поиск
        if (key != GLFW.GLFW_KEY_TAB && (key != GLFW.GLFW_KEY_SLASH || search.isFocused())) {
            return super.keyPressed(event);
        }
        search.setFocused(true);
        setFocused(search);
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // Characters go to the box only while it has focus; otherwise the base class handles them.
        if (search.isFocused()) return search.charTyped(event);
        return super.charTyped(event);
    }
}
