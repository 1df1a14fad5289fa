package com.dradavio.blocks;

import com.dradavio.blockentity.CryoDiodeBlockEntity;
import com.dradavio.system.GolemNode;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

import org.jetbrains.annotations.Nullable;

/**
 * The cryo diode: a one-way source gate. The node at its outlet ({@code FACING}) draws
 * source from whatever sits at its inlet (behind it). It is a golem node that links to
 * nothing, so the networks on both sides stay apart.
 */
public class CryoDiodeBlock extends DirectionalBlock implements GolemNode, EntityBlock {

    /**
     * Codec built from the properties constructor and returned by codec().
     */
    public static final MapCodec<CryoDiodeBlock> CODEC = simpleCodec(CryoDiodeBlock::new);

    public CryoDiodeBlock(BlockBehaviour.Properties properties) {
        super(properties.sound(SoundType.COPPER).strength(3.0F).requiresCorrectToolForDrops().noOcclusion());
        // DirectionalBlock, so FACING may also be UP or DOWN.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends DirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    /**
     * Clicking the top face of a block gives FACING DOWN: the outlet goes into that block and the
     * inlet is above.
     */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The outlet faces into the block it was placed against.
        return defaultBlockState().setValue(FACING, context.getClickedFace().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Rotation leaves UP and DOWN as they are; only horizontal facings turn.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public boolean canLink(BlockState neighbour) {
        // Source crosses the diode only through its block entity, never as a network link.
        return false;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every diode gets a block entity, which does the drawing across it.
        return new CryoDiodeBlockEntity(pos, state);
    }
}
