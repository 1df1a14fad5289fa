/*
 * Defines a horizontally facing workbench whose PatternEncoderBlockEntity keeps a single container
 * that mixes ghost cells with real card slots. A server-side bare-hand click opens
 * PatternEncoderMenu over that container and the entity's data, bound to this position. On removal
 * only the slots at PatternEncoderMenu.CARD_IN and CARD_OUT are emptied and dropped, so the menu's
 * slot constants also serve as the entity's storage layout. The block defines no ticker, so the
 * entity does no per-tick work.
 */
package com.dradavio.blocks;

import com.dradavio.blockentity.PatternEncoderBlockEntity;
import com.dradavio.menu.PatternEncoderMenu;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/** The pattern encoder: writes recipes onto copper punch cards. */
public class PatternEncoderBlock extends HorizontalDirectionalBlock implements EntityBlock, RemovalAware {

    /**
     * The codec required by HorizontalDirectionalBlock; it rebuilds the block from its properties.
     */
    public static final MapCodec<PatternEncoderBlock> CODEC = simpleCodec(PatternEncoderBlock::new);

    public PatternEncoderBlock(BlockBehaviour.Properties properties) {
        super(properties.sound(SoundType.WOOD).strength(2.5F).noOcclusion());
        // New encoders default to facing north until placement sets FACING.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front is turned toward the placer; for example, a player looking south places an
        // encoder facing north.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PatternEncoderBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client only reports success; the server opens the menu and syncs it.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // When no encoder entity is at pos, nothing opens, but the click is still consumed.
        if (level.getBlockEntity(pos) instanceof PatternEncoderBlockEntity be) {
            player.openMenu(new SimpleMenuProvider(
                    (id, inv, p) -> new PatternEncoderMenu(id, inv, be.getItems(), be.data(),
                            ContainerLevelAccess.create(level, pos)),
                    Component.translatable("block.golem_logix.pattern_encoder")));
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void onRemoved(BlockState state, Level level, BlockPos pos) {
        // The recipe and output cells are ghosts; only the two card slots hold real items.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof PatternEncoderBlockEntity be) {
            // Both stacks spawn at the block's centre, with 0.5 added to each integer coordinate;
            // for example, pos (10, 64, -3) drops at (10.5, 64.5, -2.5).
            double x = pos.getX() + 0.5, y = pos.getY() + 0.5, z = pos.getZ() + 0.5;
            // removeItemNoUpdate empties the slot as it returns the stack, so the card does not
            // stay in the container after it has been dropped.
            Containers.dropItemStack(level, x, y, z, be.getItems().removeItemNoUpdate(PatternEncoderMenu.CARD_IN));
            Containers.dropItemStack(level, x, y, z, be.getItems().removeItemNoUpdate(PatternEncoderMenu.CARD_OUT));
        }
    }
}
