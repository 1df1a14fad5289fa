/*
 * Draws the map mode of a research book and turns mouse input into pan, zoom and entry opens,
 * keeping one pan and zoom slot per category in parallel arrays. drawMap paints the header, the
 * clipped tiled backdrop and edge fade, links, nodes, zoom label, the no-source banner and the
 * search rows, and records the hover tooltip and banner width that later clicks read. Every node
 * position follows one formula, screen = viewport centre + (grid * SPACING + pan) * zoom, shared
 * by drawing, click hit tests and cursor-anchored zooming. Search results are memoized by
 * normalized query, so the drawn rows and the click handler see one list. A click on the map needs
 * startDrag first, then any mouseDragged calls, then mouseReleased.
 */
package com.dradavio.client.book;

import com.dradavio.system.SourceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

/**
 * Map-mode renderer + interactions for {@link BookScreen}: the scrolling,
 * zoomable research canvas with its edge fade, drifting background and links,
 * the live search-result overlay, the no-source banner, and all the map-space
 * input. Keeps per-category pan/zoom plus a few render caches, so the screen
 * just delegates here and keeps draw order, viewport ownership and the shared tooltip.
 */
final class BookMapView {

    private static final Identifier MAP_BG = BookLayout.tex("map_bg");
    /**
     * The node sheet holds four 26-pixel sprites side by side: index 0 normal, 1 hovered, 2 gold,
     * 3 the unread pulse overlay.
     */
    private static final Identifier NODES = BookLayout.tex("nodes");

    /**
     * NODE is both the sprite side and the hit-box side at zoom 1; SPACING converts one grid unit
     * of an entry's x or y into world pixels.
     */
    private static final int NODE = 26;
    private static final int SPACING = 46;
    private static final double MIN_ZOOM = 0.4, MAX_ZOOM = 2.2;

    // Map viewport (content-local): x 8..372, y 30..230.
    private static final int AX = 8, AY = 30, AW = 364, AH = 200;

    // "No source provider" banner.
    private static final int BANNER_X = 14, BANNER_Y = 210, BANNER_H = 15, BANNER_MAX_W = 286;

    // Static search strings, built once.
    private static final Component SEARCH_NOTHING = Component.translatable("gui.golem_logix.book.nothing");
    /**
     * The second tooltip line is one of these two, chosen by whether the entry id is in the
     * visited set.
     */
    private static final Component TIP_READ = Component.translatable("gui.golem_logix.book.read")
        .withStyle(ChatFormatting.DARK_GRAY);
    private static final Component TIP_NEW = Component.translatable("gui.golem_logix.book.new")
        .withStyle(ChatFormatting.AQUA);

    // No-source-provider banner (static, so build once).
    private static final Component NO_MAGIC_BANNER = Component.translatable("gui.golem_logix.book.no_magic_banner");
    /**
     * Replaces the node tooltip while the cursor is over the banner.
     */
    private static final List<Component> NO_MAGIC_TIP = List.of(
        Component.translatable("gui.golem_logix.book.no_magic_tip.1").withStyle(ChatFormatting.GOLD),
        Component.translatable("gui.golem_logix.book.no_magic_tip.2").withStyle(ChatFormatting.GRAY),
        Component.translatable("gui.golem_logix.book.no_magic_tip.3").withStyle(ChatFormatting.AQUA));

    /**
     * Pan is in unzoomed world pixels, one slot per category; the arrays have at least one slot,
     * so index 0 is valid even with no categories.
     */
    private final double[] panX, panY;
    private final double[] zoom;

    /**
     * dragging is set only by startDrag; dragMoved sums |dx|+|dy| over a drag so mouseReleased can
     * tell a click from a real drag.
     */
    private boolean dragging = false;
    private double dragMoved;

    // Memo of the filtered search results (keyed on the normalized query string),
    // so the result rows and the click handler share one scan.
    private String lastSearchQuery = null;
    /**
     * Holds the list last returned for lastSearchQuery; empty until the first query of two or more
     * characters.
     */
    private List<BookModel.Entry> cachedSearch = List.of();

