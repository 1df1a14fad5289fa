/*
 * A GolemScreen for the mainframe menu. The constructor fixes the panel size, and init adds a
 * redstone-mode button bound to the menu. Each frame the background pass draws two inset panels
 * and the overlay pass draws a dimmed calculator icon in empty calculator slots. The label pass
 * then writes four readout lines from the menu's getters into the lower inset.
 */
package com.dradavio.client;

import com.dradavio.blockentity.CryoMainframeBlockEntity;
import com.dradavio.init.ModBlocks;
import com.dradavio.menu.MainframeMenu;
import com.google.common.base.Suppliers;

import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Screen for the cryo mainframe: twelve calculator slots shown as dimmed ghosts while empty, plus
 * core, calculator, worker and multiplier readouts.
 */
public class MainframeScreen extends GolemScreen<MainframeMenu> {

    /**
     * Memoized so the calculator stack is built once, on first overlay use, rather than when the
     * class loads.
     */
    private static final Supplier<ItemStack> CALC =
            Suppliers.memoize(() -> new ItemStack(ModBlocks.CRYO_CALCULATOR.get()));

    public MainframeScreen(MainframeMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, MainframeMenu.IMAGE_WIDTH, MainframeMenu.IMAGE_HEIGHT);
    }

    @Override
    protected void init() {
        super.init();
        addRedstoneButton(menu::redstoneMode);
    }

    @Override
    protected void renderExtraBg(GuiGraphicsExtractor g, float pt, int mouseX, int mouseY) {
        // Drawn 3 pixels up and left of the shelf origin so the border surrounds the socket slots.
        GolemGui.inset(g, leftPos + MainframeMenu.SHELF_X - 3, topPos + MainframeMenu.SHELF_Y - 3, 112, 40); // core sockets
        GolemGui.inset(g, leftPos + 7, topPos + 62, 162, 46);          // the live HUD readout
    }

    @Override
    protected void renderOverlay(GuiGraphicsExtractor g, float pt, int mouseX, int mouseY) {
        // Empty core slots show a dimmed calculator ghost.
        for (int i = 0; i < CryoMainframeBlockEntity.CALC_SLOTS; i++) {
            // This assumes the menu's first CALC_SLOTS slots are the calculator sockets, in index
            // order.
            Slot s = menu.slots.get(i);
            if (!s.hasItem()) {
                int x = leftPos + s.x;
                int y = topPos + s.y;
                g.item(CALC.get(), x, y);
                // A 16x16 dark fill at alpha 0xA8, about 66% opaque, drawn over the item so the
                // ghost reads as an empty socket.
                g.fill(x, y, x + 16, y + 16, 0xA8241A12);
            }
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        super.extractLabels(g, mouseX, mouseY);
        // These coordinates add no leftPos or topPos, and the 10-pixel line spacing fits four
        // lines inside the 46-pixel readout inset drawn in renderExtraBg.
        int x = 11, y = 66;
        g.text(font, Component.translatable("gui.golem_logix.mainframe.cores",
                menu.cores(), menu.busy()), x, y, 0xFF38D9D6, false);
        g.text(font, Component.translatable("gui.golem_logix.mainframe.per_calc",
                menu.calculators(), CryoMainframeBlockEntity.coresPerCalculator()),
                x, y + 10, 0xFFE8D8B0, false);
        g.text(font, Component.translatable("gui.golem_logix.mainframe.workers",
                menu.workersPerCore()), x, y + 20, 0xFFE8D8B0, false);
        g.text(font, Component.translatable("gui.golem_logix.mainframe.multiplier",
                menu.multiplier()), x, y + 30, 0xFFA88980, false);
    }
}
