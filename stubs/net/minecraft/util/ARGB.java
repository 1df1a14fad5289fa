// Stand-in for net.minecraft.util.ARGB (packed 0xAARRGGBB colour helpers): only what the mod calls.
package net.minecraft.util;

public final class ARGB {
    private ARGB() {
    }

    /**
     * Rounds (0.5 gives 128); the game floors f * 255, giving 127.
     */
    private static int channel(float f) { return Math.round(Mth.clamp(f, 0.0F, 1.0F) * 255.0F); }

    public static int colorFromFloat(float a, float r, float g, float b) {
        return channel(a) << 24 | channel(r) << 16 | channel(g) << 8 | channel(b);
    }

    /** White with the given alpha. */
    public static int white(float alpha) { return channel(alpha) << 24 | 0xFFFFFF; }

    /** Channel-wise product of two colours. */
    public static int multiply(int c1, int c2) {
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int a = c1 >>> shift & 0xFF, b = c2 >>> shift & 0xFF;
            out |= (a * b / 255) << shift;
        }
        return out;
    }
}
