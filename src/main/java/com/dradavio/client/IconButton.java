package com.dradavio.client;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * A square side button in the {@link GolemButton} frame that shows an item instead of a label.
 * Icon, tooltip, visibility and the lit strip are read through suppliers, so the button always
 * shows the current setting; {@link #updateVisibility} applies the visibility supplier.
 */
public class IconButton extends Button {
    /** Side buttons are stacked every 20 px. */
    private static final int SIZE = 20;

    private final Supplier<ItemStack> icon;
    private final Supplier<Component> tooltip;
    private final BooleanSupplier shown;
    /** Read on every frame to decide whether the bottom strip is drawn. */
    private final BooleanSupplier lit;
    /** The last tooltip set, kept so a new Tooltip is created only when the text changes. */
    private Component lastTooltip;

    public IconButton(int x, int y, Supplier<ItemStack> icon, Supplier<Component> tooltip,
                      BooleanSupplier visible, BooleanSupplier lit, OnPress onPress) {
        // The label is empty because extractContents draws the whole face.
        super(x, y, SIZE, SIZE, Component.empty(), onPress, DEFAULT_NARRATION);
        this.icon = icon;
        this.tooltip = tooltip;
        this.shown = visible;
        this.lit = lit;
        // Visibility is applied once here. After that it only changes when the owner calls
        // updateVisibility.
        updateVisibility();
    }

    /** Shows or hides the button by its visibility supplier; returns whether it is shown now. */
    public boolean updateVisibility() {
        visible = shown.getAsBoolean();
        return visible;
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        boolean hoveredOrFocused = isHoveredOrFocused();
        // The tooltip supplier is polled only while hovered or focused; a null from it removes the
        // tooltip.
        if (tooltip != null && hoveredOrFocused) {
            Component t = tooltip.get();
            if (t == null) {
                if (lastTooltip != null) {
                    lastTooltip = null;
                    setTooltip(null);
                }
            } else if (!t.equals(lastTooltip)) {
                lastTooltip = t;
                setTooltip(Tooltip.create(t));
            }
        }

        // A disabled button never shows the hover edge.
        boolean hover = hoveredOrFocused && active;
        int edge = hover ? 0xFF38D9D6 : 0xFFB8862B;
        // When disabled, the darkest fill wins over the hover and idle fills.
        int fill = !active ? 0xFF2A2018 : hover ? 0xFF4A3322 : 0xFF2E2016;
        // The same three nested fills as GolemButton: dark frame, coloured edge, body.
        g.fill(getX(), getY(), getX() + width, getY() + height, 0xFF1E140E);
        g.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1, edge);
        g.fill(getX() + 2, getY() + 2, getX() + width - 2, getY() + height - 2, fill);

        ItemStack stack = icon.get();
        // The 16 px item sits centred in the 20 px frame.
        if (stack != null && !stack.isEmpty()) {
            // (20 - 16) / 2 puts the item 2 px in from each edge.
            g.item(stack, getX() + (width - 16) / 2, getY() + (height - 16) / 2);
        }
        // The lit strip is drawn over the icon's lower edge so an active setting reads at a glance.
        if (lit.getAsBoolean()) {
            // The strip is the single pixel row just inside the coloured edge at the bottom.
            g.fill(getX() + 2, getY() + height - 3, getX() + width - 2, getY() + height - 2, 0xFF38D9D6);
        }
        if (!active) {
            // Half-alpha shade drawn last, so it dims the icon and the lit strip as well as the
            // body.
            g.fill(getX() + 2, getY() + 2, getX() + width - 2, getY() + height - 2, 0x802A2018);
        }
    }
}
