// Stand-in for net.minecraft.network.chat.MutableComponent (the one concrete text class here): only what the mod calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private static final Object[] NO_ARGS = new Object[0];

    // Contents: either a literal text, or a translation key with its fallback and arguments.
    final String literal;
    final String key;
    final String fallback;
    final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    private MutableComponent(String literal, String key, String fallback, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    static MutableComponent ofLiteral(String text) { return new MutableComponent(text, null, null, NO_ARGS); }

    static MutableComponent ofTranslatable(String key, String fallback, Object... args) {
        return new MutableComponent(null, key, fallback, args == null ? NO_ARGS : args.clone());
    }

    @Override
    public Style getStyle() { return style; }

    @Override
    public List<Component> getSiblings() { return siblings; }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent append(Component c) {
        siblings.add(c);
        return this;
    }

    public MutableComponent append(String text) { return append(Component.literal(text)); }

    public MutableComponent withStyle(Style s) {
        // Fields set in s win; unset ones keep this component's own.
        Style merged = style;
        if (s.getColor() != null) merged = merged.withColor(s.getColor());
        if (s.isBold()) merged = merged.withBold(true);
        if (s.isItalic()) merged = merged.withItalic(true);
        if (s.isUnderlined()) merged = merged.withUnderlined(true);
        if (s.isStrikethrough()) merged = merged.withStrikethrough(true);
        if (s.isObfuscated()) merged = merged.withObfuscated(true);
        if (s.getClickEvent() != null) merged = merged.withClickEvent(s.getClickEvent());
        if (s.getHoverEvent() != null) merged = merged.withHoverEvent(s.getHoverEvent());
        if (s.getInsertion() != null) merged = merged.withInsertion(s.getInsertion());
        return setStyle(merged);
    }

    public MutableComponent withStyle(UnaryOperator<Style> op) { return setStyle(op.apply(style)); }

    public MutableComponent withStyle(ChatFormatting... formats) { return setStyle(style.applyFormats(formats)); }

    public MutableComponent withColor(int rgb) { return setStyle(style.withColor(rgb)); }

    @Override
    public MutableComponent copy() {
        MutableComponent c = new MutableComponent(literal, key, fallback, args);
        c.style = style;
        // Each sibling is copied in turn here, while the game's copy puts the same sibling objects
        // into a new list.
        for (Component s : siblings) c.siblings.add(s.copy());
        return c;
    }

    /** This component's own text (without siblings): the literal, or the translation with its arguments filled in. */
    public String getContentsString() {
        if (literal != null) return literal;
        Language lang = Language.getInstance();
        String format = fallback != null ? lang.getOrDefault(key, fallback) : lang.getOrDefault(key);
        return format(format, args);
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(getContentsString());
        for (Component s : siblings) sb.append(s.getString());
        return sb.toString();
    }

    /** Fills %s (in order), %n$s (by position) and %% of a translation; an unmatched placeholder stays as written. */
    static String format(String format, Object[] args) {
        // When a placeholder has no matching argument, or a % is followed by something other than
        // s, %, or n$s, the game shows the whole translation unformatted; this stub still fills
        // every placeholder it can and writes only the unmatched one as it stands.
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (c != '%' || i + 1 >= format.length()) {
                out.append(c);
                continue;
            }
            char d = format.charAt(i + 1);
            if (d == '%') {
                out.append('%');
                i++;
                continue;
            }
            if (d == 's') {
                out.append(next < args.length ? argString(args[next]) : "%s");
                next++;
                i++;
                continue;
            }
            int j = i + 1;
            while (j < format.length() && Character.isDigit(format.charAt(j))) j++;
            if (j > i + 1 && j + 1 < format.length() && format.charAt(j) == '$' && format.charAt(j + 1) == 's') {
                int index = Integer.parseInt(format.substring(i + 1, j)) - 1;
                out.append(index >= 0 && index < args.length ? argString(args[index]) : format.substring(i, j + 2));
                i = j + 1;
                continue;
            }
            out.append(c);
        }
        return out.toString();
    }

    private static String argString(Object arg) {
        return arg instanceof Component c ? c.getString() : String.valueOf(arg);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof MutableComponent m && Objects.equals(literal, m.literal)
                && Objects.equals(key, m.key) && Objects.equals(fallback, m.fallback) && Arrays.equals(args, m.args)
                && style.equals(m.style) && siblings.equals(m.siblings);
    }

    @Override
    public int hashCode() { return Objects.hash(literal, key, fallback, Arrays.hashCode(args), style, siblings); }

    @Override
    public String toString() { return getString(); }
}
