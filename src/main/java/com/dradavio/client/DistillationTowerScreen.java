/*
 * Draws the tower's menu screen from values the menu exposes. renderExtraBg paints the tank gauge,
 * ticks and panel well. extractLabels writes the blood, rate, source rate, coprocessor count and
 * status text beside a small item icon. extractTooltip shows a tip when the cursor is over the
 * tank.
 */
package com.dradavio.client;

import com.dradavio.init.ModItems;
import com.dradavio.menu.DistillationTowerMenu;
import com.dradavio.upgrade.UpgradeSpec;
import com.google.common.base.Suppliers;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * Screen for the distillation tower: a blood tank gauge next to a panel
 * showing blood, rate, source per second, coprocessors and status.
 */
public class DistillationTowerScreen extends GolemScreen<DistillationTowerMenu> {
    private static final int BLOOD = 0xFF8A1418;
    private static final int BLOOD_LIGHT = 0xFFC83A3A;
    // memoized so the item registry is only read on first draw
    private static final Supplier<ItemStack> COPROCESSOR =
            Suppliers.memoize(() -> new ItemStack(ModItems.COMPRESSED_COPROCESSOR.get()));

    public DistillationTowerScreen(DistillationTowerMenu menu, Inventory inv,
                                   Component title) {
        super(menu, inv, title, DistillationTowerMenu.IMAGE_WIDTH, DistillationTowerMenu.IMAGE_HEIGHT);
    }

    @Override
    protected void renderExtraBg(GuiGraphicsExtractor g, float partialTick,
                                  int mouseX, int mouseY) {
        int x = leftPos + 10;
        int y = topPos + 18;
        int w = 18;
        int h = 58;
        // Tank
        GolemGui.inset(g, x - 2, y - 2, w + 4, h + 4);
        // Fill, with a highlighted surface line and a glint stripe.
        int filled = (int) Math.round(h * Math.min(1.0,
                (double) menu.blood() / menu.capacity()));
        if (filled > 0) {
            g.fill(x, y + h - filled, x + w, y + h, BLOOD);
            g.fill(x, y + h - filled, x + w, y + h - filled + 1, BLOOD_LIGHT);
            g.fill(x + 2, y + h - filled + 1, x + 4, y + h, 0x30FFFFFF);
        }
        // Level ticks.
        for (int k = 1; k < 4; k++) {
            // Ticks at quarter heights: 14, 29 and 43 rows down, using integer division.
            g.fill(x + w - 5, y + h * k / 4, x + w,
                    y + h * k / 4 + 1, 0xFFB8862B);
        }

        // Info panel well.
        GolemGui.inset(g, leftPos + 34, topPos + 16, 135, 62);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        super.extractLabels(g, mouseX, mouseY);
        // Label coordinates are relative to the screen origin; 38 sits 4 pixels inside the panel
        // well that starts at 34.
        int x = 8 + 30;
        int y = 20;
        g.text(font,
                Component.translatable("gui.golem_logix.tower.blood",
                        menu.blood(), menu.capacity()),
                x, y, 0xFFE8D8B0, false);
        g.text(font,
                Component.translatable("gui.golem_logix.tower.rate", menu.rate()),
                x, y + 12, 0xFFE8D8B0, false);
        // Whole values print without decimals (3.0 gives "3"); otherwise one decimal is shown (1.5
        // gives "1.5"). Locale.ROOT keeps the dot as the separator.
        String source = String.format(Locale.ROOT,
                menu.sourcePerSecond() == Math.rint(menu.sourcePerSecond())
                        ? "%.0f" : "%.1f",
                menu.sourcePerSecond());
        g.text(font,
                Component.translatable("gui.golem_logix.tower.source", source),
                x, y + 22, 0xFF38D9D6, false);
        g.pose().pushMatrix();
        g.pose().translate(x, y + 33);
        // Shrinks the 16-pixel item icon to 10 pixels so it fits before the text at x + 12.
        g.pose().scale(0.625F, 0.625F);
        g.item(COPROCESSOR.get(), 0, 0);
        g.pose().popMatrix();
        g.text(font,
                Component.translatable("gui.golem_logix.tower.coprocessors",
                        menu.coprocessors(), UpgradeSpec.DISTILLATION.maxSpeed()),
                x + 12, y + 34, 0xFFA89880, false);
        int status = menu.status();
        // Status 1 is green and 2 is copper; every other value is red. The raw number also picks
        // the translation key suffix.
        int color = status == 1 ? 0xFF6FD68A
                : status == 2 ? 0xFFB87333 : 0xFFE05A4F;
        g.text(font, Component.translatable("gui.golem_logix.tower.status." + status),
                x, y + 46, color, false);
    }

    @Override
    protected void extractTooltip(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        super.extractTooltip(g, mouseX, mouseY);
        // Matches the tank inset exactly: x from 8 to 30 and y from 16 to 78 relative to the
        // screen, which is the gauge plus its 2-pixel border.
        if (mouseX >= leftPos + 8 && mouseX < leftPos + 30
                && mouseY >= topPos + 16 && mouseY < topPos + 78) {
            g.setTooltipForNextFrame(font,
                    Component.translatable("gui.golem_logix.tower.tank_tip"),
                    mouseX, mouseY);
        }
    }
}
