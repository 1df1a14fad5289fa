// Stand-in for Occultism's stable wormhole block (a storage controller proxy): only what the mod reaches.
package com.klikli_dev.occultism.common.block.storage;

import com.klikli_dev.occultism.common.blockentity.StableWormholeBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class StableWormholeBlock extends Block implements EntityBlock {
    public StableWormholeBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new StableWormholeBlockEntity(pos, state);
    }
}
