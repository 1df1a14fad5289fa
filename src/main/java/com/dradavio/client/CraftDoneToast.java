/*
 * Shows a toast when crafting finishes. It keeps count-1 copies of the finished stacks as icons,
 * cycles through them over time, and draws each one's count and name below a fixed title. The
 * constructor builds the labels once. They are cut to the toast's width lazily on the first draw,
 * because that needs the Font. update hides the toast once the time it is given reaches SHOW_MS.
 */
package com.dradavio.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class CraftDoneToast implements Toast {
    private static final long SHOW_MS = 5000L;

    private static final Component TITLE = Component.translatable("toast.golem_logix.craft_done");

    private final List<ItemStack> icons;
    private final String[] labels;
    /**
     * Labels trimmed to fittedWidth; rebuilt when the width changes, and -1 means not yet built.
     */
    private String[] fittedLabels;
    private int fittedWidth = -1;

    private Visibility visibility = Visibility.SHOW;

    public CraftDoneToast(List<ItemStack> items) {
        int n = items.size();
        this.icons = new ArrayList<>(n);
        this.labels = new String[n];
        // Every label gets the same suffix counting the other items: three items give "  +2".
        String suffix = n > 1 ? "  +" + (n - 1) : "";
        for (int i = 0; i < n; i++) {
            ItemStack s = items.get(i);
            // Icons are copied at count 1 and the count goes into the label instead.
            this.icons.add(s.isEmpty() ? ItemStack.EMPTY : s.copyWithCount(1));
            // Empty stacks keep their slot with an empty icon and an empty label, so indices stay
            // aligned across icons, labels and fittedLabels.
            this.labels[i] = s.isEmpty() ? "" : s.getCount() + "× " + s.getHoverName().getString() + suffix;
        }
    }

    @Override
    public Toast.Visibility getWantedVisibility() {
        return visibility;
    }

    @Override
    public void update(ToastManager toasts, long time) {
        visibility = time >= SHOW_MS ? Visibility.HIDE : Visibility.SHOW;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, Font font, long time) {
        int w = width(), h = height();

        // Nested fills give a dark 1 px edge, a brass 1 px border, a dark inside and a 2 px cyan
        // stripe down the left.
        g.fill(0, 0, w, h, 0xFF1E140E);
        g.fill(1, 1, w - 1, h - 1, 0xFFB8862B);
        g.fill(2, 2, w - 2, h - 2, 0xFF2E2016);
        g.fill(2, 2, 4, h - 2, 0xFF38D9D6);

        // Cycle through the crafted items every 1.2 seconds.
        int idx = icons.isEmpty()
                ? -1
                : Math.floorMod((int) (time / 1200L), icons.size());

        // idx is -1 only with no icons. With three items at 2500 ms, 2500 / 1200 = 2, so the third
        // item is picked.
        ItemStack shown = idx < 0 ? ItemStack.EMPTY : icons.get(idx);
        if (!shown.isEmpty()) {
            g.fakeItem(shown, 8, 8);
        }

        g.text(font, TITLE, 30, 7, 0xFF38D9D6, false);

        if (!shown.isEmpty()) {
            // Text starts at x 30, which leaves 6 px of margin on the right.
            int maxW = w - 36;
            if (fittedLabels == null || fittedWidth != maxW) {
                fittedWidth = maxW;
                fittedLabels = new String[labels.length];
                for (int i = 0; i < labels.length; i++) {
                    fittedLabels[i] = font.plainSubstrByWidth(labels[i], maxW);
                }
            }
            // idx also works for fittedLabels because it was filled from labels in the same order
            // as icons.
            g.text(font, fittedLabels[idx], 30, 18, 0xFFE8D8B0, false);
        }
    }
}
