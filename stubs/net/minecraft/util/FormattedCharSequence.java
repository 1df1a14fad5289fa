// Stand-in for net.minecraft.util.FormattedCharSequence (styled code points laid out for drawing): only what the mod calls.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = sink -> true;

    /** Feeds each code point with its style to the sink, in order; false once the sink asked to stop. */
    boolean accept(FormattedCharSink sink);

    /** The text's code points, all in one style. */
    static FormattedCharSequence forward(String text, Style style) {
        return sink -> {
            // Lone surrogates pass through; the game replaces them with U+FFFD.
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                if (!sink.accept(i, style, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }
}
