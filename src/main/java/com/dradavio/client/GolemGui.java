package com.dradavio.client;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Shared GUI drawing helpers and palette for Golem Logix screens: the wooden
 * panel with its brass bezel and rivets, recessed slots and fill bars.
 */
public final class GolemGui {

    private GolemGui() {}

    // --- Palette (ARGB) ----------------------------------------------------
    public static final int WOOD_DARK  = 0xFF1E140E;   // outermost rim
    public static final int WOOD       = 0xFF2E2016;   // panel body
    public static final int WOOD_LIGHT = 0xFF4A3322;   // inner highlight edge
    public static final int BRASS      = 0xFFB8862B;   // bezel primary
    public static final int BRASS_DARK = 0xFF6E4E17;   // bezel shadow / accents
    public static final int BRASS_L    = 0xFFF2D070;   // rivet glint
    public static final int COPPER     = 0xFFB87333;   // guardian-copper accent
    public static final int CYAN       = 0xFF38D9D6;   // governed / processing
    public static final int CYAN_DARK  = 0xFF1B6E6C;   // recessed display interior
    public static final int PARCHMENT  = 0xFFE8D8B0;   // inset name-plate
    public static final int SLOT_BG    = 0xFF140D09;   // recessed slot interior
    public static final int SLOT_EDGE_DARK  = 0xFF0B0705; // slot bevel — shadow
    public static final int SLOT_EDGE_LIGHT = 0xFF5A4230; // slot bevel — lit lip
    public static final int RED        = 0xFFE05A4F;
    public static final int GREEN      = 0xFF6FD68A;

    // --- Panels ------------------------------------------------------------

    /**
     * The master shell: dark-walnut rim, brass bezel, a shaded inner edge, wood
     * body and four rivets at the corners. Paints the whole GUI background.
     */
    public static void panel(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        // Each layer is one pixel inside the last, so the bezel is two pixels wide and the wood
        // body starts three pixels in; w and h below 8 leave the later fills inverted or empty.
        g.fill(x, y, x + w, y + h, WOOD_DARK);              // outer rim
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, BRASS_DARK); // bezel shadow
        g.fill(x + 2, y + 2, x + w - 2, y + h - 2, BRASS);      // brass body
        g.fill(x + 3, y + 3, x + w - 3, y + h - 3, WOOD);       // wood body
        // top/left shadow on the body
        g.fill(x + 3, y + 3, x + w - 3, y + 4, WOOD_DARK);
        // The shadow strips are painted after the body so they sit on top of it; reordering hides
        // them.
        g.fill(x + 3, y + 3, x + 4, y + h - 3, WOOD_DARK);
        // bottom/right lit edge on the body
        g.fill(x + 3, y + h - 4, x + w - 3, y + h - 3, WOOD_LIGHT);
        g.fill(x + w - 4, y + 3, x + w - 3, y + h - 3, WOOD_LIGHT);
        // Rivets are 3×3 and sit two pixels inside the wood body, so the right and bottom ones
        // start 8 from the far edge: w = 176 puts them at x + 5 and x + 168.
        rivet(g, x + 5, y + 5);
        rivet(g, x + w - 8, y + 5);
        rivet(g, x + 5, y + h - 8);
        rivet(g, x + w - 8, y + h - 8);
    }

    /**
     * Top-left pixel of the rivet is overdrawn with the glint, so the copper fill must come first.
     */
    private static void rivet(GuiGraphicsExtractor g, int x, int y) {
        g.fill(x, y, x + 3, y + 3, COPPER);
        g.fill(x, y, x + 1, y + 1, PARCHMENT);   // glint
    }

    // --- Recessed surfaces -------------------------------------------------

    /** A basin cut into the panel: dark rim, recessed fill, lit seam along the edge. */
    public static void inset(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        // The lit lip is drawn over the rim after the floor, so the bottom and right edges end up
        // light while the top and left stay dark.
        g.fill(x, y, x + w, y + h, SLOT_EDGE_DARK);             // sunken shadow
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, SLOT_BG);    // recessed floor
        g.fill(x, y + h - 1, x + w, y + h, SLOT_EDGE_LIGHT);    // lit lip along the bottom-right
        g.fill(x + w - 1, y, x + w, y + h, SLOT_EDGE_LIGHT);
    }

    /** An 18×18 standard slot well. */
    public static void slot(GuiGraphicsExtractor g, int x, int y) {
        inset(g, x, y, 18, 18);
    }

    /** A thin fill bar in a recessed track, filled to the given fraction. */
    public static void bar(GuiGraphicsExtractor g, int x, int y, int w, int h, double fraction, int color) {
        inset(g, x, y, w, h);
        // The track's inner width is w - 2; fraction is clamped to 0..1 first, so out-of-range or
        // negative values never overflow the track. With w = 52 and fraction 0.5, fill is 25.
        int fill = (int) Math.round((w - 2) * Math.max(0, Math.min(1, fraction)));
        // NaN survives the clamp and rounds to 0, so it draws an empty track.
        if (fill > 0) {
            g.fill(x + 1, y + 1, x + 1 + fill, y + h - 1, color);
            g.fill(x + 1, y + 1, x + 1 + fill, y + 2, 0x40FFFFFF); // glass sheen
        }
    }

    // --- Compact number I/O -------------------------------------------------

    /** Compact count: {@code 16}, {@code 3.2k}, {@code 1.5M}. */
    public static String formatCount(long n) {
        // Negative counts fall through here and print unabbreviated.
        if (n < 1000) return Long.toString(n);
        if (n < 1_000_000) return trim(n / 1_000.0) + "k";
        if (n < 1_000_000_000L) return trim(n / 1_000_000.0) + "M";
        return trim(n / 1_000_000_000.0) + "G";
    }

    /**
     * Compact millibucket reading in buckets (a thousand mB each). Zero or less
     * shows {@code 0}; a nonzero amount below 50 mB shows {@code <0.1}.
     */
    public static String formatBuckets(long mb) {
        if (mb <= 0) return "0";
        // 50 mB is where one decimal would round up to 0.1, so anything smaller would otherwise
        // read as 0.
        if (mb < 50) return "<0.1";
        // Under a thousand buckets the bucket count is shown directly; beyond that
        // it goes through the compact k/M notation.
        return mb < 1_000_000 ? trim(mb / 1_000.0) : formatCount(mb / 1000);
    }

    /** One decimal under 100, rounded whole beyond — {@code 3.2}, {@code 47}, {@code 1000}. */
    private static String trim(double v) {
        // Values of 100 or more round to whole numbers, so 999,600 reads as 1000k rather than
        // switching to M.
        if (v >= 100) return Long.toString(Math.round(v));
        // Locale.ROOT keeps the decimal point a dot whatever the player's locale.
        String s = String.format(Locale.ROOT, "%.1f", v);
        // A trailing .0 is dropped, so 2.0 shows as 2 and 3.25 shows as 3.3 or 3.2 per the
        // format's rounding.
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }
}
