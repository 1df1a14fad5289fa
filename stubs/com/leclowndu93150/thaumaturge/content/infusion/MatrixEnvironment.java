// Stand-in for com.leclowndu93150.thaumaturge.content.infusion.MatrixEnvironment (checks an infusion matrix's surroundings):
// only what the mod calls. Valid: a matrix block at pos and a solid (non-air) pillar top at each corner two blocks below.
package com.leclowndu93150.thaumaturge.content.infusion;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class MatrixEnvironment {
    private MatrixEnvironment() {
    }

    public static boolean validLocation(Level level, BlockPos matrixPos) {
        if (!(level.getBlockState(matrixPos).getBlock() instanceof BlockInfusionMatrix)) return false;
        for (int dx = -1; dx <= 1; dx += 2) {
            for (int dz = -1; dz <= 1; dz += 2) {
                if (level.getBlockState(matrixPos.offset(dx, -2, dz)).isAir()) return false;
            }
        }
        return true;
    }
}