    // Node-tooltip memo: rebuilt only when the hovered node or its read-state
    // changes. hoverTip is cleared whenever a frame ends without a node hovered.
    private List<Component> hoverTip = null;
    /**
     * The cached entry is compared by reference, together with its read state, to decide whether
     * the tooltip list needs rebuilding.
     */
    private BookModel.Entry cachedHoverEntry = null;
    private boolean cachedHoverVisited = false;
    private List<Component> cachedHoverTip = null;

    /**
     * Long.MIN_VALUE never equals a rounded percent, so the first zoomLabel call always builds the
     * text.
     */
    private long cachedZoomPct = Long.MIN_VALUE;
    private Language cachedZoomLang = null;
    private String cachedZoomText = "";

    // Cached no-source banner width (0 when it isn't drawn) so clicks hit
    // exactly what's on screen without re-measuring each interaction.
    private int lastBannerW = 0;

    /**
     * Arrays are sized before centering because centerMap writes into them; zoom starts at 1.0 for
     * every category.
     */
    BookMapView(BookModel book) {
        int n = Math.max(1, book.categories.size());
        panX = new double[n];
        panY = new double[n];
        zoom = new double[n];
        Arrays.fill(zoom, 1.0);
        for (int i = 0; i < book.categories.size(); i++) centerMap(book, i);
    }

    /**
     * Sets the pan so the centre of the category's bounding box lands at the viewport centre.
     * Example: entries spanning x 0..4 give centre 2, so panX = -92 and an entry at x=2 maps to
     * (92 - 92) * zoom = 0 offset. An empty category keeps pan 0.
     */
    private void centerMap(BookModel book, int cat) {
        if (book.categories.isEmpty()) return;
        List<BookModel.Entry> entries = book.categories.get(cat).entries;
        if (entries.isEmpty()) return;
        // Sentinels that any real grid coordinate replaces on the first entry.
        double minX = 1e9, maxX = -1e9, minY = 1e9, maxY = -1e9;
        for (BookModel.Entry e : entries) {
            minX = Math.min(minX, e.x);
            maxX = Math.max(maxX, e.x);
            minY = Math.min(minY, e.y);
            maxY = Math.max(maxY, e.y);
        }
        panX[cat] = -(minX + maxX) / 2.0 * SPACING;
        panY[cat] = -(minY + maxY) / 2.0 * SPACING;
    }

    /**
     * Forces the next searchResults call to rescan, even for an unchanged query.
     */
    void invalidateSearch() {
        lastSearchQuery = null;
    }

    /**
     * Valid for the last drawMap call; null when nothing with a tooltip was hovered.
     */
    List<Component> hoverTip() {
        return hoverTip;
    }

    /**
     * Example with cx=190, e.x=1, panX=-92, zoom 1.5: (46 - 92) * 1.5 = -69, so the node centre is
     * at x 121.
     */
    private int nodeX(BookModel.Entry e, int categoryIndex, int cx) {
        return cx + (int) Math.round((e.x * SPACING + panX[categoryIndex]) * zoom[categoryIndex]);
    }

    private int nodeY(BookModel.Entry e, int categoryIndex, int cy) {
        return cy + (int) Math.round((e.y * SPACING + panY[categoryIndex]) * zoom[categoryIndex]);
    }

    /**
     * Half-open bounds, so the right and bottom edges (x 372, y 230) are outside.
     */
    private boolean inMapArea(double bx, double by) {
        return bx >= AX && bx < AX + AW && by >= AY && by < AY + AH;
    }

