/*
 * Draws a monitor panel from the menu's clientData payload: a scrollable list of CPU rows on the
 * left and a details card for the selected CPU on the right. Each frame, renderExtraBg clears the
 * hover record, refreshes the cached summary texts, then draws rows and details. Every hoverable
 * icon passes through recordHover, so the last icon under the mouse ends up in hoverStack, which
 * feeds the tooltip and ingredientAt. The selection is kept as a position plus core and matched
 * against each new payload, and the cancel button sends the matched index to the menu.
 */
package com.dradavio.client;

import com.dradavio.crafting.CraftingJob;
import com.dradavio.menu.RecipeMonitorMenu;
import com.dradavio.network.MonitorPayload;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * The monitor panel: a CPU list on the left, a details card for the selected CPU on the
 * right. Progress is shown as the job's done/total.
 */
public class RecipeMonitorScreen extends GolemScreen<RecipeMonitorMenu> {
    /**
     * Panel size, passed to the superclass; H also places the cancel button 24 pixels above the
     * bottom edge.
     */
    private static final int W = 256;
    private static final int H = 206;

    private static final int LIST_X = 8;
    private static final int LIST_Y = 20;
    private static final int ROW_H = 22; // icon and title, with the progress bar under them
    /**
     * 8 rows of 22 pixels make the list area 176 pixels tall, which is also the scrollbar track
     * height.
     */
    private static final int ROWS = 8;
    private static final int LIST_W = 112;
    /**
     * Left edge of the details card, relative to leftPos.
     */
    private static final int DX = 126;

    /**
     * Each icon stack is built on its first get() and then reused for every later frame.
     */
    private static final java.util.function.Supplier<ItemStack> ICON_MAINFRAME = com.google.common.base.Suppliers
            .memoize(() -> new ItemStack(com.dradavio.init.ModBlocks.CRYO_MAINFRAME.get()));
    private static final java.util.function.Supplier<ItemStack> ICON_CALCULATOR = com.google.common.base.Suppliers
            .memoize(() -> new ItemStack(com.dradavio.init.ModBlocks.CRYO_CALCULATOR.get()));
    private static final java.util.function.Supplier<ItemStack> ICON_COPROCESSOR = com.google.common.base.Suppliers
            .memoize(() -> new ItemStack(com.dradavio.init.ModBlocks.COOLING_COPROCESSOR.get()));

    private static final Component LABEL_CANCEL = Component.translatable("gui.golem_logix.calc.cancel");
    private static final Component LABEL_WAITING = Component.translatable("gui.golem_logix.calc.waiting");
    private static final Component LABEL_NO_CPUS = Component.translatable("gui.golem_logix.monitor.no_cpus");
    private static final Component LABEL_CALC_IDLE = Component.translatable("gui.golem_logix.calc.idle");
    private static final Component LABEL_NOW = Component.translatable("gui.golem_logix.monitor.now");
    private static final Component LABEL_STEPS = Component.translatable("gui.golem_logix.monitor.steps");
    private static final Component LABEL_WAITING_STEPS = Component.translatable("gui.golem_logix.monitor.waiting");

    /**
     * Index of the first visible CPU row; renderExtraBg and mouseScrolled both keep it within
     * 0..size-ROWS.
     */
    private int scroll = 0;
    /**
     * Selection by position plus core, not by list index. A core number is needed because one
     * position can host several CPUs.
     */
    @Nullable private BlockPos selected = null;
    private int selectedCore = 0;
    private GolemButton cancel;
    // Item under the mouse this frame, recorded while drawing; used for the tooltip and
    // reported by ingredientAt.
    private ItemStack hoverStack = ItemStack.EMPTY;
    /**
     * Null whenever nothing is hovered; ingredientAt relies on this.
     */
    private Rect2i hoverArea = null;
    // Summary and idle texts, rebuilt only when the payload instance or the language changes.
    private MonitorPayload cachedSummaryData;
    private net.minecraft.locale.Language cachedSummaryLang;
    private String cachedSummaryText = "";
    private String cachedIdleText = "";

