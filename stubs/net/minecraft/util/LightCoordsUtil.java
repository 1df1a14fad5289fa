// Stand-in for net.minecraft.util.LightCoordsUtil (packed block/sky light levels): only what the mod calls.
package net.minecraft.util;

public final class LightCoordsUtil {
    private LightCoordsUtil() {
    }

    /** Block light in bits 4-7, sky light in bits 20-23. */
    public static int pack(int block, int sky) { return (block & 0xF) << 4 | (sky & 0xF) << 20; }

    public static int block(int packed) { return packed >>> 4 & 0xF; }

    public static int sky(int packed) { return packed >>> 20 & 0xF; }
}