    /**
     * mx and my are in the same content-local space as the viewport constants; categoryIndex must
     * be the index of cat so pan and zoom match.
     */
    void drawMap(GuiGraphicsExtractor g, Font font, BookModel book, BookModel.Category cat, int categoryIndex,
                 Set<String> visited, String query, int mx, int my, float partial) {
        // Clears the tooltip so a node tip from an earlier frame is not shown with no map.
        if (cat == null) {
            hoverTip = null;
            return;
        }

        g.text(font, cat.title, 12, 10, 0xFFF2D070, false);
        // The blurb fills the gap between the title and x 244; a long title makes the width zero
        // or less and the blurb is skipped.
        int blurbX = 12 + font.width(cat.title) + 8;
        int blurbMaxW = 244 - blurbX;
        if (blurbMaxW > 0 && cat.blurb != null && !cat.blurb.isEmpty())
            g.text(font, font.plainSubstrByWidth(cat.blurb, blurbMaxW), blurbX, 10, 0xFF9A8E78, false);
        // Two nested fills draw a bordered box at the header's right.
        g.fill(250, 6, 364, 22, 0xFF1A0F08);
        g.fill(251, 7, 363, 21, 0xFF0B1620);

        // Clip to the map area; the drifting background is the backdrop,
        // nodes and links paint directly on it.
        g.enableScissor(AX, AY, AX + AW, AY + AH);

        // Background: the tiling texture is seamless by itself, drifting with the pan.
        int shiftX = Math.floorMod(Math.round(panX[categoryIndex] * zoom[categoryIndex]), 256);
        // floorMod keeps the tile offset in 0..255 for negative pans too; example: pan * zoom =
        // -300 gives 212, so the first tile starts at AX - 44 and covers the left edge.
        int shiftY = Math.floorMod(Math.round(panY[categoryIndex] * zoom[categoryIndex]), 256);
        // Starting one tile left and up of the offset guarantees the viewport has no uncovered
        // strip.
        for (int tx = AX + shiftX - 256; tx < AX + AW; tx += 256)
            for (int ty = AY + shiftY - 256; ty < AY + AH; ty += 256)
                g.blit(RenderPipelines.GUI_TEXTURED, MAP_BG, tx, ty, 0, 0, 256, 256, 256, 256);

        // Rim gradient: a dark halo hugging every edge.
        int rim = 14;
        // Black with alpha stepping down from 150 at the edge to 10 at i=13; corners get
        // overlapping fills from two sides and come out darker.
        for (int i = 0; i < rim; i++) {
            int a = (int) (150.0f * (1f - i / (float) rim)) << 24;
            g.fill(AX + i, AY, AX + i + 1, AY + AH, a);
            g.fill(AX + AW - i - 1, AY, AX + AW - i, AY + AH, a);
            g.fill(AX, AY + i, AX + AW, AY + i + 1, a);
            g.fill(AX, AY + AH - i - 1, AX + AW, AY + AH - i, a);
        }

        // Viewport centre (190, 130); mouseReleased and mouseScrolled rebuild the same centre so
        // hit tests match the drawing.
        int cx = AX + AW / 2;
        int cy = AY + AH / 2;

        // Links (right-angle paths: horizontal, then vertical).
        drawLinks(g, book, cat, categoryIndex, visited, cx, cy);

        // Nodes.
        BookModel.Entry hovered = drawNodes(g, cat, categoryIndex, visited, cx, cy, mx, my, partial);

        // Released before the label, banner and search rows; the search rows start at y 24, above
        // the clipped area.
        g.disableScissor();

        // Zoom percentage.
        String zoomText = zoomLabel(Math.round(zoom[categoryIndex] * 100.0));
        // Right-aligned 6 pixels inside the viewport's right edge, 12 pixels above its bottom.
        g.text(font, zoomText, AX + AW - 6 - font.width(zoomText), AY + AH - 12, 0xFF6FA5B5, true);

        // Mouse hover tooltip — rebuilt only when the hovered node/read-state changes.
        if (hovered != null) {
            boolean isVisited = visited.contains(hovered.id);
            // Rebuilds when a different entry is hovered or the same entry changes read state, for
            // example after it is opened.
            if (hovered != cachedHoverEntry || isVisited != cachedHoverVisited) {
                cachedHoverEntry = hovered;
                cachedHoverVisited = isVisited;
                cachedHoverTip = List.of(
                    Component.literal(hovered.title).withStyle(ChatFormatting.GOLD),
                    isVisited ? TIP_READ : TIP_NEW);
            }
            hoverTip = cachedHoverTip;
        } else {
            hoverTip = null;
        }

        // "No source provider" banner: drawn while no source-providing mod is loaded
        // and the cryo pump is enabled.
        if (!SourceHelper.hasSourceProviderMod() && SourceHelper.cryoPumpEnabled()) {
            // Truncates the label so the banner, label plus 6 pixels of padding per side, never
            // exceeds BANNER_MAX_W.
            String label = font.plainSubstrByWidth(NO_MAGIC_BANNER.getString(), BANNER_MAX_W - 12);
            int bw = font.width(label) + 12;
            // Stored so clickNoMagicBanner tests the width drawn this frame.
            lastBannerW = bw;
            boolean hoverBanner = mx >= BANNER_X && mx < BANNER_X + bw
                && my >= BANNER_Y && my < BANNER_Y + BANNER_H;
            // Three nested fills: dark outer border, orange rim that brightens on hover, dark
            // inner panel.
            g.fill(BANNER_X, BANNER_Y, BANNER_X + bw, BANNER_Y + BANNER_H, 0xF01A0F08);
            g.fill(BANNER_X + 1, BANNER_Y + 1, BANNER_X + bw - 1, BANNER_Y + BANNER_H - 1,
                hoverBanner ? 0xFFFFB84D : 0xFFD88B28);
            g.fill(BANNER_X + 2, BANNER_Y + 2, BANNER_X + bw - 2, BANNER_Y + BANNER_H - 2,
                hoverBanner ? 0xF035200C : 0xF0241508);
            g.text(font, label, BANNER_X + 6, BANNER_Y + 4,
                hoverBanner ? 0xFFFFE6A3 : 0xFFFFC458, false);
            // The banner tooltip wins over a node tooltip; drawSearchResults runs after and can
            // still clear it.
            if (hoverBanner) hoverTip = NO_MAGIC_TIP;
        } else {
            lastBannerW = 0;
        }

        // Drawn last so the result rows overlay the map and banner.
        drawSearchResults(g, font, book, query, mx, my);
    }

