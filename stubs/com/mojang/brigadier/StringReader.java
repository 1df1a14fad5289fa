// Stand-in for com.mojang.brigadier.StringReader (a cursor over command input): what the argument types here read.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public void skip() {
        cursor++;
    }

    /** Reads up to the next space (a "word"). */
    public String readUnquotedString() {
        // Stops only at a space, whereas Brigadier stops at any character but letters, digits and
        // _-.+
        int start = cursor;
        while (canRead() && peek() != ' ') cursor++;
        return string.substring(start, cursor);
    }

    /** A "double quoted" string with \ escapes, or a word. */
    public String readString() throws CommandSyntaxException {
        // Unlike Brigadier, single quotes are not recognised and any escaped character is kept.
        if (!canRead() || peek() != '"') return readUnquotedString();
        skip();
        StringBuilder out = new StringBuilder();
        boolean escaped = false;
        while (canRead()) {
            char c = string.charAt(cursor++);
            if (escaped) {
                out.append(c);
                escaped = false;
            } else if (c == '\\') {
                escaped = true;
            } else if (c == '"') {
                return out.toString();
            } else {
                out.append(c);
            }
        }
        throw new CommandSyntaxException("Unclosed quoted string at position " + cursor);
    }

    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        String word = readUnquotedString();
        try {
            return Integer.parseInt(word);
        } catch (NumberFormatException e) {
            cursor = start;
            throw new CommandSyntaxException("Invalid integer '" + word + "' at position " + start);
        }
    }
}
