package com.dradavio.client;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Shared rules for the amount configurators: the fluid/item quick-adjust deltas, the unit
 * labels, the suffix-aware amount parser (a trailing {@code b} means buckets for fluids; for
 * items the suffix is ignored) and the filtered numeric input.
 */
final class SlotAmountHelper {
    static final int[] FLUID_DELTAS = {-10_000, -1_000, -100, 100, 1_000, 10_000};
    static final int[] ITEM_DELTAS = {-64, -10, -1, 1, 10, 64};

    static final Component UNIT_MB = Component.translatable("gui.golem_logix.interface.unit_mb");
    static final Component UNIT_ITEMS = Component.translatable("gui.golem_logix.interface.unit_items");
    static final Component CLEAR_LABEL = Component.translatable("gui.golem_logix.interface.clear");
    static final Component DONE_LABEL = Component.translatable("gui.golem_logix.interface.done");

    private SlotAmountHelper() {
    }

    /** A signed step label: {@code ±1}, {@code ±64}, {@code ±100}; multiples of 1000 show as bucket counts ({@code ±10B}). */
    static String deltaLabel(int d) {
        String sign = d > 0 ? "+" : "-";
        int a = Math.abs(d);
        // Only whole multiples of 1000 become bucket counts: -1000 gives "-1B", but 1500 stays
        // "+1500" and 100 stays "+100". A zero delta would read as "-0".
        return sign + (a >= 1000 && a % 1000 == 0 ? a / 1000 + "B" : Integer.toString(a));
    }

    /** A fluid amount rendered in buckets: {@code 20B}, {@code 2.5B}. */
    static String bucketText(int mb) {
        // Whole buckets print without a decimal, so 20000 gives "20B"; others get one decimal, so
        // 2500 gives "2.5B". Locale.ROOT keeps the point from turning into a comma.
        return mb % 1000 == 0 ? (mb / 1000) + "B"
                : String.format(Locale.ROOT, "%.1fB", mb / 1000f);
    }

    /**
     * Parse an amount field. A trailing {@code b} (Latin or Cyrillic) means buckets for fluids
     * and is ignored for items. Clamps to {@code 0..Integer.MAX_VALUE} rather than overflowing.
     */
    static int parseAmount(String raw, boolean allowBuckets, int fallback) {
        String s = raw;
        int mult = 1;
        // Only one trailing suffix letter is removed; "5bb" leaves "5b", which fails to parse and
        // returns the fallback.
        if (!s.isEmpty() && "bBвВ".indexOf(s.charAt(s.length() - 1)) >= 0) {
            s = s.substring(0, s.length() - 1);
            // The suffix is always stripped, but it multiplies only when buckets are allowed, so
            // "5b" reads as 5 for items.
            mult = allowBuckets ? 1000 : 1;
        }
        try {
            // Parsing as long and clamping keeps "3000000b" at Integer.MAX_VALUE instead of
            // wrapping, and negatives come out as 0. Empty or non-numeric text goes to the
            // fallback.
            return (int) Math.max(0, Math.min(Integer.MAX_VALUE, Long.parseLong(s) * mult));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * The amount-input treatment shared by every configurator: unbordered, {@code maxLen} chars,
     * only text matching {@code filter}, light text.
     */
    static EditBox createAmountBox(Font font, int x, int y, int width, int maxLen,
                                    String filter, String value) {
        EditBox box = new EditBox(font, x, y, width, 12, Component.empty());
        box.setBordered(false);
        box.setMaxLength(maxLen);
        // The empty string is always accepted, so the field can be cleared even when the filter
        // needs at least one digit.
        box.setFilter(s -> s.isEmpty() || s.matches(filter));
        box.setTextColor(0xFFE8D8B0);
        // The value is set after the filter, so it passes through that filter.
        box.setValue(value);
        return box;
    }

    /**
     * Whether a key code is Enter — the main key ({@code GLFW.GLFW_KEY_ENTER}) or the numpad
     * one ({@code GLFW.GLFW_KEY_KP_ENTER}), which finish the input the same way.
     */
    static boolean isEnterKey(int keyCode) {
        return keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER;
    }
}
