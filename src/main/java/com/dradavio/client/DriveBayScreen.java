package com.dradavio.client;

import com.dradavio.items.MagneticDiskItem;
import com.dradavio.menu.DriveBayMenu;
import com.dradavio.system.DiskStorage;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The Storage Drive Bay screen: the rack of disk-cassette slots, a Priority edit widget on the
 * right, and on the left a read-only summary of the bay's cassettes with item and fluid fill bars.
 */
public class DriveBayScreen extends GolemScreen<DriveBayMenu> {

    private static final int INFO_X = 8;
    private static final int INFO_W = 54; // summary column (left)

    public DriveBayScreen(DriveBayMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, 176, DriveBayMenu.IMAGE_HEIGHT);
    }

    @Override
    protected void init() {
        super.init();
        // Editable priority of this Drive Bay.
        addPriorityPanel(114, 18, menu::getPriority);
    }

    /** Aggregated stored/capacity totals over the bay's first 10 slots. */
    private record Summary(int disks, long itemStored, long itemCapacity, long fluidStored, long fluidCapacity) {}

    private Summary frameSummary; // computed once per frame in renderExtraBg, reused in labels

    /**
     * Sums only the first 10 slots, or fewer if the menu has fewer. Empty slots are skipped, so
     * disks counts only occupied slots. Each disk goes to exactly one side, fluid or item,
     * depending on DiskStorage.isFluidDisk.
     */
    private Summary summary() {
        int disks = 0;
        long is = 0, ic = 0, fs = 0, fc = 0;
        for (int i = 0; i < 10 && i < menu.slots.size(); i++) {
            ItemStack d = menu.slots.get(i).getItem();
            if (d.isEmpty()) continue;
            disks++;
            if (DiskStorage.isFluidDisk(d)) {
                fs += MagneticDiskItem.getStoredCount(d);
                fc += DiskStorage.capacity(d);
            } else {
                is += MagneticDiskItem.getStoredCount(d);
                ic += DiskStorage.capacity(d);
            }
        }
        return new Summary(disks, is, ic, fs, fc);
    }

    @Override
    protected void renderExtraBg(GuiGraphicsExtractor g, float partialTick, int mouseX, int mouseY) {
        int rows = DriveBayMenu.ROWS;

        // Dark rack behind the cassettes + separator lines between the rows.
        GolemGui.inset(g, leftPos + 66, topPos + 15, 44, rows * 18 + 8);
        // Starts at row 1, so only the 4 gaps between the 5 cassette rows get a separator line,
        // none above or below.
        for (int row = 1; row < rows; row++) {
            int y = topPos + 19 + row * 18 - 2;
            g.fill(leftPos + 67, y, leftPos + 109, y + 1, 0xFF6E4E17);
        }

        // Bay-wide fill bars on the left column.
        Summary s = summary();
        // Cached here so extractLabels shows the same totals the bars were drawn from in this
        // frame.
        frameSummary = s;
        // A zero capacity gives an empty bar instead of dividing by zero. With 300 stored of 1200
        // capacity, the bar is a quarter full.
        GolemGui.bar(g, leftPos + INFO_X, topPos + 58, INFO_W, 8,
            s.itemCapacity > 0 ? (double) s.itemStored / s.itemCapacity : 0.0, 0xFFB8862B);
        GolemGui.bar(g, leftPos + INFO_X, topPos + 90, INFO_W, 8,
            s.fluidCapacity > 0 ? (double) s.fluidStored / s.fluidCapacity : 0.0, 0xFF38D9D6);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        super.extractLabels(g, mouseX, mouseY);
        // Falls back to a fresh summary when labels are drawn before any background pass has set
        // the cache.
        Summary s = frameSummary != null ? frameSummary : summary();
        int labelColor = 0xFFE8D8B0, sub = 0xFF38D9D6;

        g.text(font, Component.translatable("gui.golem_logix.drive_bay.cassettes"), INFO_X, 20, labelColor, false);
        g.text(font, s.disks + " / 10", INFO_X, 31, sub, false);

        g.text(font, Component.translatable("gui.golem_logix.drive_bay.items"), INFO_X, 47, labelColor, false);
        g.text(font, GolemGui.formatCount(s.itemStored) + " / " + GolemGui.formatCount(s.itemCapacity), INFO_X, 69, 0xFFF2D070, false);

        g.text(font, Component.translatable("gui.golem_logix.drive_bay.fluids"), INFO_X, 79, labelColor, false);
        g.text(font, GolemGui.formatCount(s.fluidStored) + " / " + GolemGui.formatCount(s.fluidCapacity) + " mB",
            INFO_X, 101, sub, false);
    }
}
