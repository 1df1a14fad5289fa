/*
 * Draws the cryo mixer's screen entirely from values read off the menu on every frame: two flasks,
 * a framed panel with a small progress bar, and four text rows. The init method adds a mode
 * button, an auto-output side button and a redstone button. The mode and auto-output buttons act
 * only by sending menu button ids. renderExtraBg paints the flasks and the bar, extractLabels
 * writes the rows and shrinks them through fitted, and extractTooltip shows a tank's amount while
 * the pointer is over its flask.
 */
package com.dradavio.client;

import com.dradavio.blockentity.CryoMixerBlockEntity;
import com.dradavio.init.ModItems;
import com.dradavio.menu.CryoMixerMenu;
import com.dradavio.upgrade.UpgradeSpec;
import com.google.common.base.Suppliers;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Cryo Mixer screen: water and cryo flasks on the left, a mode button, the auto-output and
 * redstone side buttons, a progress bar and the status labels.
 */
public class CryoMixerScreen extends GolemScreen<CryoMixerMenu> {

    private static final int WATER = 0xFF2A62B4, WATER_LIGHT = 0xFF62A0E6;
    private static final int CRYO = 0xFF38C8D6, CRYO_LIGHT = 0xFFB8F4FA;

    private static final int TANK_Y = 18, TANK_H = 58;

    /**
     * Suppliers.memoize builds each stack on its first get and then reuses that same instance, so
     * item lookup waits until the screen first renders.
     */
    private static final Supplier<ItemStack> COPROCESSOR =
        Suppliers.memoize(() -> new ItemStack(ModItems.COMPRESSED_COPROCESSOR.get()));
    private static final Supplier<ItemStack> ICON_HOPPER = Suppliers.memoize(() -> new ItemStack(Items.HOPPER));
    private static final Supplier<ItemStack> ICON_CHEST = Suppliers.memoize(() -> new ItemStack(Items.CHEST));

