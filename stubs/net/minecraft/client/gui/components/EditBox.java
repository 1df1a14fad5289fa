// Stand-in for net.minecraft.client.gui.components.EditBox (a one-line text field): real text editing with a cursor,
// filter, max length and responder; only what the mod calls.
package net.minecraft.client.gui.components;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private boolean bordered = true;
    private int textColor = 0xFFE0E0E0;
    @Nullable
    private Component hint;
    @Nullable
    private Consumer<String> responder;
    private Predicate<String> filter = Objects::nonNull;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(@Nullable Consumer<String> responder) { this.responder = responder; }

    public void setFilter(Predicate<String> filter) { this.filter = filter; }

    public void setBordered(boolean bordered) { this.bordered = bordered; }

    public void setTextColor(int color) { this.textColor = color; }

    public void setHint(Component hint) { this.hint = hint; }

    public void setMaxLength(int max) {
        maxLength = max;
        if (value.length() > max) {
            value = value.substring(0, max);
            onValueChange();
        }
        cursor = Math.min(cursor, value.length());
    }

    public String getValue() { return value; }

    /** Sets the text (cut to the max length) when the filter accepts it, cursor at the end; the responder hears it. */
    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        onValueChange();
    }

    /** Inserts at the cursor (cut to what fits); refused when the filter rejects the result. */
    private void insertText(String text) {
        StringBuilder clean = new StringBuilder();
        text.codePoints().filter(cp -> cp >= 32 && cp != 127 && cp != '§').forEach(clean::appendCodePoint);
        int room = maxLength - value.length();
        String add = clean.length() > room ? clean.substring(0, Math.max(0, room)) : clean.toString();
        if (add.isEmpty()) return;
        String next = value.substring(0, cursor) + add + value.substring(cursor);
        if (!filter.test(next)) return;
        value = next;
        cursor += add.length();
        onValueChange();
    }

    private void deleteChars(int count) {
        if (value.isEmpty() || count == 0) return;
        int from = count < 0 ? Math.max(0, cursor + count) : cursor;
        int to = count < 0 ? cursor : Math.min(value.length(), cursor + count);
        if (from == to) return;
        String next = value.substring(0, from) + value.substring(to);
        if (!filter.test(next)) return;
        value = next;
        cursor = from;
        onValueChange();
    }

    private void onValueChange() {
        if (responder != null) responder.accept(value);
    }

    private void moveCursorTo(int pos) { cursor = Math.max(0, Math.min(value.length(), pos)); }

    /** Backspace, Delete, Left, Right, Home and End edit while focused. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        // Only these six keys work here; the game's field also handles Shift selection, Ctrl word
        // steps, select all and the clipboard.
        if (!visible || !isFocused()) return false;
        switch (event.key()) {
            case 259 -> { deleteChars(-1); return true; }
            case 261 -> { deleteChars(1); return true; }
            case 262 -> { moveCursorTo(cursor + 1); return true; }
            case 263 -> { moveCursorTo(cursor - 1); return true; }
            case 268 -> { moveCursorTo(0); return true; }
            case 269 -> { moveCursorTo(value.length()); return true; }
            default -> { return false; }
        }
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!visible || !isFocused()) return false;
        int cp = event.codepoint();
        if (cp < 32 || cp == 127 || cp == '§') return false;
        insertText(Character.toString(cp));
        return true;
    }

    /** A click inside focuses the box and puts the cursor at the clicked character. */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!visible || !isMouseOver(event.x(), event.y())) return false;
        setFocused(true);
        int textX = getX() + (bordered ? 4 : 0);
        // The cursor comes from a fixed 6 px per character with no scroll offset, while the game
        // measures the shown text with the real font.
        moveCursorTo((int) Math.round((event.x() - textX) / Font.CHAR_WIDTH));
        return true;
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return super.isMouseOver(mouseX, mouseY);
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Only the text or hint is kept; no border, background or cursor is drawn, and long text
        // is not scrolled to keep the cursor in view as in the game.
        int tx = getX() + (bordered ? 4 : 0);
        int ty = getY() + (bordered ? (height - 8) / 2 : 0);
        if (value.isEmpty() && hint != null && !isFocused()) g.text(font, hint, tx, ty, textColor, true);
        else g.text(font, value, tx, ty, textColor, true);
    }
}
