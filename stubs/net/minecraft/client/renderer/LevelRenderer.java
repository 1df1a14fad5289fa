// Stand-in for net.minecraft.client.renderer.LevelRenderer (light lookups for renderers; no light engine here): only what the mod calls.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public class LevelRenderer {
    /** Nothing is lit in the stand-in world, so every position reads as full sky and block light. */
    public static int getLightCoords(BlockGetter level, BlockPos pos) {
        return LightTexture.pack(15, 15);
    }
}
