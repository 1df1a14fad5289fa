/*
 * Draws the cauldron menu's live state on each frame. renderExtraBg paints two tanks, a status
 * panel and an ice coverage bar. extractLabels then writes the source rate, coprocessor count,
 * status and ice text inside those panels. extractTooltip adds hover text over each tank well and
 * the ice panel. Every value is read from the menu on each call, so nothing carries over between
 * frames except the memoized coprocessor icon stack.
 */
package com.dradavio.client;

import com.dradavio.blockentity.EssentiaCauldronBlockEntity;
import com.dradavio.init.ModItems;
import com.dradavio.menu.EssentiaCauldronMenu;
import com.dradavio.upgrade.UpgradeSpec;
import com.google.common.base.Suppliers;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Essentia Cauldron screen: Auram and Gelum side by side as upright tanks filled from the bottom,
 * a status panel whose edges glow on boil-off, and an ice panel showing the ice tier and coverage.
 */
public class EssentiaCauldronScreen extends GolemScreen<EssentiaCauldronMenu> {

    private static final int AURAM_COLOR = 0xFF7B38C8, AURAM_LIGHT = 0xFFD49CFF;
    private static final int GELUM_COLOR = 0xFF38C4DE, GELUM_LIGHT = 0xFFC2FAFF;
    /**
     * TANK_H is the fillable interior only: the well is drawn 4 pixels taller, and the tooltip
     * band uses TANK_H + 4 to cover that well.
     */
    private static final int TANK_Y = 18, TANK_H = 62; // interior height
    /**
     * The stack is built on the first get() and then reused, so the item registry is only read
     * once the screen first draws the icon.
     */
    private static final Supplier<ItemStack> COPROCESSOR =
        Suppliers.memoize(() -> new ItemStack(ModItems.COMPRESSED_COPROCESSOR.get()));