    /**
     * Draws a link only when both ends are visible and in this category; its colour is bright once
     * the parent is visited. The path runs horizontally at the parent's y to the child's x, then
     * vertically to the child.
     */
    private void drawLinks(GuiGraphicsExtractor g, BookModel book, BookModel.Category cat, int categoryIndex,
                           Set<String> visited, int cx, int cy) {
        for (BookModel.Entry e : cat.entries) {
            if (!e.visible()) continue;
            for (String pid : e.parents) {
                BookModel.Entry parent = book.byId.get(pid);
                if (parent == null || parent.category != cat || !parent.visible()) continue;
                int c = visited.contains(parent.id) ? 0xFF38D9D6 : 0xFF1F5560;
                int x1 = nodeX(parent, categoryIndex, cx), y1 = nodeY(parent, categoryIndex, cy);
                int x2 = nodeX(e, categoryIndex, cx), y2 = nodeY(e, categoryIndex, cy);
                line(g, x1, y1, x2, y1, c);
                line(g, x2, y1, x2, y2, c);
                // A 4x4 square marks the elbow where the two segments meet.
                g.fill(x2 - 2, y1 - 2, x2 + 2, y1 + 2, c);
            }
        }
    }

    /**
     * Returns the hovered entry; if hit boxes overlap, the later entry in list order wins.
     */
    private BookModel.Entry drawNodes(GuiGraphicsExtractor g, BookModel.Category cat, int categoryIndex,
                                      Set<String> visited, int cx, int cy, int mx, int my, float partial) {
        BookModel.Entry hovered = null;
        // Without a level the time stays 0, so the pulse then moves only with the partial tick.
        long time = Minecraft.getInstance().level != null
            ? Minecraft.getInstance().level.getGameTime() : 0L;
        float z = (float) zoom[categoryIndex];
        // Half the scaled hit-box side; at zoom 0.4 it is 5.2 pixels.
        double half = NODE * z / 2.0;
        // Hover counts only inside the viewport, since nodes outside it are clipped away.
        boolean inside = inMapArea(mx, my);
        for (BookModel.Entry e : cat.entries) {
            if (!e.visible()) continue;
            int ncx = nodeX(e, categoryIndex, cx);
            int ncy = nodeY(e, categoryIndex, cy);
            boolean hover = inside && Math.abs(mx - ncx) <= half && Math.abs(my - ncy) <= half;
            if (hover) hovered = e;
            // Gold entries always use sprite 2, so they show no hover sprite.
            int sprite = e.gold ? 2 : (hover ? 1 : 0);
            // The translate-then-scale pose centres the 26-pixel sprite on the node and scales it
            // and the 16-pixel item icon with zoom.
            g.pose().pushMatrix();
            g.pose().translate(ncx, ncy);
            g.pose().scale(z, z);
            // The u offset picks one sprite from the 104x26 sheet.
            g.blit(RenderPipelines.GUI_TEXTURED, NODES, -13, -13, sprite * NODE, 0, NODE, NODE, NODE * 4, NODE);
            g.item(e.icon, -8, -8);
            if (!visited.contains(e.id)) {
                // Alpha swings between 0 and 0.7; adding e.x + e.y to the phase keeps neighbouring
                // unread nodes out of step.
                float pulse = 0.35f + 0.35f * (float) Math.sin((time + partial) * 0.15 + e.x + e.y);
                g.blit(RenderPipelines.GUI_TEXTURED, NODES, -13, -13, NODE * 3, 0, NODE, NODE, NODE * 4, NODE, ARGB.white(pulse));
            }
            g.pose().popMatrix();
        }
        return hovered;
    }

