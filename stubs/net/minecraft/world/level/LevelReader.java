// Stand-in for net.minecraft.world.level.LevelReader (read access to a level): only what the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelReader extends BlockGetter {
    boolean isClientSide();

    boolean hasChunkAt(BlockPos pos);
}
