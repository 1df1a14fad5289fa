/*
 * Base for grid-menu screens that pair a search box with a scrollable item grid whose geometry
 * subclasses supply. Every way of scrolling (wheel, PgUp/PgDn, clicking and dragging the bar) goes
 * through scrollTo, which clamps to [0, maxRow] and calls sendScroll only when the row really
 * changes. Editing the search text resets the row to 0 and also sends, so the server always gets
 * the row and the text together. initSearchBox must run before any input arrives, because the
 * input handlers use search directly.
 */
package com.dradavio.client;

import com.dradavio.network.MenuScrollPayload;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import org.lwjgl.glfw.GLFW;

/** Grid-menu screen base: a search box over a scrollable item grid. Scroll position and search text
 *  are sent to the server whenever they change. */
abstract class ScrollSearchScreen<T extends AbstractContainerMenu> extends GolemScreen<T>
{
    /**
     * Null until initSearchBox runs; it is replaced, not reused, each time the box is rebuilt.
     */
    protected EditBox search;

    /**
     * First visible grid row, kept within 0..maxRow by scrollTo and containerTick.
     */
    protected int row = 0;

    /**
     * Set by a left click on the bar and cleared by any mouse release.
     */
    private boolean dragging = false;

    protected ScrollSearchScreen(T menu, Inventory inv, Component title, int w, int h)
    {
        super(menu, inv, title, w, h);
    }

    // ---- subclass geometry ----
    protected abstract int visibleRows();

    protected abstract int maxRow();

    protected abstract int totalRows();

    protected abstract int scrollBarX();

    protected abstract int gridY();

    protected abstract boolean isOverScrollArea(double mx, double my);

    // ---- search box + scrolling (all state owned here) ----

    /** Build the search box at a screen-relative position, keeping the previous box's text. The
     *  responder is set after restoring the text, so restoring it sends nothing. */
    protected void initSearchBox(int relX, int relY, int w, String hintKey)
    {
        // Copies the text from the box being replaced, so rebuilding the screen does not clear the
        // search.
        String old = search != null ? search.getValue() : "";
        search = new EditBox(this.font, leftPos + relX, topPos + relY, w, 10, Component.translatable("gui.golem_logix.search"));
        search.setBordered(false);
        search.setMaxLength(48);
        search.setTextColor(0xFFE8D8B0);
        search.setHint(Component.translatable(hintKey).withStyle(ChatFormatting.DARK_GRAY));
        search.setValue(old);
        search.setResponder(s ->
        {
            row = 0;
            sendScroll();
        });
        addRenderableWidget(search);
    }

    protected void sendScroll()
    {
        ClientPacketDistributor.sendToServer(new MenuScrollPayload(menu.containerId, row, search.getValue()));
    }

    protected void scrollTo(int r)
    {
        // Example: with maxRow 5, a request for 8 becomes 5; repeated wheel steps at an end leave
        // r equal to row and send nothing.
        r = Math.max(0, Math.min(maxRow(), r));
        if (r != row)
        {
            row = r;
            sendScroll();
        }
    }

    /**
     * displayRow is passed in separately from row and is clamped to maxRow before the handle is
     * placed.
     */
    protected void drawScrollbar(GuiGraphicsExtractor g, int displayRow)
    {
        int sx = leftPos + scrollBarX();
        int gy = topPos + gridY();
        int h = visibleRows() * 18;
        GolemGui.inset(g, sx - 1, gy - 1, 8, h + 2);
        int max = maxRow();
        if (max > 0)
        {
            // The handle height is in proportion to visible/total rows, with a minimum of 12 px: 4
            // visible of 10 total gives h = 72 and a handle of 28; with max 6 and displayRow 3, hy
            // = gy + 44·3/6 = gy + 22.
            int handle = Math.max(12, h * visibleRows() / Math.max(1, totalRows()));
            int hy = gy + (h - handle) * Math.min(displayRow, max) / max;
            g.fill(sx, hy, sx + 6, hy + handle, 0xFFB8862B);
            g.fill(sx, hy, sx + 6, hy + 1, 0xFFF2D070);
            g.fill(sx, hy + handle - 1, sx + 6, hy + handle, 0xFF6E4E17);
        }
        else
        {
            // With nothing to scroll, the whole track is filled dark and no handle is drawn.
            g.fill(sx, gy, sx + 6, gy + h, 0xFF6E4E17);
        }
    }

