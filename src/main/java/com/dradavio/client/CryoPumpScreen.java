/*
 * Draws the cryo pump screen from values read off the menu, on top of the shared golem screen
 * base. The background pass paints the tank fill, the pipes, the framed panels and the catalyst
 * charge bar. The overlay pass fades a snowball into the empty input slot, and the label pass
 * writes the status, rate and charge text. The tooltip pass picks a water or catalyst tooltip from
 * the mouse position. Every position is an offset from leftPos and topPos, and the same layout
 * constants drive both drawing and hit tests, so moving a panel moves its tooltip area too.
 */
package com.dradavio.client;

import com.dradavio.blockentity.CryoPumpBlockEntity;
import com.dradavio.menu.CryoPumpMenu;
import com.google.common.base.Suppliers;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Cryo pump screen: water tank with tick scale, status line, rate display and catalyst charge bar. */
public class CryoPumpScreen extends GolemScreen<CryoPumpMenu>
{
    private static final int WATER_COLOR = 0xFF2A62B4;
    private static final int WATER_LIGHT = 0xFF62A0E6;
    private static final int FROST_COLOR = 0xFF34A8C8;
    private static final int FROST_LIGHT = 0xFF9CF2FF;

    /**
     * Tank interior rectangle. Its inset frame is drawn 2 px outside each edge, and the water
     * tooltip uses that same outer box.
     */
    private static final int BIN_X = 12;
    private static final int BIN_Y = 19;
    private static final int BIN_W = 14;
    private static final int BIN_H = 48;

    private static final int STATUS_X = 34;
    private static final int STATUS_Y = 17;
    private static final int STATUS_W = 134;
    private static final int STATUS_H = 13;

    private static final int STAT_X = 102;
    private static final int STAT_Y = 33;
    private static final int STAT_W = 66;
    private static final int STAT_H = 18;

    private static final int FROST_X = 34;
    private static final int FROST_Y = 55;
    private static final int FROST_W = 134;
    private static final int FROST_H = 14;

    /**
     * The stack is built once on the first get and reused on every later frame.
     */
    private static final Supplier<ItemStack> HINT_SNOWBALL = Suppliers.memoize(() -> new ItemStack(Items.SNOWBALL));

    public CryoPumpScreen(CryoPumpMenu menu, Inventory inv, Component title)
    {
        super(menu, inv, title, CryoPumpMenu.IMAGE_WIDTH, CryoPumpMenu.IMAGE_HEIGHT);
    }