    public CryoMixerScreen(CryoMixerMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, CryoMixerMenu.IMAGE_WIDTH, CryoMixerMenu.IMAGE_HEIGHT);
    }

    @Override
    protected void init() {
        super.init();
        // The label is re-resolved from the current mode's lower-case name whenever it is drawn,
        // so it follows mode changes without rebuilding the widget.
        addRenderableWidget(new GolemButton(leftPos + 52, topPos + 63, 84, 14,
            () -> Component.translatable("gui.golem_logix.mixer.mode."
                + menu.mode().name().toLowerCase(Locale.ROOT)),
            () -> Component.translatable("gui.golem_logix.mixer.mode_tip"), () -> false, b -> menuButton(CryoMixerMenu.BUTTON_MODE)));
        // The icon and the on/off line both re-read autoOutput, switching between hopper and
        // chest; the three tooltip lines are joined with newlines.
        addSideButton(
            () -> menu.autoOutput() ? ICON_HOPPER.get() : ICON_CHEST.get(),
            () -> Component.translatable("gui.golem_logix.auto_output.title").append("\n")
                .append(Component.translatable(menu.autoOutput()
                    ? "gui.golem_logix.auto_output.on" : "gui.golem_logix.auto_output.off")
                    .withStyle(ChatFormatting.AQUA)).append("\n")
                .append(Component.translatable("gui.golem_logix.auto_output.hint").withStyle(ChatFormatting.GRAY)),
            () -> true, menu::autoOutput, CryoMixerMenu.BUTTON_AUTO_OUTPUT);
        addRedstoneButton(menu::redstoneMode);
    }

    // ====================================================== reservoirs

    /** One 14-wide flask, filled from the bottom against the given capacity. */
    private void flask(GuiGraphicsExtractor g, int x, int amount, int capacity, int color, int light) {
        int y = topPos + TANK_Y, w = 14;
        GolemGui.inset(g, x - 2, y - 2, w + 4, TANK_H + 4);
        // The ratio is clamped at 1 so an overfull tank cannot draw above the flask. For example,
        // 500 of 1000 gives round(58 * 0.5) = 29 pixels.
        int filled = (int) Math.round(TANK_H * Math.min(1.0, (double) amount / capacity));
        if (filled > 0) {
            g.fill(x, y + TANK_H - filled, x + w, y + TANK_H, color);
            // A one-pixel lighter line marks the liquid surface on the top filled row.
            g.fill(x, y + TANK_H - filled, x + w, y + TANK_H - filled + 1, light);
            // A faint translucent stripe near the left edge runs from just below the surface to
            // the bottom.
            g.fill(x + 2, y + TANK_H - filled + 1, x + 4, y + TANK_H, 0x30FFFFFF);
        }
        for (int k = 1; k < 4; k++) { // quarter marks
            // Integer division places the marks for TANK_H 58 at offsets 14, 29 and 43.
            g.fill(x + w - 4, y + TANK_H * k / 4, x + w, y + TANK_H * k / 4 + 1, 0xFFB8862B);
        }
    }

    @Override
    protected void renderExtraBg(GuiGraphicsExtractor g, float partialTick, int mouseX, int mouseY) {
        flask(g, leftPos + 10, menu.water(), CryoMixerBlockEntity.WATER_TANK, WATER, WATER_LIGHT);
        flask(g, leftPos + 30, menu.cryo(), CryoMixerBlockEntity.CRYO_TANK, CRYO, CRYO_LIGHT);

        GolemGui.inset(g, leftPos + 50, topPos + 16, 119, 44);
        // progress bar
        int x = leftPos + 139, y = topPos + CryoMixerMenu.OUT_Y + 7, w = 9;
        g.fill(x, y, x + w, y + 3, 0xFF2A2018);
        // This is the same clamped ratio over a 9-pixel bar. Progress 15 of 30 gives round(4.5) =
        // 5 filled pixels, since Math.round rounds halves up.
        int done = (int) Math.round(w * Math.min(1.0, (double) menu.progress() / menu.ticksPerBlock()));
        if (done > 0) g.fill(x, y, x + done, y + 3, 0xFF38D9D6);
    }

    // ====================================================== labels

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        super.extractLabels(g, mouseX, mouseY);
        int x = 54, y = 19, right = 167;

        var mode = menu.mode();
        fitted(g, Component.translatable("gui.golem_logix.mixer.makes",
                Component.translatable((mode == CryoMixerBlockEntity.Mode.SNOW
                    ? Items.SNOW_BLOCK : Items.ICE).getDescriptionId())),
            x, y, right - x, 0xFFE8D8B0);

        // Ticks are divided by 20 to get seconds, so 30 ticks shows "1.5". The root locale keeps
        // the decimal point a dot in every language.
        String seconds = String.format(java.util.Locale.ROOT, "%.1f", menu.ticksPerBlock() / 20f);
        fitted(g, Component.translatable("gui.golem_logix.mixer.pace", seconds, mode.water(), mode.cryo()),
            x, y + 10, right - x, 0xFF38D9D6);

        // coprocessor icon and count
        g.pose().pushMatrix();
        g.pose().translate(x, y + 20);
        // Scaling by 0.625 shrinks the 16-pixel item to 10 pixels, which is why the count text
        // starts 12 pixels further right.
        g.pose().scale(.625f, .625f);
        g.item(COPROCESSOR.get(), 0, 0);
        g.pose().popMatrix();
        fitted(g, Component.translatable("gui.golem_logix.tower.coprocessors",
                menu.coprocessors(), UpgradeSpec.MIXER.maxSpeed()),
            x + 12, y + 21, right - x - 12, 0xFFA89880);

        int status = menu.status();
        // Green means working, orange means a full tray or paused, and any other status code falls
        // through to red.
        int color = status == CryoMixerBlockEntity.WORKING ? 0xFF6FD68A
            : status == CryoMixerBlockEntity.TRAY_FULL || status == CryoMixerBlockEntity.PAUSED
                ? 0xFFB87333 : 0xFFE05A4F;
        fitted(g, Component.translatable("gui.golem_logix.mixer.status." + status), x, y + 31, right - x, color);
    }

    private void fitted(GuiGraphicsExtractor g, Component text, int x, int y, int maxWidth, int color) {
        int w = font.width(text);
        if (w <= maxWidth) {
            g.text(font, text, x, y, color, false);
            return;
        }
        // The scale is maxWidth over the width. For example, 226-pixel text in a 113-pixel row
        // gives s = 0.5, and the y shift becomes (1 - 0.5) * 4 = 2.
        float s = (float) maxWidth / w;
        g.pose().pushMatrix();
        g.pose().translate(x, y + (1 - s) * 4); // keeps the shrunken text vertically centred on the row
        g.pose().scale(s, s);
        g.text(font, text, 0, 0, color, false);
        g.pose().popMatrix();
    }

    // ====================================================== tooltips

    @Override
    protected void extractTooltip(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        super.extractTooltip(g, mouseX, mouseY);
        int y = topPos + TANK_Y - 2;
        // This vertical band covers the flask plus its 2-pixel inset border above and below,
        // matching the area drawn by flask.
        if (mouseY < y || mouseY >= y + TANK_H + 4) return;
        // These ranges span each flask's inset: x - 2 with width 18, so 8 to 26 for water and 28
        // to 46 for cryo.
        if (mouseX >= leftPos + 8 && mouseX < leftPos + 26) {
            g.setTooltipForNextFrame(font,
                Component.translatable("gui.golem_logix.mixer.water_tip", menu.water(), CryoMixerBlockEntity.WATER_TANK), mouseX, mouseY);
        } else if (mouseX >= leftPos + 28 && mouseX < leftPos + 46) {
            g.setTooltipForNextFrame(font,
                Component.translatable("gui.golem_logix.mixer.cryo_tip", menu.cryo(), CryoMixerBlockEntity.CRYO_TANK), mouseX, mouseY);
        }
    }
}
