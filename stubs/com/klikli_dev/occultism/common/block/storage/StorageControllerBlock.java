// Stand-in for Occultism's storage controller block: only what the mod reaches.
package com.klikli_dev.occultism.common.block.storage;

import com.klikli_dev.occultism.common.blockentity.StorageControllerBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class StorageControllerBlock extends Block implements EntityBlock {
    public StorageControllerBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new StorageControllerBlockEntity(pos, state);
    }
}