    public EssentiaCauldronScreen(EssentiaCauldronMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, EssentiaCauldronMenu.IMAGE_WIDTH, EssentiaCauldronMenu.IMAGE_HEIGHT);
    }

    /** Upright tank at interior x, filled bottom-up to amount/capacity. */
    private void tank(GuiGraphicsExtractor g, int x, int amount, int capacity, int color, int light) {
        int y = topPos + TANK_Y, w = 14;
        GolemGui.inset(g, x - 2, y - 2, w + 4, TANK_H + 4); // sunken slot well
        // Capacity is floored at 1 to avoid dividing by zero, and the ratio is capped at 1 so an
        // overfull tank stays inside its well; 500 of 1000 gives 62 * 0.5 = 31 filled pixels.
        int filled = (int) Math.round(TANK_H * Math.min(1.0, (double) amount / Math.max(1, capacity)));
        if (filled > 0) {
            g.fill(x, y + TANK_H - filled, x + w, y + TANK_H, color);
            g.fill(x, y + TANK_H - filled, x + w, y + TANK_H - filled + 1, light); // meniscus
            g.fill(x + 2, y + TANK_H - filled + 1, x + 4, y + TANK_H, 0x30FFFFFF); // glass sheen
        }
        // Integer division puts the marks at 15, 31 and 46 pixels below the tank top for TANK_H
        // 62.
        for (int k = 1; k < 4; k++) // quarter marks on the tank's right rim
            g.fill(x + w - 4, y + TANK_H * k / 4, x + w, y + TANK_H * k / 4 + 1, 0xFFB8862B);
    }

    @Override
    protected void renderExtraBg(GuiGraphicsExtractor g, float partialTick, int mouseX, int mouseY) {
        // Auram and Gelum tanks side by side.
        tank(g, leftPos + 10, menu.auram(), menu.capacity(), AURAM_COLOR, AURAM_LIGHT);
        tank(g, leftPos + 30, menu.gelum(), menu.capacity(), GELUM_COLOR, GELUM_LIGHT);

        // Status panel next to the tanks; its top and bottom edges turn red on boil-off.
        GolemGui.inset(g, leftPos + 50, topPos + 16, 119, 44);
        // The red lines sit one pixel inside the top and bottom edges of the status inset drawn
        // just above, which spans topPos + 16 to topPos + 60.
        if (menu.boilOff()) {
            g.fill(leftPos + 51, topPos + 17, leftPos + 168, topPos + 18, 0xFFE05A4F);
            g.fill(leftPos + 51, topPos + 58, leftPos + 168, topPos + 59, 0xFFE05A4F);
        }

        // Ice panel: coverage bar across the full width, tinted by ice tier.
        GolemGui.inset(g, leftPos + 50, topPos + 62, 119, 22);
        int tier = menu.iceTier();
        int iceColor = switch (tier) {
            case EssentiaCauldronBlockEntity.ICE_NORMAL -> 0xFFB0EEFF;
            case EssentiaCauldronBlockEntity.ICE_PACKED -> 0xFF72D2F2;
            case EssentiaCauldronBlockEntity.ICE_BLUE -> 0xFF4CA8F8;
            default -> 0xFFE05A4F;
        };
        // Any tier of 0 or below draws an empty bar, whatever its colour; otherwise icePercent is
        // turned into a 0 to 1 fraction, so 75 fills three quarters of the bar.
        GolemGui.bar(g, leftPos + 53, topPos + 74, 113, 7,
            tier > 0 ? menu.icePercent() / 100.0 : 0.0, iceColor);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        super.extractLabels(g, mouseX, mouseY);
        int x = 54, right = 166;
        // Whole rates drop the decimal and others keep one, so 4.0 shows as "4" and 2.5 as "2.5";
        // Locale.ROOT keeps a dot as the separator.
        String sourceStr = String.format(java.util.Locale.ROOT,
            menu.sourcePerSecond() == Math.rint(menu.sourcePerSecond()) ? "%.0f" : "%.1f",
            menu.sourcePerSecond());
        fitted(g, Component.translatable("gui.golem_logix.cauldron.source", sourceStr),
            x, 20, right - x, 0xFF38D9D6);
        // At 0.625 scale the 16-pixel item icon is drawn 10 pixels wide, and the coprocessor text
        // starts at x + 12, just past it.
        g.pose().pushMatrix();
        g.pose().translate(x, 31);
        g.pose().scale(0.625f, 0.625f);
        g.item(COPROCESSOR.get(), 0, 0);
        g.pose().popMatrix();
        fitted(g, Component.translatable("gui.golem_logix.tower.coprocessors",
            menu.coprocessors(), UpgradeSpec.ESSENTIA_CAULDRON.maxSpeed()), x + 12, 32, right - x - 12, 0xFFA89880);
        int status = menu.status();
        int statusColor = switch (status) {
            case EssentiaCauldronBlockEntity.STATUS_WORKING -> 0xFF6FD68A;
            case EssentiaCauldronBlockEntity.STATUS_NO_ICE, EssentiaCauldronBlockEntity.STATUS_BOIL_OFF,
                 EssentiaCauldronBlockEntity.STATUS_NO_THAUMATURGE, EssentiaCauldronBlockEntity.STATUS_DISABLED_BY_CONFIG -> 0xFFE05A4F;
            default -> 0xFFB87333;
        };
        // While boil-off is active, its warning replaces the status text, but the colour still
        // follows the status code.
        Component statusText = menu.boilOff() ? Component.translatable("gui.golem_logix.cauldron.boil_warn")
            : Component.translatable("gui.golem_logix.cauldron.status." + status);
        fitted(g, statusText, x, 46, right - x, statusColor);
        int tier = menu.iceTier();
        int tierColor = switch (tier) {
            case EssentiaCauldronBlockEntity.ICE_NORMAL -> 0xFFD4F6FF;
            case EssentiaCauldronBlockEntity.ICE_PACKED -> 0xFF9EE8FF;
            case EssentiaCauldronBlockEntity.ICE_BLUE -> 0xFF70C8FF;
            default -> 0xFFE05A4F;
        };
        // Positive tiers pick a per-tier key that takes the coverage percent; zero or negative
        // tiers share the ice.0 key with no argument.
        Component iceText = tier > 0
            ? Component.translatable("gui.golem_logix.cauldron.ice." + tier, menu.icePercent())
            : Component.translatable("gui.golem_logix.cauldron.ice.0");
        fitted(g, iceText, x, 64, right - x, tierColor);
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        super.extractTooltip(g, mouseX, mouseY);
        // Per-tank tooltips over each tank column.
        int ty = topPos + TANK_Y - 2;
        // These bands match the tank wells, which start 2 pixels left of each tank and are 18
        // pixels wide: 8 to 26 for Auram and 28 to 46 for Gelum.
        if (mouseY >= ty && mouseY < ty + TANK_H + 4) {
            if (mouseX >= leftPos + 8 && mouseX < leftPos + 26)
                g.setTooltipForNextFrame(font, Component.translatable("gui.golem_logix.cauldron.auram_tip",
                    menu.auram(), menu.capacity()), mouseX, mouseY);
            else if (mouseX >= leftPos + 28 && mouseX < leftPos + 46)
                g.setTooltipForNextFrame(font, Component.translatable("gui.golem_logix.cauldron.gelum_tip",
                    menu.gelum(), menu.capacity()), mouseX, mouseY);
        }
        // Ice tooltip over the ice panel.
        if (mouseX >= leftPos + 50 && mouseX < leftPos + 169
            && mouseY >= topPos + 62 && mouseY < topPos + 84)
            g.setTooltipForNextFrame(font, Component.translatable("gui.golem_logix.cauldron.ice_tip"), mouseX, mouseY);
    }

    /** Draw text, scaling it down to fit if it would overflow maxWidth. */
    private void fitted(GuiGraphicsExtractor g, Component text, int x, int y, int maxWidth, int color) {
        int w = font.width(text);
        if (w <= maxWidth) {
            g.text(font, text, x, y, color, false);
            return;
        }
        // Text 150 pixels wide squeezed into 112 gets s of about 0.75. The (1 - s) * 4 shift
        // lowers the shrunk text by about one pixel, so it stays centred on a line about 8 pixels
        // tall.
        float s = (float) maxWidth / w;
        g.pose().pushMatrix();
        g.pose().translate(x, y + (1f - s) * 4f);
        g.pose().scale(s, s);
        g.text(font, text, 0, 0, color, false);
        g.pose().popMatrix();
    }
}
