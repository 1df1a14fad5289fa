// Stand-in for net.minecraft.world.level.lighting.LevelLightEngine (light updates; nothing is lit here): only what the mod calls.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;

public class LevelLightEngine {
    public void checkBlock(BlockPos pos) {
    }
}
