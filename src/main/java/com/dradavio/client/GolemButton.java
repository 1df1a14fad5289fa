package com.dradavio.client;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/**
 * Themed panel button: a dark framed panel with a coloured edge that lights up on hover or focus,
 * and a strip along the bottom edge while {@code highlighted} is true. Label and tooltip are read
 * through suppliers on every frame, so they always show the current state.
 */
public class GolemButton extends Button {
    private final Supplier<Component> label;
    private final Supplier<Component> tooltip;
    /**
     * Read on every frame to decide whether the bottom strip is drawn.
     */
    private final Supplier<Boolean> highlighted;
    /**
     * The last tooltip set, kept so a new Tooltip is created only when the text changes.
     */
    private Component lastTooltip;

    public GolemButton(int x, int y, int w, int h, Supplier<Component> label, Supplier<Component> tooltip,
                    Supplier<Boolean> highlighted, OnPress onPress) {
        super(x, y, w, h, label.get(), onPress, DEFAULT_NARRATION);
        this.label = label;
        this.tooltip = tooltip;
        this.highlighted = highlighted;
        if (tooltip != null) {
            this.lastTooltip = tooltip.get();
            if (lastTooltip != null) setTooltip(Tooltip.create(lastTooltip));
        }
    }

    public GolemButton(int x, int y, int w, int h, Component label, OnPress onPress) {
        // A fixed label with no tooltip and never highlighted.
        this(x, y, w, h, () -> label, null, () -> false, onPress);
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        setMessage(label.get());
        // hover styling and tooltip updates follow keyboard focus too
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

        boolean hover = hoveredOrFocused && active;
        int edge = hover ? 0xFF38D9D6 : 0xFFB8862B;
        // An inactive button is never styled as hovered, even when focused.
        int fill = !active ? 0xFF2A2018 : hover ? 0xFF4A3322 : 0xFF2E2016;
        // Three nested fills, each inset by 1 px: a dark outer frame, a 1 px coloured edge, then
        // the body.
        g.fill(getX(), getY(), getX() + width, getY() + height, 0xFF1E140E);
        g.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1, edge);
        g.fill(getX() + 2, getY() + 2, getX() + width - 2, getY() + height - 2, fill);
        if (highlighted.get()) {
            g.fill(getX() + 2, getY() + height - 4, getX() + width - 2, getY() + height - 2, 0xFF38D9D6);
        }

        Font font = Minecraft.getInstance().font;
        int color = !active ? 0xFF7A6A55 : hover ? 0xFF38D9D6 : 0xFFE8D8B0;
        // shrink labels that are wider than the frame; short labels stay at full size
        int textWidth = font.width(getMessage());
        // Scale so the text fits within width minus 6 px of padding. Capping at 1 keeps text from
        // growing, and Math.max keeps an empty label from dividing by zero. A 120 px label on a 66
        // px button scales by 0.5.
        float fit = Math.min(1f, (width - 6f) / Math.max(1, textWidth));
        g.pose().pushMatrix();
        // Drawing is centred at the origin after this translate, so the scale works around the
        // button centre; a y of -4 vertically centres a line of text.
        g.pose().translate(getX() + width / 2f, getY() + height / 2f);
        g.pose().scale(fit, fit);
        g.centeredText(font, getMessage(), 0, -4, color);
        g.pose().popMatrix();
    }
}