    /** Keep `row` within maxRow when the list shrinks. */
    @Override
    protected void containerTick()
    {
        super.containerTick();
        // This only clamps locally and sends nothing.
        if (row > maxRow())
        {
            row = maxRow();
        }
    }

    // ---- scrollbar drag + input plumbing ----

    private boolean overScrollbar(double mx, double my)
    {
        int sx = leftPos + scrollBarX();
        int gy = topPos + gridY();
        // The hit box runs from sx - 1 to sx + 6, one pixel wider on each side than the 6 px bar.
        return mx >= sx - 1 && mx < sx + 7 && my >= gy && my < gy + visibleRows() * 18;
    }

    private void dragScrollbar(double my)
    {
        int gy = topPos + gridY();
        int h = visibleRows() * 18;
        // The fraction of the track height is clamped to [0, 1] and scaled to a row: a point 36 px
        // down a 72 px track with maxRow 6 gives row 3.
        double f = (my - gy) / h;
        scrollTo((int) Math.round(Math.max(0, Math.min(1, f)) * maxRow()));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean dbl)
    {
        double mx = click.x();
        double my = click.y();
        int button = click.button();
        // A drag starts only when there is something to scroll; otherwise the click falls through.
        if (button == 0 && overScrollbar(mx, my) && maxRow() > 0)
        {
            dragging = true;
            dragScrollbar(my);
            return true;
        }
        // Right-click empties the search box, like Minecraft's creative tab search.
        if (button == 1 && search.isMouseOver(mx, my))
        {
            search.setValue("");
            return true;
        }
        // The click is passed on first, and focus is dropped afterwards, so clicking elsewhere
        // still reaches slots and widgets.
        boolean handled = super.mouseClicked(click, dbl);
        if (!search.isMouseOver(mx, my) && search.isFocused())
        {
            search.setFocused(false); // click-away releases focus WITHOUT eating the click
        }
        return handled;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent click, double dx, double dy)
    {
        if (dragging)
        {
            dragScrollbar(click.y());
            return true;
        }
        return super.mouseDragged(click, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click)
    {
        dragging = false;
        return super.mouseReleased(click);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy)
    {
        if (sy != 0 && isOverScrollArea(mx, my))
        {
            // signum keeps fractional (smooth) scroll deltas at one step per event; shift pages.
            int step = Minecraft.getInstance().hasShiftDown() ? visibleRows() : 1;
            // A positive sy (wheel up) lowers the row; with shift held, one notch moves a whole
            // page.
            scrollTo(row - (int) Math.signum(sy) * step);
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean keyPressed(KeyEvent key)
    {
        int code = key.key();
        // ESC always closes, even with the search focused.
        if (code == GLFW.GLFW_KEY_ESCAPE)
        {
            return super.keyPressed(key); // onClose
        }
        if (search.isFocused())
        {
            search.keyPressed(key);
            // The box's own return value is ignored, so screen key bindings never fire while
            // typing.
            return true; // swallow everything else so typing can't trigger screen keys
        }
        if (code == GLFW.GLFW_KEY_PAGE_DOWN || code == GLFW.GLFW_KEY_PAGE_UP) // PgDn / PgUp
        {
            scrollTo(row + (code == GLFW.GLFW_KEY_PAGE_DOWN ? visibleRows() : -visibleRows()));
            return true;
        }
        return super.keyPressed(key);
    }

    @Override
    public boolean charTyped(CharacterEvent chr)
    {
        if (search.isFocused())
        {
            // Typed characters go only to the focused box; otherwise they pass to the screen.
            return search.charTyped(chr);
        }
        return super.charTyped(chr);
    }
}
