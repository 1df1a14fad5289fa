/*
 * Draws the client panel for a calculator menu from the latest status payload the menu holds, and
 * adds a cancel button that sends menu button 0. The payload is read again on every frame and
 * tick. With no payload it shows a waiting message, and a negative state shows idle. Otherwise it
 * shows the target, the status line, a progress bar and the awaiting count. Whenever a payload
 * exists, a footer shows the coprocessor count, the compressed count and the step total, with a
 * hover tooltip, and up to eight content stacks are drawn in a row.
 */
package com.dradavio.client;

import com.dradavio.blockentity.CryoCalculatorBlockEntity;
import com.dradavio.crafting.CraftingJob;
import com.dradavio.init.ModBlocks;
import com.dradavio.init.ModItems;
import com.dradavio.menu.CalculatorMenu;
import com.dradavio.network.CalculatorStatusPayload;
import com.google.common.base.Suppliers;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class CalculatorScreen extends GolemScreen<CalculatorMenu> {

    /**
     * Each icon stack is created on the first get() and then reused, so the registered block or
     * item is only looked up once drawing needs it.
     */
    private static final Supplier<ItemStack> ICON_COPROCESSOR =
            Suppliers.memoize(() -> new ItemStack(ModBlocks.COOLING_COPROCESSOR.get()));
    private static final Supplier<ItemStack> ICON_COMPRESSED =
            Suppliers.memoize(() -> new ItemStack(ModItems.COMPRESSED_COPROCESSOR.get()));

    private GolemButton cancel;

    public CalculatorScreen(CalculatorMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, CalculatorMenu.IMAGE_WIDTH, CalculatorMenu.IMAGE_HEIGHT);
    }

    /**
     * Cancel is offered only when a payload exists, its state is non-negative (a job is present)
     * and the helping flag is false.
     */
    private boolean canCancel() {
        return menu.clientStatus != null && menu.clientStatus.state() >= 0 && !menu.clientStatus.helping();
    }

    @Override
    protected void init() {
        super.init();
        this.cancel = addRenderableWidget(new GolemButton(this.leftPos + 58, this.topPos + 112, 60, 14,
                Component.translatable("gui.golem_logix.calc.cancel"), b -> menuButton(0)));
        this.cancel.visible = canCancel();
        addRedstoneButton(menu::redstoneMode);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Visibility is rechecked every tick because the payload can change while the screen is
        // open.
        this.cancel.visible = canCancel();
    }

    /**
     * Scales the 16-pixel item to 10 pixels inside a pushed pose, so the scale does not affect the
     * count text drawn after it. Returns the x just past that text, which is x + 12 +
     * width(count), so the caller can chain icons.
     */
    private int smallIcon(GuiGraphicsExtractor g, ItemStack icon, int x, int y, String count, int color) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(0.625F, 0.625F);
        g.item(icon, 0, 0);
        g.pose().popMatrix();
        g.text(this.font, count, x + 12, y + 1, color, false);
        return x + 12 + this.font.width(count);
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        super.extractTooltip(g, mouseX, mouseY);
        // The hover area is the 160×13 footer row starting at (8, 98), which matches where the
        // icon counts are drawn.
        if (menu.clientStatus != null && mouseX >= leftPos + 8 && mouseX < leftPos + 168
                && mouseY >= topPos + 98 && mouseY < topPos + 111) {
            g.setTooltipForNextFrame(this.font, Component.translatable("gui.golem_logix.calc.power",
                    menu.clientStatus.coprocessors(), menu.clientStatus.workers()), mouseX, mouseY);
        }
    }

    public static int statusColor(CraftingJob.Status st) {
        return switch (st) {
            case RUNNING, DONE, DELIVERING -> 0xFF6FD68A;
            case WAITING_MACHINE -> 0xFF38D9D6;
            case PAUSED -> 0xFFB87333;
            default -> 0xFFE05A4F;
        };
    }

    /**
     * Clamps out-of-range ordinals to the first or last constant, so -5 gives the first status and
     * 99 gives the last; callers here only pass non-negative states.
     */
    public static CraftingJob.Status status(int ordinal) {
        CraftingJob.Status[] all = CraftingJob.Status.values();
        return all[Math.max(0, Math.min(ordinal, all.length - 1))];
    }

    @Override
    protected void renderExtraBg(GuiGraphicsExtractor g, float partialTick, int mouseX, int mouseY) {
        CalculatorStatusPayload s = menu.clientStatus;
        GolemGui.inset(g, leftPos + 8, topPos + 18, 160, 78);

        if (s == null) {
            g.textWithWordWrap(font, Component.translatable("gui.golem_logix.calc.waiting"),
                    leftPos + 14, topPos + 24, 148, 0xFFE8D8B0);
            return;
        }

        int x = leftPos + 14;
        int y = topPos + 24;
        if (s.state() < 0) {
            g.textWithWordWrap(font, Component.translatable("gui.golem_logix.calc.idle"),
                    x, y, 148, 0xFF38D9D6);
        } else {
            ItemStack target = s.target();
            if (!target.isEmpty()) {
                g.item(target, x, y - 3);
                String name = font.plainSubstrByWidth(s.amount() + "x " + target.getHoverName().getString(), 128);
                g.text(font, name, x + 20, y + 1, 0xFFE8D8B0, false);
            }
            CraftingJob.Status st = status(s.state());
            if (s.helping()) {
                g.text(this.font, this.font.plainSubstrByWidth(
                                Component.translatable("gui.golem_logix.calc.helping").getString(), 148),
                        x, y + 16, 0xFF38D9D6, false);
            } else {
                g.text(this.font, Component.translatable("gui.golem_logix.calc.status."
                        + st.name().toLowerCase(Locale.ROOT)), x, y + 16, statusColor(st), false);
            }
            // A total of zero or less gives an empty bar instead of dividing by zero; done 3 of
            // total 12 gives 0.25.
            double frac = s.total() <= 0 ? 0 : (double) s.done() / s.total();
            GolemGui.bar(g, x, y + 28, 148, 10, frac, 0xFF1B6E6C);
            g.centeredText(this.font, s.done() + " / " + s.total(), x + 74, y + 29, 0xFFE8D8B0);
            if (s.awaiting() > 0) {
                g.text(this.font, this.font.plainSubstrByWidth(Component.translatable(
                                "gui.golem_logix.calc.awaiting", s.awaiting()).getString(), 148),
                        x, y + 41, 0xFFE8D8B0, false);
            }
        }

        // Compressed coprocessor count derived from the reported step total
        int compressed = Math.max(0, (s.workers() - CryoCalculatorBlockEntity.BASE_WORKERS
                - CryoCalculatorBlockEntity.WORKERS_PER_COPROCESSOR * s.coprocessors())
                / CryoCalculatorBlockEntity.WORKERS_PER_COMPRESSED);
        // An offline calculator turns the whole footer red.
        int color = s.online() ? 0xFFE8D8B0 : 0xFFE05A4F;
        int px = leftPos + 10;
        int py = topPos + 100;
        // px now ends after the coprocessor count, so the compressed icon starts 6 pixels beyond
        // it.
        px = smallIcon(g, ICON_COPROCESSOR.get(), px, py, "" + s.coprocessors(), color);
        // The compressed count is whatever the step total leaves after the base and
        // per-coprocessor steps, divided by the per-compressed steps. Integer division drops any
        // remainder, and the result is floored at zero.
        smallIcon(g, ICON_COMPRESSED.get(), px + 6, py, "" + compressed, color);
        Component steps = Component.translatable("gui.golem_logix.calc.steps", s.workers());
        // The step text is right-aligned so it ends at leftPos + 166 whatever its translated
        // width.
        g.text(this.font, steps, leftPos + 166 - this.font.width(steps), py + 1, color, false);

        int cx = leftPos + 13;
        int cy = topPos + 76;
        int i = 0;
        for (ItemStack c : s.contents()) {
            // Only the first eight stacks fit, spaced 19 pixels apart; the rest are silently
            // skipped.
            if (i >= 8) break;
            // If drawGhost reports it drew a fluid, the normal item and its decorations are
            // skipped.
            if (!FluidIcons.drawGhost(g, font, c, cx + i * 19, cy, true)) {
                g.item(c, cx + i * 19, cy);
                g.itemDecorations(font, c, cx + i * 19, cy);
            }
            i++;
        }
    }
}