    @Override
    protected void renderExtraBg(GuiGraphicsExtractor g, float partialTick, int mouseX, int mouseY)
    {
        int bx = leftPos + BIN_X;
        int by = topPos + BIN_Y;
        GolemGui.inset(g, bx - 2, by - 2, BIN_W + 4, BIN_H + 4);
        // Height of the fill in pixels, capped at full. For example, 500 of 1000 water gives
        // round(48 × 0.5) = 24 px. With zero capacity, any positive water divides to infinity and
        // fills the tank, while zero water gives NaN, which rounds to 0.
        int waterFilled = (int) Math.round(BIN_H * Math.min(1.0, menu.water() / (double) menu.waterCapacity()));
        if (waterFilled > 0)
        {
            // The body grows up from the tank floor. The next fill adds a one-pixel surface
            // highlight, and the one after adds a translucent 2 px streak down the water.
            g.fill(bx, by + BIN_H - waterFilled, bx + BIN_W, by + BIN_H, WATER_COLOR);
            g.fill(bx, by + BIN_H - waterFilled, bx + BIN_W, by + BIN_H - waterFilled + 1, WATER_LIGHT);
            g.fill(bx + 2, by + BIN_H - waterFilled + 1, bx + 4, by + BIN_H, 0x30FFFFFF);
        }
        // Three gauge ticks on the right edge at quarter heights, 12, 24 and 36 px below the top
        // when BIN_H is 48.
        for (int k = 1; k < 4; k++)
        {
            g.fill(bx + BIN_W - 4, by + BIN_H * k / 4, bx + BIN_W, by + BIN_H * k / 4 + 1, 0xFFB8862B);
        }

        GolemGui.inset(g, leftPos + STATUS_X, topPos + STATUS_Y, STATUS_W, STATUS_H);

        // Pipes from the tank to the input slot and from the slot to the rate display
        int pipeY = topPos + CryoPumpMenu.CATALYST_Y + 7;
        // hasWater lights the core of the tank-to-slot pipe, and working lights the core of the
        // slot-to-rate pipe. Otherwise both cores stay brass.
        boolean hasWater = menu.water() > 0;
        boolean working = menu.isWorking();
        g.fill(leftPos + BIN_X + BIN_W + 2, pipeY, leftPos + CryoPumpMenu.CATALYST_X - 2, pipeY + 3, 0xFF6E4E17);
        g.fill(leftPos + BIN_X + BIN_W + 2, pipeY + 1, leftPos + CryoPumpMenu.CATALYST_X - 2, pipeY + 2,
            hasWater ? WATER_LIGHT : 0xFFB8862B);
        // A fixed 6×7 joint drawn over the inlet pipe just left of the slot, with a lighter 4×5
        // face inside.
        g.fill(leftPos + 50, pipeY - 2, leftPos + 56, pipeY + 5, 0xFF6E4E17);
        g.fill(leftPos + 51, pipeY - 1, leftPos + 55, pipeY + 4, 0xFFB8862B);
        // Starts one pixel past the 16 px slot so the pipe doesn't overlap the item.
        g.fill(leftPos + CryoPumpMenu.CATALYST_X + 16 + 1, pipeY, leftPos + STAT_X, pipeY + 3, 0xFF6E4E17);
        g.fill(leftPos + CryoPumpMenu.CATALYST_X + 16 + 1, pipeY + 1, leftPos + STAT_X, pipeY + 2,
            working ? 0xFF38D9D6 : 0xFFB8862B);

        GolemGui.inset(g, leftPos + STAT_X, topPos + STAT_Y, STAT_W, STAT_H);

        int fx = leftPos + FROST_X;
        int fy = topPos + FROST_Y;
        GolemGui.inset(g, fx, fy, FROST_W, FROST_H);
        int innerW = FROST_W - 2;
        int chargeMax = menu.catalystMax();
        // A zero or negative maximum gives an empty bar instead of dividing by zero. For example,
        // 30 of 120 charge gives 0.25, then round(132 × 0.25) = 33 px inside the 1 px border.
        double frac = chargeMax > 0 ? Math.clamp(menu.catalystCharge() / (double) chargeMax, 0.0, 1.0) : 0.0;
        int fillW = (int) Math.round(innerW * frac);
        if (fillW > 0)
        {
            g.fill(fx + 1, fy + 1, fx + 1 + fillW, fy + FROST_H - 1, FROST_COLOR);
            g.fill(fx + 1, fy + 1, fx + 1 + fillW, fy + 3, FROST_LIGHT);
        }
        for (int k = 1; k < 4; k++)
        {
            // Quarter markers at offsets 1 + 33, 1 + 66 and 1 + 99 from fx for the 132 px
            // interior.
            int mk = fx + 1 + innerW * k / 4;
            g.fill(mk, fy + FROST_H - 4, mk + 1, fy + FROST_H - 1, 0xFF6E4E17);
        }
    }

