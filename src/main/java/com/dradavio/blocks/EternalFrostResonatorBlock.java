/*
 * Defines a plain block with a CryoMixerBlockEntity-free design: its
 * EternalFrostResonatorBlockEntity runs separate static client and server tick methods, and
 * removal drops nothing.
 */
package com.dradavio.blocks;

import com.dradavio.blockentity.EternalFrostResonatorBlockEntity;
import com.dradavio.init.ModBlockEntities;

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
 * The eternal frost resonator: a peripheral the network counts when it sits beside a golem
 * node. Its block entity only shows snow while it is linked.
 */
public class EternalFrostResonatorBlock extends Block implements EntityBlock, RemovalAware {

    /**
     * Amethyst sounds, strength 3, drops only with the correct tool, and no occlusion of
     * neighbouring faces.
     */
    public EternalFrostResonatorBlock(BlockBehaviour.Properties properties) {
        super(properties.sound(SoundType.AMETHYST).strength(3.0F).requiresCorrectToolForDrops().noOcclusion());
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new EternalFrostResonatorBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Other block entity types get no ticker, so the casts below always hold.
        if (type != ModBlockEntities.ETERNAL_FROST_RESONATOR.get()) return null;
        // Client and server each tick through their own static method, chosen when the ticker is
        // built.
        return level.isClientSide()
                ? (lvl, p, st, be) -> EternalFrostResonatorBlockEntity.clientTick(lvl, p, st, (EternalFrostResonatorBlockEntity) be)
                : (lvl, p, st, be) -> EternalFrostResonatorBlockEntity.serverTick(lvl, p, st, (EternalFrostResonatorBlockEntity) be);
    }

    @Override
    public void onRemoved(BlockState state, Level level, BlockPos pos) {
        // The resonator holds nothing to drop.
    }
}