    /** Zoom percent label, rebuilt only when the rounded percent or language changes. */
    private String zoomLabel(long pct) {
        // The language is compared by reference so a language switch rebuilds the translated
        // label.
        Language lang = Language.getInstance();
        if (pct != cachedZoomPct || lang != cachedZoomLang) {
            cachedZoomPct = pct;
            cachedZoomLang = lang;
            cachedZoomText = Component.translatable("gui.golem_logix.book.zoom", pct).getString();
        }
        return cachedZoomText;
    }

    /**
     * Meant for horizontal or vertical segments, as drawLinks passes; a zero-width segment becomes
     * a 2-pixel core inside a 4-pixel glow.
     */
    private static void line(GuiGraphicsExtractor g, int x1, int y1, int x2, int y2, int c) {
        // One core rect plus one translucent glow rect per segment.
        int minX = Math.min(x1, x2), maxX = Math.max(x1, x2);
        int minY = Math.min(y1, y2), maxY = Math.max(y1, y2);
        g.fill(minX - 1, minY - 1, maxX + 1, maxY + 1, c);
        // Keeps the link's RGB and replaces its alpha with 0x18.
        g.fill(minX - 2, minY - 2, maxX + 2, maxY + 2, (c & 0xFFFFFF) | 0x18000000);
    }

    /** Entries matching the query (trimmed and lowercased here) across every category:
     *  title matches first, then body-text-only matches, capped. */
    List<BookModel.Entry> searchResults(BookModel book, String rawQuery) {
        // A null query normalizes like an empty one.
        String q = rawQuery == null ? "" : rawQuery.trim().toLowerCase(Locale.ROOT);
        // Repeating the same normalized query returns the memo without scanning.
        if (q.equals(lastSearchQuery)) return cachedSearch;
        lastSearchQuery = q;
        // Queries under two characters give an empty list and still update the memo, so repeats
        // hit it.
        if (q.length() < 2) return cachedSearch = List.of();
        List<BookModel.Entry> titleMatches = new ArrayList<>();
        List<BookModel.Entry> bodyMatches = new ArrayList<>();
        for (BookModel.Category c : book.categories)
            for (BookModel.Entry e : c.entries) {
                if (!e.visible()) continue;
                // An entry lands in at most one list, with a title match taking precedence over a
                // body match.
                if (e.lowerTitle.contains(q)) titleMatches.add(e);
                else if (e.searchText.contains(q)) bodyMatches.add(e);
            }
        // Nine rows of 16 pixels starting at y 24 end at y 168.
        int cap = 9;
        List<BookModel.Entry> out = new ArrayList<>(Math.min(cap, titleMatches.size() + bodyMatches.size()));
        for (BookModel.Entry e : titleMatches) { if (out.size() >= cap) break; out.add(e); }
        for (BookModel.Entry e : bodyMatches) { if (out.size() >= cap) break; out.add(e); }
        return cachedSearch = out;
    }