    @Override
    protected void renderOverlay(GuiGraphicsExtractor g, float partialTick, int mouseX, int mouseY)
    {
        // Faded snowball hint in the empty input slot
        if (!menu.slots.isEmpty() && !menu.slots.get(0).hasItem())
        {
            // Slot 0 is drawn over at the catalyst slot coordinates, so that slot must sit at
            // CATALYST_X/Y.
            int sx = leftPos + CryoPumpMenu.CATALYST_X;
            int sy = topPos + CryoPumpMenu.CATALYST_Y;
            g.item(HINT_SNOWBALL.get(), sx, sy);
            // A translucent dark square over the item fades it, so the hint reads as a
            // placeholder.
            g.fill(sx, sy, sx + 16, sy + 16, 0xA8241A12);
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY)
    {
        super.extractLabels(g, mouseX, mouseY);
        int status = menu.status();
        // Working status is green, no jar and redstone are amber, and every other status code is
        // red.
        int statusColor = switch (status)
        {
            case CryoPumpBlockEntity.STATUS_WORKING -> 0xFF6FD68A;
            case CryoPumpBlockEntity.STATUS_NO_JAR, CryoPumpBlockEntity.STATUS_REDSTONE -> 0xFFB87333;
            default -> 0xFFE05A4F;
        };
        // The key is built from the raw status number, so each status value needs its own
        // translation entry.
        Component statusText = Component.translatable("gui.golem_logix.cryo_pump.status." + status);
        fitted(g, statusText, STATUS_X + 4, STATUS_Y + 3, STATUS_W - 8, statusColor, false);

        // When idle, the rate shows 0 whatever ratePerSecond reports.
        int rate = menu.isWorking() ? menu.ratePerSecond() : 0;
        Component rateText = Component.translatable("gui.golem_logix.cryo_pump.source", rate);
        int rateColor = menu.isWorking() ? 0xFF38D9D6 : 0xFF7A8888;
        int rw = font.width(rateText);
        // The text is centered when it fits within a 3 px margin on each side, and otherwise
        // left-aligned and shrunk. For example, a 40 px wide text starts at 102 + 13 = 115.
        if (rw <= STAT_W - 6)
        {
            g.text(font, rateText, STAT_X + (STAT_W - rw) / 2, STAT_Y + 5, rateColor, false);
        }
        else
        {
            fitted(g, rateText, STAT_X + 3, STAT_Y + 5, STAT_W - 6, rateColor, false);
        }

        Component chargeText = Component.translatable("gui.golem_logix.cryo_pump.catalyst",
            menu.catalystCharge(), menu.catalystMax());
        int cw = font.width(chargeText);
        // A near-white color when there is charge, and a parchment tone when there is none.
        int chargeColor = menu.catalystCharge() > 0 ? 0xFFF4FCFF : 0xFFE8D8B0;
        if (cw <= FROST_W - 8)
        {
            g.text(font, chargeText, FROST_X + (FROST_W - cw) / 2, FROST_Y + 3, chargeColor, true);
        }
        else
        {
            fitted(g, chargeText, FROST_X + 4, FROST_Y + 3, FROST_W - 8, chargeColor, true);
        }
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor g, int mouseX, int mouseY)
    {
        super.extractTooltip(g, mouseX, mouseY);
        // This box includes the 2 px frame. Returning here keeps the catalyst tooltip from also
        // being set for the same frame.
        if (mouseX >= leftPos + BIN_X - 2 && mouseX < leftPos + BIN_X + BIN_W + 2
            && mouseY >= topPos + BIN_Y - 2 && mouseY < topPos + BIN_Y + BIN_H + 2)
        {
            g.setTooltipForNextFrame(font,
                Component.translatable("gui.golem_logix.cryo_pump.water_tip",
                    menu.water(), menu.waterCapacity()), mouseX, mouseY);
            return;
        }
        boolean overFrostBar = mouseX >= leftPos + FROST_X && mouseX < leftPos + FROST_X + FROST_W
            && mouseY >= topPos + FROST_Y && mouseY < topPos + FROST_Y + FROST_H;
        // The empty-slot hint only shows while the cursor carries nothing, so it doesn't compete
        // with placing an item.
        boolean overEmptySlot = hoveredSlot != null && hoveredSlot.index == 0
            && !hoveredSlot.hasItem() && menu.getCarried().isEmpty();
        if (overFrostBar || overEmptySlot)
        {
            g.setComponentTooltipForNextFrame(font, List.of(
                Component.translatable("gui.golem_logix.cryo_pump.catalyst_tip",
                    menu.catalystCharge(), menu.catalystMax()).withStyle(ChatFormatting.AQUA),
                Component.translatable("gui.golem_logix.cryo_pump.catalyst_values").withStyle(ChatFormatting.GRAY)
            ), mouseX, mouseY);
        }
    }

    /** Draw text at (x, y), shrink-fitting to width if needed. */
    private void fitted(GuiGraphicsExtractor g, Component text, int x, int y, int maxWidth, int color, boolean shadow)
    {
        int w = font.width(text);
        if (w <= maxWidth)
        {
            g.text(font, text, x, y, color, shadow);
            return;
        }
        // Scale factor that fits the width. For example, 168 px text in a 126 px box gives s =
        // 0.75. The y shift of (1 − s) × 4 = 1 px keeps the smaller text roughly centered on the 8
        // px line. Popping the matrix afterward restores the pose for later drawing.
        float s = (float) maxWidth / w;
        g.pose().pushMatrix();
        g.pose().translate(x, y + (1f - s) * 4f);
        g.pose().scale(s, s);
        g.text(font, text, 0, 0, color, shadow);
        g.pose().popMatrix();
    }
}
