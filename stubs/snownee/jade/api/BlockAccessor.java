// Stand-in for snownee.jade.api.BlockAccessor (the block a player looks at, with its server data): only what the mod calls.
package snownee.jade.api;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockAccessor {
    Level getLevel();

    BlockPos getPosition();

    BlockState getBlockState();

    default Block getBlock() {
        return getBlockState().getBlock();
    }

    @Nullable
    BlockEntity getBlockEntity();

    CompoundTag getServerData();

    /** A plain accessor over a level position; the server data starts empty and is filled by the data providers. */
    static BlockAccessor of(Level level, BlockPos pos, CompoundTag serverData) {
        return new BlockAccessor() {
            @Override public Level getLevel() { return level; }
            @Override public BlockPos getPosition() { return pos; }
            @Override public BlockState getBlockState() { return level.getBlockState(pos); }
            @Override public BlockEntity getBlockEntity() { return level.getBlockEntity(pos); }
            @Override public CompoundTag getServerData() { return serverData; }
        };
    }
}
