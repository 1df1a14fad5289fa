/*
 * Declares the cooling coprocessor as a network node that owns a CoolingCoprocessorBlockEntity.
 * The server gets no ticker, so per-tick work runs only in the static clientTick on the client.
 */
package com.dradavio.blocks;

import com.dradavio.blockentity.CoolingCoprocessorBlockEntity;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.system.GolemNode;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The cooling coprocessor: a {@link GolemNode} whose block entity ticks on the client only.
 */
public class CoolingCoprocessorBlock extends Block implements GolemNode, EntityBlock {
    public CoolingCoprocessorBlock(BlockBehaviour.Properties properties) {
        // Strength 3 and a fixed light level of 3. requiresCorrectToolForDrops means it drops
        // nothing unless mined with the proper tool.
        super(properties.sound(SoundType.AMETHYST)
                .strength(3.0F)
                .lightLevel(state -> 3)
                .requiresCorrectToolForDrops()
                .noOcclusion());
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CoolingCoprocessorBlockEntity(pos, state);
    }

    /**
     * The type check keeps the cast in the lambda valid: the ticker is returned only for the
     * COOLING_COPROCESSOR type, and in every other case, including the whole server side, null
     * means no ticker at all.
     */
    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Client-side only.
        return level.isClientSide() && type == ModBlockEntities.COOLING_COPROCESSOR.get()
                ? (lvl, p, st, be) -> CoolingCoprocessorBlockEntity.clientTick(lvl, p, st, (CoolingCoprocessorBlockEntity) be)
                : null;
    }
}
