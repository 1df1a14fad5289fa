package com.dradavio.client;

import com.dradavio.items.FluidGhostItem;
import com.dradavio.menu.TerminalMenu;
import com.dradavio.network.CraftPlanPayload;
import com.dradavio.network.CraftRequestPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * Craft-request child screen: key stack, an amount field with delta buttons, a scrollable
 * two-column plan grid, and Start/Cancel.  The plan arrives asynchronously in {@link TerminalMenu#clientPlan};
 * the view polls it each tick and enables Start once the plan reports an OK status.
 * Amount edits debounce a preview request so the grid stays fresh as values change.
 */
public class CraftRequestScreen extends Screen {

    private static final int W = 232, H = 212;

    // Plan grid: 2 columns of 24-px cells, 4 visible rows, mouse-wheel scrolled.
    // Sized to fill the dialog width (8px margins each side) and end above the button row
    // with a few px of breathing room.
    private static final int GRID_X = 8, GRID_Y = 84;
    private static final int CELL_W = 104, CELL_H = 24; // 104 each (accommodates 2-line cells)
    private static final int COLS = 2, ROWS = 2 + 2;
    private static final int RED = 0xFFE05A4F, STORED = 0xFFB8C8A8;
    // Item-craft amount steps shown as preset buttons.
    private static final int[] ITEM_DELTAS = {-100, -10, -1, 1, 10, 100};

    private static final Component LABEL_CALCULATING = Component.translatable("gui.golem_logix.plan.calculating");
    private static final Component LABEL_START = Component.translatable("gui.golem_logix.craft_start");
    private static final Component LABEL_START_HINT = Component.translatable("gui.golem_logix.plan.start_hint");
    private static final Component LABEL_START_BLOCKED = Component.translatable("gui.golem_logix.plan.start_blocked");
    private static final Component LABEL_CANCEL = Component.translatable("gui.golem_logix.cancel");

    private static int nextRequest = 1;

    private final TerminalScreen parent;
    private final TerminalMenu menu;
    private final ItemStack key;
    private final boolean fluid;

    private EditBox amount;
    private GolemButton startButton;
    private int left, top;
    private int scroll = 0;
    private String keyNameTruncated = "";
    private int lastRequest = -1, startRequest = -1;   // request ids currently in flight
    private int previewIn = -1;                      // ticks until a debounced preview request fires
    private int lastAmount = -1;                     // the amount the displayed plan was computed for

    public CraftRequestScreen(TerminalScreen parent, TerminalMenu menu, ItemStack key) {
        super(Component.translatable("gui.golem_logix.craft_request"));
        this.parent = parent;
        this.menu = menu;
        // One unit is enough to name the key. Copying also keeps the caller's stack count from
        // changing what is sent.
        this.key = key.copyWithCount(1);
        this.fluid = FluidGhostItem.is(this.key);
    }

    @Override
    protected void init() {
        left = (width - W) / 2;
        top = (height - H) / 2;
        keyNameTruncated = font.plainSubstrByWidth(key.getHoverName().getString(), 128);
        // Keep the typed amount across a resize; default to 1 (1000 mB for fluids).
        String old = amount != null ? amount.getValue() : (fluid ? "1000" : "1");
        amount = SlotAmountHelper.createAmountBox(font, left + 33, top + 34, 56, 7, "\\d{1,7}", old);
        // Every keystroke restarts a 6-tick countdown, so typing "250" sends one preview instead
        // of three.
        amount.setResponder(s -> previewIn = 6);
        addRenderableWidget(amount);
        setInitialFocus(amount);

        // The delta buttons sit under the size row (top+52), clear of the plan grid (top+84).
        int[] deltas = fluid ? SlotAmountHelper.FLUID_DELTAS : ITEM_DELTAS;
        for (int i = 0; i < deltas.length; i++) {
            final int d = deltas[i];
            // Only fluid deltas of 1000 or more get a compact label. Smaller ones show as signed
            // numbers, for example "+100".
            String label = (fluid && Math.abs(d) >= 1000) ? SlotAmountHelper.deltaLabel(d) : ((d > 0 ? "+" : "") + d);
            addRenderableWidget(new GolemButton(left + 8 + i * 36, top + 52, 34, 14, Component.literal(label),
                    b -> change(d)));
        }
        startButton = addRenderableWidget(new GolemButton(left + 8, top + 188, 104, 18,
                () -> LABEL_START, () -> canStart() ? LABEL_START_HINT : LABEL_START_BLOCKED,
                this::canStart, b -> start()));
        addRenderableWidget(new GolemButton(left + 120, top + 188, 104, 18, LABEL_CANCEL, b -> onClose()));
        // init also runs on resize. lastRequest is kept across it, so a plan already requested is
        // not asked for again.
        if (lastRequest < 0) requestPreview();
    }

    /** Set the amount field to {@code n} -- a dev hook. */
    public void setAmountForDev(int n) {
        amount.setValue(Integer.toString(n));
    }

    private int value() {
        // An empty field, or one that fails to parse, counts as 1, so requests never carry a zero
        // or negative amount.
        try { return Math.max(1, Integer.parseInt(amount.getValue())); } catch (NumberFormatException e) { return 1; }
    }

    private void change(int delta) {
        // Clamped to 1..9,999,999, matching the 7-digit filter on the box. For example, 5 with -10
        // gives 1.
        amount.setValue(Integer.toString(Math.max(1, Math.min(9_999_999, value() + delta))));
    }

    private void requestPreview() {
        // Ids come from a static counter shared by every instance of this screen. A reply meant
        // for an earlier screen therefore cannot match this one's ids.
        lastRequest = nextRequest++;
        lastAmount = value();
        // A new preview can have a different entry count, so the view goes back to the top.
        scroll = 0;
        ClientPacketDistributor.sendToServer(new CraftRequestPayload(menu.containerId, key, value(), true, lastRequest));
    }

    private CraftPlanPayload plan() {
        CraftPlanPayload p = menu.clientPlan;
        if (p == null) return null;
        // A plan counts only if it answers the latest preview or the pending start. Replies to
        // older requests can still arrive after the amount changed, and showing them would pair a
        // stale grid with the current amount.
        return (p.request() == lastRequest || (startRequest >= 0 && p.request() == startRequest)) ? p : null;
    }

    private boolean canStart() {
        CraftPlanPayload p = plan();
        // Start needs four things at once: no start already pending, no queued preview, a plan
        // computed for exactly the value in the field, and an OK status. Without the lastAmount
        // check, the user could type a new amount and start before the preview for it comes back.
        return p != null && startRequest < 0 && previewIn < 0 && lastAmount == value()
                && p.status() == CraftPlanPayload.Status.OK;
    }

    private void start() {
        if (!canStart()) return;
        startRequest = nextRequest++;
        // lastRequest moves to the start id so that plan() drops the older preview reply. The grid
        // then waits for the server's answer to this start.
        lastRequest = startRequest;
        ClientPacketDistributor.sendToServer(new CraftRequestPayload(menu.containerId, key, value(), false, startRequest));
    }

    @Override
    public void tick() {
        super.tick();
        // Only a preview fired by an amount edit clears startRequest, so editing the amount after
        // Start stops waiting on the start reply and tracks the new preview instead. The -1 reset
        // keeps this from firing again until the responder re-arms the countdown.
        if (previewIn > 0 && --previewIn == 0) { previewIn = -1; startRequest = -1; requestPreview(); }
        CraftPlanPayload p = plan();
        // A start reply either closes the screen (STARTED) or hands control back to normal
        // previews. In that case canStart is judged again against the returned plan.
        if (p != null && startRequest >= 0 && p.request() == startRequest) {
            if (p.status() == CraftPlanPayload.Status.STARTED) { onClose(); return; }
            startRequest = -1;
        }
    }

    @Override
    public void onClose() {
        if (minecraft != null) minecraft.setScreen(parent);
    }

    private static int maxScroll(CraftPlanPayload p) {
        // Row count is the ceiling of entries / COLS. For example, 9 entries give 5 rows, and with
        // 4 visible rows the grid scrolls by at most 1.
        int rows = (p.entries().size() + COLS - 1) / COLS;
        return Math.max(0, rows - ROWS);
    }

    // Per-plan caches: the cell lines (independent of scroll) and the header text are
    // recomputed only when a different plan object arrives. Keyed by identity.
    private CraftPlanPayload cachedPlan;
    private List<List<Component>> cachedCellLines = List.of();
    private String cachedHeaderText = "";

    private void ensurePlanCache(CraftPlanPayload p) {
        // Compared by reference: each arriving payload is a new object, so the cached lines are
        // rebuilt once per plan and not once per frame.
        if (p == cachedPlan) return;
        cachedPlan = p;
        Component head = p.status() == CraftPlanPayload.Status.OK
                ? Component.translatable("gui.golem_logix.plan.summary", p.steps(), GolemGui.formatCount(p.executions()))
                : Component.translatable(p.status().key());
        cachedHeaderText = font.plainSubstrByWidth(head.getString(), W - 16);
        List<CraftPlanPayload.Entry> entries = p.entries();
        var built = new java.util.ArrayList<List<Component>>(entries.size());
        for (CraftPlanPayload.Entry e : entries) built.add(cellLines(e));
        cachedCellLines = built;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        GolemGui.panel(g, left, top, W, H);
        // Key stack slot + amount input bezel.
        GolemGui.slot(g, left + 8, top + 28);
        GolemGui.inset(g, left + 8 + 22, top + 30, 62, 16);
        // Plan grid area + scrollbar track, sized + positioned to match the grid layout.
        GolemGui.inset(g, left + GRID_X - 2, top + GRID_Y - 2, COLS * CELL_W + 4, ROWS * CELL_H + 4);
        // The scrollbar sits 4px right of the grid, plus 1px inside its own bezel. That is x = 8 +
        // 208 + 5 = 221 from the dialog's left edge.
        int sx = left + GRID_X + COLS * CELL_W + 4 + 1;
        GolemGui.inset(g, sx - 1, top + GRID_Y - 1, 8, ROWS * CELL_H + 2);
        CraftPlanPayload p = plan();
        if (p != null) {
            int max = maxScroll(p);
            int h = ROWS * CELL_H;
            if (max > 0) {
                // The handle is proportional to visible rows over total rows, with a 12px floor.
                // With 4 visible rows and max 4, that is 96 * 4 / 8 = 48px.
                int handle = Math.max(12, h * ROWS / (ROWS + max));
                int hy = top + GRID_Y + (h - handle) * Math.min(scroll, max) / max;
                g.fill(sx, hy, sx + 6, hy + handle, 0xFFB8862B);
            } else {
                // When nothing scrolls, the whole track is filled in a darker tone.
                g.fill(sx, top + GRID_Y, sx + 6, top + GRID_Y + h, 0xFF6E4E17);
            }
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Re-evaluate whether Start is enabled every frame.
        startButton.active = canStart();
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        g.text(font, title, left + 8, top + 7, 0xFFE8D8B0, false);
        if (!FluidIcons.drawGhost(g, font, key, left + 9, top + 29, false)) g.item(key, left + 9, top + 29);
        g.text(font, keyNameTruncated, left + 98, top + 34, 0xFF38D9D6, false);
        if (fluid) g.text(font, "mB", left + 76, top + 34, 0xFF8A7A60, false);

        CraftPlanPayload p = plan();
        int hy = top + GRID_Y - 12;
        if (p == null) {
            g.text(font, LABEL_CALCULATING, left + 8, hy, 0xFF8A7A60, false);
            return;
        }
        ensurePlanCache(p);
        int headerColor = (p.status() == CraftPlanPayload.Status.OK || p.status() == CraftPlanPayload.Status.STARTED)
                ? 0xFF38D9D6 : RED;
        g.text(font, cachedHeaderText, left + 8, hy, headerColor, false);

        List<CraftPlanPayload.Entry> entries = p.entries();
        if (entries.isEmpty()) return;
        // The scroll is clamped again in case a shorter plan arrived while the view was scrolled
        // down.
        scroll = Math.max(0, Math.min(scroll, maxScroll(p)));
        CraftPlanPayload.Entry hovered = drawPlanGrid(g, entries, mouseX, mouseY);
        if (hovered != null) drawEntryTooltip(g, hovered, mouseX, mouseY);
    }

    /** Cells are drawn manually (not via {@code g.slot}) so the icon sits top-left, leaving room for up to
        two text lines beside it. Cells with missing materials get a translucent red background. */
    private CraftPlanPayload.Entry drawPlanGrid(GuiGraphicsExtractor g, List<CraftPlanPayload.Entry> entries,
                                                int mouseX, int mouseY) {
        Language lang = Language.getInstance();
        CraftPlanPayload.Entry hovered = null;
        for (int r = 0; r < ROWS; r++) {
            for (int col = 0; col < COLS; col++) {
                int idx = (scroll + r) * COLS + col;
                // Entries are laid out row-major. The first index past the end ends both loops,
                // and a cursor over an empty cell hovers nothing.
                if (idx >= entries.size()) return hovered;
                var e = entries.get(idx);
                int x = left + GRID_X + col * CELL_W, y = top + GRID_Y + r * CELL_H;
                if (e.missing() > 0) g.fill(x, y, x + CELL_W - 1, y + CELL_H - 1, 0x40E05A4F);
                if (!FluidIcons.drawGhost(g, font, e.stack(), x + 3, y + 4, false)) g.item(e.stack(), x + 3, y + 4);
                List<Component> lines = cachedCellLines.get(idx);
                // Only two lines fit in a 24px cell. A third status line shows only in the
                // tooltip.
                for (int k = 0; k < Math.min(2, lines.size()); k++) {
                    Component line = lines.get(k);
                    int color = line.getStyle().getColor() != null
                            ? line.getStyle().getColor().getValue() | 0xFF000000 : 0xFFE8D8B0;
                    // 24px is reserved for the icon column on the left of the cell.
                    g.text(font, lang.getVisualOrder(font.substrByWidth(line, CELL_W - 24)), x + 22, y + 3 + k * 10, color, false);
                }
                if (mouseX >= x && mouseX < x + CELL_W && mouseY >= y && mouseY < y + CELL_H) hovered = e;
            }
        }
        return hovered;
    }

    private void drawEntryTooltip(GuiGraphicsExtractor g, CraftPlanPayload.Entry hovered, int mouseX, int mouseY) {
        java.util.List<Component> tip = new java.util.ArrayList<>(4);
        tip.add(hovered.stack().getHoverName());
        if (hovered.stored() > 0)
            tip.add(Component.translatable("gui.golem_logix.plan.tip.stored", hovered.stored())
                    .withStyle(ChatFormatting.GRAY));
        if (hovered.craft() > 0)
            tip.add(Component.translatable("gui.golem_logix.plan.tip.craft", hovered.craft())
                    .withStyle(ChatFormatting.AQUA));
        if (hovered.missing() > 0) tip.add(Component.translatable("gui.golem_logix.plan.tip.missing", hovered.missing())
                .withStyle(ChatFormatting.RED));
        g.setComponentTooltipForNextFrame(font, tip, mouseX, mouseY);
    }

    // Cell status lines, each coloured: missing, to be crafted, already stored.
    // Returns a fresh list per call; the render path caches via the per-plan List<List<Component>> instead.
    private static List<Component> cellLines(CraftPlanPayload.Entry e) {
        var out = new java.util.ArrayList<Component>(3);
        if (e.missing() > 0) out.add(Component.translatable("gui.golem_logix.plan.missing",
                amount(e, e.missing())).withColor(RED));
        if (e.craft() > 0) out.add(Component.translatable("gui.golem_logix.plan.craft",
                amount(e, e.craft())).withColor(0xFF38D9D6));
        if (e.stored() > 0)
            out.add(Component.translatable("gui.golem_logix.plan.stored",
                    amount(e, e.stored())).withColor(STORED));
        return out;
    }

    /** A row's count, with the {@code mB} unit appended for fluid rows after compact-formatting. */
    private static String amount(CraftPlanPayload.Entry e, long n) {
        return FluidGhostItem.is(e.stack()) ? GolemGui.formatCount(n) + " mB" : GolemGui.formatCount(n);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        CraftPlanPayload p = plan();
        // The hit area extends 12px past the cells so wheel input over the scrollbar also scrolls.
        if (p != null && sy != 0 && mx >= left + GRID_X && mx < left + GRID_X + COLS * CELL_W + 12
                && my >= top + GRID_Y && my < top + GRID_Y + ROWS * CELL_H) {
            // Each wheel event moves one row, whatever its magnitude.
            scroll = Math.max(0, Math.min(maxScroll(p), scroll - (int) Math.signum(sy)));
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Enter starts the craft once the plan is valid.
        if (SlotAmountHelper.isEnterKey(event.key())) {
            // start() ignores the key when canStart is false. Enter is still consumed so the edit
            // box does not act on it.
            start();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

}
