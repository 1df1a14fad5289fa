// Stand-in for net.minecraft.world.level.ChunkPos (a 16x16 column's x and z): only what the stand-ins call.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public record ChunkPos(int x, int z) {
    public ChunkPos(BlockPos pos) {
        this(pos.getX() >> 4, pos.getZ() >> 4);
    }
}
