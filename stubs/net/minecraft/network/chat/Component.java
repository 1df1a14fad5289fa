// Stand-in for net.minecraft.network.chat.Component (a text: literal or translatable, with a style and siblings): only what the mod calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText {
    Style getStyle();

    List<Component> getSiblings();

    /** A mutable copy with the same contents, style and (copied) siblings. */
    MutableComponent copy();

    /** Laid out for drawing: each component's own text in its effective style, then its siblings, in order. */
    default FormattedCharSequence getVisualOrderText() {
        // Left to right only here; the game's version goes through the current Language, which may
        // reorder right-to-left text.
        List<FormattedCharSequence> runs = new ArrayList<>();
        collectRuns(this, Style.EMPTY, runs);
        return sink -> {
            for (FormattedCharSequence run : runs) {
                if (!run.accept(sink)) return false;
            }
            return true;
        };
    }

    private static void collectRuns(Component c, Style parent, List<FormattedCharSequence> out) {
        Style style = c.getStyle().applyTo(parent);
        String own = c instanceof MutableComponent m ? m.getContentsString() : c.getString();
        out.add(FormattedCharSequence.forward(own, style));
        for (Component s : c.getSiblings()) collectRuns(s, style, out);
    }

    static MutableComponent literal(String text) { return MutableComponent.ofLiteral(text); }

    static MutableComponent empty() { return MutableComponent.ofLiteral(""); }

    /** Resolved through {@link net.minecraft.locale.Language} when read; a missing key reads as the key. */
    static MutableComponent translatable(String key) { return MutableComponent.ofTranslatable(key, null); }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.ofTranslatable(key, null, args);
    }

    /** As translatable, but a missing key reads as the fallback. */
    static MutableComponent translatableWithFallback(String key, String fallback) {
        return MutableComponent.ofTranslatable(key, fallback);
    }
}