    /**
     * Rows are 190 pixels wide at x 180..370, 16 pixels tall, stacked from y 24.
     */
    private void drawSearchResults(GuiGraphicsExtractor g, Font font, BookModel book, String query, int mx, int my) {
        List<BookModel.Entry> res = searchResults(book, query);
        // Uses the same trimmed two-character threshold as searchResults, so "nothing" appears
        // only for queries that were actually searched.
        if (res.isEmpty() && query != null && query.trim().length() >= 2) {
            // Nothing found for the query: say so.
            g.fill(180, 24, 370, 38, 0xF0101820);
            g.text(font, SEARCH_NOTHING, 186, 28, 0xFF9A8E78, false);
            // Hovering the panel clears any node tooltip so it does not draw over the panel.
            if (mx >= 180 && mx < 370 && my >= 24 && my < 38) hoverTip = null;
            return;
        }
        int y = 24;
        for (BookModel.Entry e : res) {
            // Row bounds match clickSearchResults exactly, so what is highlighted is what gets
            // clicked.
            boolean hover = mx >= 180 && mx < 370 && my >= y && my < y + 16;
            if (hover) hoverTip = null;
            g.fill(180, y, 370, y + 16, hover ? 0xF0233444 : 0xF0101820);
            g.item(e.icon, 182, y);
            // Title truncated to 120 pixels at x 202; category name truncated to 50 pixels at x
            // 324.
            g.text(font, font.plainSubstrByWidth(e.title, 120), 202, y + 4, hover ? 0xFF38D9D6 : 0xFFE8D8B0, false);
            g.text(font, font.plainSubstrByWidth(e.category.title, 50), 324, y + 4, 0xFF6C7A86, false);
            y += 16;
        }
    }

