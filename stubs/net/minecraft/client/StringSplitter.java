// Stand-in for net.minecraft.client.StringSplitter (breaks text into lines by width): only what the mod calls, fixed-width.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class StringSplitter {
    /** One code point with its style. */
    public record Glyph(int codePoint, Style style) {
    }

    private final Font font;

    public StringSplitter(Font font) {
        this.font = font;
    }

    /** Wraps the text to lines of at most maxWidth, each line as a component keeping the styles. */
    public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style style) {
        List<FormattedText> out = new ArrayList<>();
        for (List<Glyph> line : wrap(glyphs(text, style), maxWidth)) out.add(toText(line));
        return out;
    }

    /** The styled code points of a text; a component's own styles apply over the base style. */
    public static List<Glyph> glyphs(FormattedText text, Style base) {
        List<Glyph> out = new ArrayList<>();
        if (text instanceof Component c) {
            c.getVisualOrderText().accept((pos, style, cp) -> {
                out.add(new Glyph(cp, style.applyTo(base)));
                return true;
            });
        } else {
            text.getString().codePoints().forEach(cp -> out.add(new Glyph(cp, base)));
        }
        return out;
    }

    /** Greedy wrap at spaces (a word longer than a line is cut); a newline always ends a line. */
    public List<List<Glyph>> wrap(List<Glyph> glyphs, int maxWidth) {
        // Lines here hold a fixed count of characters. The real splitter measures each glyph's own
        // width instead.
        int perLine = Math.max(1, maxWidth / Font.CHAR_WIDTH);
        List<List<Glyph>> lines = new ArrayList<>();
        List<Glyph> line = new ArrayList<>();
        int lastSpace = -1;
        for (Glyph g : glyphs) {
            if (g.codePoint() == '\n') {
                lines.add(line);
                line = new ArrayList<>();
                lastSpace = -1;
                continue;
            }
            line.add(g);
            if (g.codePoint() == ' ') lastSpace = line.size() - 1;
            if (line.size() > perLine) {
                List<Glyph> rest;
                if (lastSpace >= 0) {
                    rest = new ArrayList<>(line.subList(lastSpace + 1, line.size()));
                    line = new ArrayList<>(line.subList(0, lastSpace));
                } else {
                    rest = new ArrayList<>(line.subList(perLine, line.size()));
                    line = new ArrayList<>(line.subList(0, perLine));
                }
                lines.add(line);
                line = rest;
                lastSpace = -1;
                for (int i = 0; i < line.size(); i++) if (line.get(i).codePoint() == ' ') lastSpace = i;
            }
        }
        if (!line.isEmpty() || lines.isEmpty()) lines.add(line);
        return lines;
    }

    public static FormattedCharSequence toSequence(List<Glyph> line) {
        List<Glyph> copy = List.copyOf(line);
        return sink -> {
            for (int i = 0; i < copy.size(); i++) {
                if (!sink.accept(i, copy.get(i).style(), copy.get(i).codePoint())) return false;
            }
            return true;
        };
    }

    /** Runs of equal style become literal components appended to an empty one. */
    public static FormattedText toText(List<Glyph> line) {
        MutableComponent out = Component.empty();
        StringBuilder run = new StringBuilder();
        Style style = null;
        for (Glyph g : line) {
            if (style != null && !style.equals(g.style())) {
                out.append(Component.literal(run.toString()).setStyle(style));
                run.setLength(0);
            }
            style = g.style();
            run.appendCodePoint(g.codePoint());
        }
        if (style != null) out.append(Component.literal(run.toString()).setStyle(style));
        return out;
    }
}
