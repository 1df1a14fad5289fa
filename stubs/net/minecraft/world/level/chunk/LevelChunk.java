// Stand-in for net.minecraft.world.level.chunk.LevelChunk (a view of the level at one chunk): only what the mod calls.
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class LevelChunk {
    public enum EntityCreationType { CHECK }

    private final Level level;

    /**
     * The position is ignored, and every lookup goes to the whole level.
     */
    public LevelChunk(Level level, BlockPos pos) { this.level = level; }

    /** CHECK only looks; the other kinds create a missing block entity. */
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos, EntityCreationType type) {
        return type == EntityCreationType.CHECK ? level.getExistingBlockEntity(pos) : level.getBlockEntity(pos);
    }
}
