/*
 * A plain copper tank block whose only jobs are creating a CopperTankBlockEntity and passing
 * comparators the signal that entity computes.
 */
package com.dradavio.blocks;

import com.dradavio.blockentity.CopperTankBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The copper fluid tank. Its block entity holds one fluid and carries it, with its capacity,
 * into the item; comparators read the fill level.
 */
public class CopperTankBlock extends Block implements EntityBlock {

    public CopperTankBlock(BlockBehaviour.Properties properties) {
        // Copper sounds, strength 3, and drops only with the right tool; noOcclusion keeps faces
        // behind the tank drawn.
        super(properties.sound(SoundType.COPPER).strength(3.0F).requiresCorrectToolForDrops().noOcclusion());
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CopperTankBlockEntity(pos, state);
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        // Opting in makes comparators call getAnalogOutputSignal.
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction direction) {
        // A missing or foreign block entity reads 0.
        return level.getBlockEntity(pos) instanceof CopperTankBlockEntity be ? be.signal() : 0;
    }
}
