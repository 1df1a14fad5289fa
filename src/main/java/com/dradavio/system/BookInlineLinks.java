/*
 * Splits a codex paragraph into ordered spans of plain text and inline links written as
 * [label](topic_id); plain spans carry a null link target, and null or empty input gives an empty
 * list.
 */
package com.dradavio.system;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parses inline topic links in codex paragraphs: {@code [label](topic_id)}. */
public final class BookInlineLinks {
    private BookInlineLinks() {}

    public record Span(String text, String linkTarget) {}

    private static final Pattern INLINE_LINK = Pattern.compile("\\[([^\\]\\n]+)]\\(([A-Za-z0-9_.:/-]+)\\)");

    public static List<Span> split(String s) {
        if (s == null || s.isEmpty()) return List.of();
        List<Span> out = new ArrayList<>();
        Matcher m = INLINE_LINK.matcher(s);
        int pos = 0;
        while (m.find()) {
            // Text between matches becomes a plain span, so "see [Cells](cells) now" yields "see
            // ", a link "Cells" to "cells", then " now".
            if (m.start() > pos) out.add(new Span(s.substring(pos, m.start()), null));
            out.add(new Span(m.group(1), m.group(2)));
            pos = m.end();
        }
        if (pos < s.length()) out.add(new Span(s.substring(pos), null));
        return out;
    }
}
