// Stand-in for net.minecraft.client.gui.Font (measures and splits text): a plain fixed-width measure, 6 px a character.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.StringSplitter;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /** Width of every character, in GUI pixels. */
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;
    private final StringSplitter splitter = new StringSplitter(this);

    /** Width of a string; a section sign and the code after it take no room. */
    public int width(String text) {
        if (text == null) return 0;
        int n = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (cp == '§' && i < text.length()) {
                i++;
                continue;
            }
            n++;
        }
        // Every character counts as 6 px here. The real Font uses each glyph's own width, and bold
        // text adds one pixel.
        return n * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    /**
     * Each code point counts as 6 px here, whatever its style.
     */
    public int width(FormattedCharSequence text) {
        int[] n = {0};
        text.accept((pos, style, cp) -> {
            n[0]++;
            return true;
        });
        return n[0] * CHAR_WIDTH;
    }

    /** The longest start of the text that fits in maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int w = 0;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            int len = Character.charCount(cp);
            if (cp == '§' && i + len < text.length()) {
                out.append(text, i, i + len + 1);
                i += len + 1;
                continue;
            }
            if (w + CHAR_WIDTH > maxWidth) break;
            w += CHAR_WIDTH;
            out.appendCodePoint(cp);
            i += len;
        }
        return out.toString();
    }

    /** The start of the text that fits in maxWidth, keeping the styles of a component. */
    public FormattedText substrByWidth(FormattedText text, int maxWidth) {
        List<StringSplitter.Glyph> glyphs = StringSplitter.glyphs(text, Style.EMPTY);
        int fit = Math.min(glyphs.size(), Math.max(0, maxWidth) / CHAR_WIDTH);
        if (fit == glyphs.size()) return text;
        return StringSplitter.toText(glyphs.subList(0, fit));
    }

    /** Wraps the text to lines no wider than maxWidth (at spaces where it can), each laid out for drawing. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (List<StringSplitter.Glyph> line : splitter.wrap(StringSplitter.glyphs(text, Style.EMPTY), maxWidth)) {
            out.add(StringSplitter.toSequence(line));
        }
        return out;
    }

    public StringSplitter getSplitter() {
        return splitter;
    }

    /** The plain text of a laid-out sequence (what a run prints for a drawn line). */
    public static String plain(FormattedCharSequence seq) {
        StringBuilder b = new StringBuilder();
        seq.accept((pos, style, cp) -> {
            b.appendCodePoint(cp);
            return true;
        });
        return b.toString();
    }

}