    /** Click the no-source banner; returns true when it was hit and an entry was opened. */
    boolean clickNoMagicBanner(BookModel book, double bx, double by, Consumer<BookModel.Entry> onOpen) {
        // lastBannerW of 0 means no banner was drawn last frame; the conditions are rechecked
        // because they may change between frames.
        if (lastBannerW > 0 && !SourceHelper.hasSourceProviderMod() && SourceHelper.cryoPumpEnabled()
            && bx >= BANNER_X && bx < BANNER_X + lastBannerW
            && by >= BANNER_Y && by < BANNER_Y + BANNER_H) {
            // The free-mode entry if it's visible, otherwise the source entry.
            BookModel.Entry e = book.byId.get("free_mode");
            // Falls back to the "source" entry when "free_mode" is missing or hidden; if neither
            // exists the click is not consumed.
            if (e == null || !e.visible()) e = book.byId.get("source");
            if (e != null) {
                onOpen.accept(e);
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the memoized list, so clicks hit the rows drawn last frame without a rescan.
     */
    boolean clickSearchResults(BookModel book, String query, double bx, double by, Consumer<BookModel.Entry> onOpen) {
        List<BookModel.Entry> res = searchResults(book, query);
        int y = 24;
        for (BookModel.Entry e : res) {
            if (bx >= 180 && bx < 370 && by >= y && by < y + 16) {
                onOpen.accept(e);
                return true;
            }
            y += 16;
        }
        return false;
    }

    /**
     * Returns true to consume the press only when it lands inside the viewport and a category
     * exists.
     */
    boolean startDrag(int categoryCount, double bx, double by) {
        if (categoryCount > 0 && inMapArea(bx, by)) {
            dragging = true;
            dragMoved = 0;
            return true;
        }
        return false;
    }

    /**
     * Screen deltas are divided by k, then by zoom, to get world pixels; example: k=2, dx=10, zoom
     * 0.5 moves the pan by 10.
     */
    boolean mouseDragged(int categoryIndex, int categoryCount, float k, double dx, double dy) {
        if (dragging && categoryCount > 0) {
            panX[categoryIndex] += (dx / k) / zoom[categoryIndex];
            panY[categoryIndex] += (dy / k) / zoom[categoryIndex];
            // Counted in raw event units, before the k and zoom division.
            dragMoved += Math.abs(dx) + Math.abs(dy);
            clampPan(categoryIndex);
            return true;
        }
        return false;
    }

    /** Keep the map anchored: the pan may range widely, but never runs off
     *  into empty map. */
    private void clampPan(int categoryIndex) {
        // X may range over -500..500 and Y over -300..300 world pixels, whatever the entries'
        // extent.
        double lim = 300;
        panX[categoryIndex] = Mth.clamp(panX[categoryIndex], -lim - 200.0, lim + 200.0);
        panY[categoryIndex] = Mth.clamp(panY[categoryIndex], -lim, lim);
    }

    /** Returns true when a click (a drag that barely moved) opened a node. */
    boolean mouseReleased(BookModel.Category cat, int categoryIndex, double bx, double by,
                          Consumer<BookModel.Entry> onOpen) {
        // A release with no drag started here is not consumed.
        if (!dragging) return false;
        dragging = false;
        // Total movement under 4 counts as a click; the first visible entry in list order whose
        // box holds the point is opened.
        if (dragMoved < 4 && cat != null && inMapArea(bx, by)) {
            int cx = AX + AW / 2, cy = AY + AH / 2;
            // Same half box as drawNodes, so the clickable area matches the drawn node.
            double half = NODE * zoom[categoryIndex] / 2.0;
            for (BookModel.Entry e : cat.entries) {
                if (!e.visible()) continue;
                if (Math.abs(bx - nodeX(e, categoryIndex, cx)) <= half
                    && Math.abs(by - nodeY(e, categoryIndex, cy)) <= half) {
                    onOpen.accept(e);
                    return true;
                }
            }
        }
        return false;
    }

    boolean mouseScrolled(int categoryIndex, int categoryCount, double bx, double by, double scrollY) {
        // Scroll outside the viewport or with zero delta is ignored, leaving it for other
        // handlers.
        if (categoryCount > 0 && scrollY != 0 && inMapArea(bx, by)) {
            // Zoom where the cursor is: keep the world point under it fixed
            // (screen = cx + (pan + world) * zoom, on both axes).
            int cx = AX + AW / 2, cy = AY + AH / 2;
            double z1 = zoom[categoryIndex];
            // Each scroll event scales by 1.15 or 1/1.15 whatever its magnitude, clamped to
            // 0.4..2.2; from 1.0 one step up gives 1.15.
            double z2 = Mth.clamp(z1 * Math.pow(1.15, Math.signum(scrollY)), MIN_ZOOM, MAX_ZOOM);
            // wx is the world point under the cursor, solved from the screen formula at the old
            // zoom.
            double wx = (bx - cx) / z1 - panX[categoryIndex];
            double wy = (by - cy) / z1 - panY[categoryIndex];
            zoom[categoryIndex] = z2;
            // Example: cursor 46 pixels right of centre, pan 0, zoom 1 to 1.15: wx = 46, new pan =
            // 40 - 46 = -6, and (46 - 6) * 1.15 = 46 keeps the point under the cursor.
            panX[categoryIndex] = (bx - cx) / z2 - wx;
            panY[categoryIndex] = (by - cy) / z2 - wy;
            // Clamping can shift the view, so near the pan limits the anchored point may drift.
            clampPan(categoryIndex);
            return true;
        }
        return false;
    }
}