    public RecipeMonitorScreen(RecipeMonitorMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, W, H);
    }

    @Override
    protected void init() {
        super.init();
        // The lambda resolves the selection only when clicked, so it always cancels the CPU
        // highlighted at that moment.
        cancel = addRenderableWidget(new GolemButton(leftPos + DX + 54, topPos + H - 24, 66, 16, LABEL_CANCEL,
                b -> {
                    int idx = selectedIndex();
                    if (idx >= 0) menuButton(RecipeMonitorMenu.BUTTON_CANCEL_BASE + idx);
                }));
        // Stays inactive until a frame finds a selected CPU whose state is non-negative.
        cancel.active = false;
    }

    private java.util.List<MonitorPayload.Cpu> cpus() {
        // Before the first payload arrives, the list is empty rather than null.
        return menu.clientData == null ? java.util.List.of() : menu.clientData.cpus();
    }

    /**
     * Linear search for the row whose pos and core both match. If none matches, including when
     * nothing was ever selected, the first row is used. The result is -1 only for an empty list.
     */
    private int selectedIndex() {
        java.util.List<MonitorPayload.Cpu> list = cpus();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).pos().equals(selected) && list.get(i).core() == selectedCore) return i;
        }
        return list.isEmpty() ? -1 : 0;
    }

    /** Refresh the summary texts only when their inputs changed (new payload or locale). */
    private void ensureSummaryCache() {
        MonitorPayload data = menu.clientData;
        net.minecraft.locale.Language lang = net.minecraft.locale.Language.getInstance();
        // The payload is compared by identity, so every newly received payload object triggers a
        // rebuild even when its contents are unchanged.
        if (data == cachedSummaryData && lang == cachedSummaryLang) return;
        cachedSummaryData = data;
        cachedSummaryLang = lang;
        java.util.List<MonitorPayload.Cpu> list = data == null ? java.util.List.of() : data.cpus();
        int busy = 0;
        // A non-negative state counts as busy. For example, states -1, 2 and 0 give a summary of 2
        // busy out of 3.
        for (MonitorPayload.Cpu c : list) if (c.state() >= 0) busy++;
        cachedSummaryText = Component.translatable("gui.golem_logix.monitor.summary", busy, list.size()).getString();
        cachedIdleText = Component.translatable("gui.golem_logix.monitor.idle").getString();
    }

    @Override
    protected void renderExtraBg(GuiGraphicsExtractor g, float partialTick, int mouseX, int mouseY) {
        // Cleared before drawing so that an icon hovered last frame cannot leak into this frame's
        // tooltip.
        hoverStack = ItemStack.EMPTY;
        hoverArea = null;
        ensureSummaryCache();
        GolemGui.inset(g, leftPos + LIST_X - 1, topPos + LIST_Y - 1, LIST_W + 2, ROWS * ROW_H + 2);
        GolemGui.inset(g, leftPos + DX - 1, topPos + LIST_Y - 1, 123, 156);

        MonitorPayload data = menu.clientData;
        // With no payload yet, only a waiting message is shown and cancel is disabled.
        if (data == null) {
            g.textWithWordWrap(font, LABEL_WAITING, leftPos + LIST_X + 4, topPos + LIST_Y + 4, LIST_W - 8, 0xFFE8D8B0);
            cancel.active = false;
            return;
        }
        // The error string is used as a translation key and replaces the whole list.
        if (!data.error().isEmpty()) {
            g.textWithWordWrap(font, Component.translatable(data.error()), leftPos + LIST_X + 4, topPos + LIST_Y + 4,
                    LIST_W - 8, 0xFFE05A4F);
            cancel.active = false;
            return;
        }
        java.util.List<MonitorPayload.Cpu> list = data.cpus();
        // No early return here: with an empty list, sel becomes -1 further down, which disables
        // cancel.
        if (list.isEmpty()) {
            g.textWithWordWrap(font, LABEL_NO_CPUS, leftPos + LIST_X + 4, topPos + LIST_Y + 4, LIST_W - 8,
                    0xFF38D9D6);
        }
        // Re-clamps scroll because the list may have shrunk since the last frame. For example, 11
        // CPUs allow scroll values 0 to 3.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, list.size() - ROWS)));
        int sel = selectedIndex();
        for (int r = 0; r < ROWS && scroll + r < list.size(); r++) {
            drawRow(g, list.get(scroll + r), scroll + r == sel, leftPos + LIST_X, topPos + LIST_Y + r * ROW_H,
                    mouseX, mouseY);
        }
        if (list.size() > ROWS) {
            int sbX = leftPos + LIST_X + LIST_W - 3;
            int sbY = topPos + LIST_Y, sbH = ROWS * ROW_H;
            // The handle is proportional to the visible share of rows. With 11 CPUs it is 176*8/11
            // = 128 pixels, and never shorter than 10.
            int handle = Math.max(10, sbH * ROWS / list.size());
            // With 11 CPUs and scroll 3, hy = sbY + 48*3/3 = sbY + 48, so the handle sits at the
            // bottom of the track.
            int hy = sbY + (sbH - handle) * scroll / Math.max(1, list.size() - ROWS);
            g.fill(sbX, hy, sbX + 2, hy + handle, 0xFFB8862B);
        }
        MonitorPayload.Cpu cpu = sel >= 0 ? list.get(sel) : null;
        cancel.active = cpu != null && cpu.state() >= 0;
        if (cpu != null) drawDetails(g, cpu, leftPos + DX + 3, topPos + LIST_Y + 3, mouseX, mouseY);
    }

    /** Store the hovered candidate for the end-of-frame tooltip request. */
    private void recordHover(ItemStack stack, int x, int y, int mx, int my) {
        if (mx >= x && mx < x + 16 && my >= y && my < y + 16) {
            hoverStack = stack;
            hoverArea = new Rect2i(x, y, 16, 16);
        }
    }

    private void drawRow(GuiGraphicsExtractor g, MonitorPayload.Cpu c, boolean selected, int x, int y,
            int mx, int my) {
        // The highlight stops 4 pixels short of the list width, leaving the scrollbar column at
        // LIST_W-3 uncovered.
        if (selected) g.fill(x, y, x + LIST_W - 4, y + ROW_H, 0x60235A58);
        boolean idle = c.state() < 0;
        // A thin vertical strip at the row's left edge shows the job status color, or grey when
        // the CPU is idle.
        int color = idle ? 0xFF5C6B70 : CalculatorScreen.statusColor(CalculatorScreen.status(c.state()));
        g.fill(x + 1, y + 2, x + 3, y + ROW_H - 2, color);
        // Idle rows show the mainframe or calculator block; busy ones the current step or first target.
        ItemStack icon = idle
                ? (c.core() > 0 ? ICON_MAINFRAME.get() : ICON_CALCULATOR.get())
                : (!c.current().isEmpty() ? c.current()
                    : (c.targets().isEmpty() ? ItemStack.EMPTY : c.targets().get(0).item()));
        g.item(icon, x + 5, y + 3);
        // Only icons of busy rows take part in hovering.
        if (!idle) recordHover(icon, x + 5, y + 3, mx, my);
        String name = rowTitle(c, idle);
        g.text(font, font.plainSubstrByWidth(name, LIST_W - 30), x + 24, y + 3, idle ? 0xFF8C9AA0 : 0xFFE8D8B0, false);
        if (!idle) {
            // The bar is the whole job's progress.
            double frac = c.total() <= 0 ? 0 : (double) c.done() / c.total();
            GolemGui.bar(g, x + 24, y + 13, LIST_W - 32, 6, frac, 0xFF1B6E6C);
            // Blocked jobs get a blinking red light.
            if (isBlocked(CalculatorScreen.status(c.state()))) {
                // Switches between bright and dark red every 400 ms of wall-clock time.
                boolean lit = System.currentTimeMillis() / 400 % 2 == 0;
                g.fill(x + LIST_W - 14, y + 3, x + LIST_W - 8, y + 9, lit ? 0xFFFF2020 : 0xFF600000);
            }
        } else {
            g.text(font, font.plainSubstrByWidth(where(c), LIST_W - 30), x + 24, y + 12, 0xFF5C6B70, false);
        }
    }

    /** The job's first target, plus a count of the others. */
    private String rowTitle(MonitorPayload.Cpu c, boolean idle) {
        // The title is the first target's remaining count and name, plus the number of other
        // targets. For example, three targets starting with 4 of some item give "4× name +2".
        if (idle) return cachedIdleText;
        MonitorPayload.Step t = c.targets().isEmpty() ? null : c.targets().get(0);
        String name = (t == null ? "?" : t.left() + "× " + t.item().getHoverName().getString());
        return c.targets().size() > 1 ? name + " +" + (c.targets().size() - 1) : name;
    }

    private static boolean isBlocked(CraftingJob.Status status) {
        return status == CraftingJob.Status.WAITING_MACHINE
                || status == CraftingJob.Status.NO_MACHINE
                || status == CraftingJob.Status.NO_PROVIDER
                || status == CraftingJob.Status.NO_SOURCE
                || status == CraftingJob.Status.INVALID_PATTERN
                || status == CraftingJob.Status.PAUSED;
    }

    private static String where(MonitorPayload.Cpu c) {
        // core is appended only when positive, so a core-0 CPU shows just its block coordinates.
        return c.core() > 0 ? c.pos().toShortString() + " #" + c.core() : c.pos().toShortString();
    }

    private void drawDetails(GuiGraphicsExtractor g, MonitorPayload.Cpu c, int x, int y, int mx, int my) {
        // Content width, chosen to fit inside the 123-pixel inset drawn for the card.
        int w = 117;
        g.text(font, font.plainSubstrByWidth(Component.translatable("gui.golem_logix.monitor.cpu", where(c)).getString(), w),
                x, y, 0xFF1B6E6C, false);
        y += 11;
        String cop = "×" + c.coprocessors();
        // coprocessor icon and count sit at the right edge of the row
        int copX = x + w - 18 - font.width(cop);
        // Idle CPUs show only the coprocessor count and an idle message, which wraps in the space
        // left of that count.
        if (c.state() < 0) {
            drawCoprocessors(g, cop, copX, y, mx, my);
            g.textWithWordWrap(font, LABEL_CALC_IDLE, x, y + 19, copX - x - 2, 0xFF38D9D6);
            return;
        }
        // The job's targets, cut off before the coprocessor count on the same row.
        drawTargetsRow(g, c, x, y, copX, cop, mx, my);
        // The sections below stack vertically; each returns the y at which the next one starts.
        y += 19;
        y = drawProgressSection(g, c, x, y, w);
        y = drawCurrentStep(g, c, x, y, w, mx, my);
        drawPendingSteps(g, c, x, y, w, mx, my);
    }

    private void drawTargetsRow(GuiGraphicsExtractor g, MonitorPayload.Cpu c, int x, int y, int copX, String cop,
            int mx, int my) {
        int ix = x;
        for (MonitorPayload.Step t : c.targets()) {
            // Targets that would overlap the coprocessor block are not drawn. No overflow marker
            // is shown for them.
            if (ix + 18 > copX - 2) break;
            stepIcon(g, t, ix, y, mx, my);
            ix += 18;
        }
        drawCoprocessors(g, cop, copX, y, mx, my);
    }

    /** Status line, the aggregate progress bar, and the done/total counters. Returns the next y. */
    private int drawProgressSection(GuiGraphicsExtractor g, MonitorPayload.Cpu c, int x, int y, int w) {
        CraftingJob.Status st = CalculatorScreen.status(c.state());
        // Builds the translation key from the lower-cased status name. Locale.ROOT keeps the key
        // independent of the JVM's default locale.
        g.text(font, Component.translatable("gui.golem_logix.calc.status." + st.name().toLowerCase(java.util.Locale.ROOT)),
                x, y, CalculatorScreen.statusColor(st), false);
        y += 11;
        // The bar is the job's aggregate progress.
        double frac = c.total() <= 0 ? 0 : (double) c.done() / c.total();
        GolemGui.bar(g, x, y, w, 10, frac, 0xFF1B6E6C);
        g.centeredText(font, c.done() + " / " + c.total(), x + w / 2, y + 1, 0xFFE8D8B0);
        return y + 13;
    }

    /** The step being worked on right now, if any. Returns the next y (the row is reserved either way). */
    private int drawCurrentStep(GuiGraphicsExtractor g, MonitorPayload.Cpu c, int x, int y, int w, int mx, int my) {
        // The row's height is reserved even when there is no current step, so the sections below
        // keep their position.
        if (c.current().isEmpty()) return y + 18;
        g.text(font, LABEL_NOW, x, y + 4, 0xFFE8D8B0, false);
        int nx = x + font.width(LABEL_NOW) + 3;
        g.item(c.current(), nx, y);
        recordHover(c.current(), nx, y, mx, my);
        // Width is limited so the name stops about 20 pixels short of the card's right edge.
        g.text(font, font.plainSubstrByWidth(c.current().getHoverName().getString(), x + w - nx - 20),
                nx + 19, y + 4, 0xFF38D9D6, false);
        return y + 18;
    }

    /** Remaining steps (up to three rows), then the waiting steps (one row). */
    private void drawPendingSteps(GuiGraphicsExtractor g, MonitorPayload.Cpu c, int x, int y, int w, int mx, int my) {
        if (!c.steps().isEmpty()) {
            g.text(font, LABEL_STEPS, x, y, 0xFFE8D8B0, false);
            // Resumes drawing at the y returned by the grid, so the waiting section sits directly
            // under however many step rows were drawn.
            y = stepGrid(g, c.steps(), x, y + 10, w, 3, mx, my);
        }
        if (!c.waiting().isEmpty()) {
            g.text(font, LABEL_WAITING_STEPS, x, y, 0xFFE8D8B0, false);
            stepGrid(g, c.waiting(), x, y + 10, w, 1, mx, my);
        }
    }

    /** The coprocessor icon with its count beside it. */
    private void drawCoprocessors(GuiGraphicsExtractor g, String count, int x, int y, int mx, int my) {
        ItemStack icon = ICON_COPROCESSOR.get();
        g.item(icon, x, y);
        g.text(font, count, x + 17, y + 5, 0xFFE8D8B0, false);
        recordHover(icon, x, y, mx, my);
    }

    /** Draws up to maxRows rows of step icons; returns the next y. */
    private int stepGrid(GuiGraphicsExtractor g, java.util.List<MonitorPayload.Step> steps, int x, int y, int w,
            int maxRows, int mx, int my) {
        // With w = 117 this gives 6 icons per row, so three rows show at most 18 steps. Extra
        // steps are dropped silently.
        int perRow = Math.max(1, w / 18);
        int i = 0;
        for (MonitorPayload.Step s : steps) {
            int r = i / perRow;
            if (r >= maxRows) break;
            stepIcon(g, s, x + (i % perRow) * 18, y + r * 18, mx, my);
            i++;
        }
        // Height of the rows actually used. For example, 7 steps at 6 per row take 2 rows,
        // returning y + 36 + 2.
        return y + Math.min(maxRows, (i + perRow - 1) / perRow) * 18 + 2;
    }

    private void stepIcon(GuiGraphicsExtractor g, MonitorPayload.Step s, int x, int y, int mx, int my) {
        GolemGui.slot(g, x - 1, y - 1);
        g.item(s.item(), x, y);
        String count = GolemGui.formatCount(s.left());
        g.pose().pushMatrix();
        // At half scale, coordinates are doubled to stay in place. The count's right edge lands at
        // x+17, the bottom-right corner of the slot.
        g.pose().scale(0.5f, 0.5f);
        g.text(font, count, (x + 17) * 2 - font.width(count), (y + 11) * 2, 0xFFFFFFFF, true);
        g.pose().popMatrix();
        recordHover(s.item(), x, y, mx, my);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        ensureSummaryCache();
        // Drawn in the same coordinates as the title, so imageWidth - 8 right-aligns the summary
        // inside the panel.
        g.text(font, title, titleLabelX, titleLabelY, 0xFFE8D8B0, false);
        // Busy/total summary, right-aligned in the title row.
        g.text(font, cachedSummaryText, imageWidth - 8 - font.width(cachedSummaryText), titleLabelY, 0xFF38D9D6, false);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        // The tooltip uses whatever stack was last recorded while drawing, and is set only when
        // one exists.
        if (!hoverStack.isEmpty()) g.setTooltipForNextFrame(font, hoverStack, mouseX, mouseY);
    }

    /** The hovered item and its area, for recipe viewers; null when nothing is hovered. */
    @Nullable
    public Object[] ingredientAt(double mouseX, double mouseY) {
        // Re-checks the recorded area against the given coordinates, since the caller may ask
        // about a point other than the last drawn mouse position.
        if (hoverArea == null || hoverStack.isEmpty() || !hoverArea.contains((int) mouseX, (int) mouseY)) return null;
        return new Object[]{hoverStack, hoverArea};
    }

    @Override
    public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x(), mouseY = event.y();
        int button = event.button();
        int lx = leftPos + LIST_X, ly = topPos + LIST_Y;
        // Only left clicks inside the list box select. Clicks below the last filled row fall
        // through to the superclass.
        if (button == 0 && mouseX >= lx && mouseX < lx + LIST_W && mouseY >= ly && mouseY < ly + ROWS * ROW_H) {
            // Row from the vertical offset. For example, 50 pixels below the list top gives row 2,
            // plus scroll.
            int idx = scroll + (int) ((mouseY - ly) / ROW_H);
            java.util.List<MonitorPayload.Cpu> list = cpus();
            if (idx >= 0 && idx < list.size()) {
                selected = list.get(idx).pos();
                selectedCore = list.get(idx).core();
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int lx = leftPos + LIST_X, ly = topPos + LIST_Y;
        if (scrollY != 0 && mouseX >= lx && mouseX < lx + LIST_W && mouseY >= ly && mouseY < ly + ROWS * ROW_H) {
            // Each scroll event moves exactly one row whatever its magnitude. Scrolling up
            // (positive) moves toward the top of the list.
            scroll = Math.max(0, Math.min(Math.max(0, cpus().size() - ROWS), scroll - (int) Math.signum(scrollY)));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public java.util.List<Rect2i> extraAreas() {
        return java.util.List.of();
    }
}
