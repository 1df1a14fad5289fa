/*
 * Represents one invisible cell of an assembled mainframe. FACING and CELL let MainframeStructure
 * compute the controller position. Clicks and pick-block go to the CryoMainframeBlock at that
 * position when it is present. Removal, other than by a piston, disassembles the structure unless
 * MainframeStructure is restoring. A piston move only notifies GolemNetwork. Each cell drops the
 * original block recorded for its CELL index, and its sound depends on that index.
 */
package com.dradavio.blocks;

import com.dradavio.system.GolemNetwork;
import com.dradavio.system.GolemNode;
import com.dradavio.system.MainframeStructure;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * A part of an assembled mainframe: a FACING-rotated multiblock cell identified
 * by CELL. {@link CryoMainframeBlock} at the controller position owns the
 * structure, so this block forwards clicks to the controller, and removing it
 * disassembles the structure.
 */
public class MainframePartBlock extends Block implements RemovalAware, GolemNode {

    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    /** The index of this part in {@link MainframeStructure#CELLS}. */
    public static final IntegerProperty CELL = IntegerProperty.create("cell", 0, MainframeStructure.CELLS.length - 1);

    public MainframePartBlock(BlockBehaviour.Properties properties) {
        // strength(4, 8) sets hardness 4 and blast resistance 8. Every state emits light level 6.
        super(properties.sound(SoundType.COPPER)
                .strength(4.0f, 8.0f)
                .noOcclusion()
                .pushReaction(PushReaction.BLOCK)
                .lightLevel(state -> 6));
        // The default state is cell 0 facing north.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(CELL, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties are needed by controllerOf and by the drop and sound lookups.
        builder.add(FACING, CELL);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING turns. CELL keeps its index.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The cell's model is never drawn.
        return RenderShape.INVISIBLE;
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state) {
        // Skylight passes down through the cells, so the structure does not darken the space
        // below.
        return true;
    }

    /** The controller position of the structure this part belongs to. */
    public static BlockPos controllerOf(BlockPos pos, BlockState state) {
        // The same cell index maps to different positions for each facing, so both values are
        // passed.
        return MainframeStructure.controllerOf(pos, state.getValue(FACING), state.getValue(CELL));
    }

    /** Links to any other golem node. */
    @Override
    public boolean canLink(BlockState self, BlockState other, Direction toOther) {
        // Ignores the direction and this block's own state; any block implementing GolemNode is
        // accepted.
        return other.getBlock() instanceof GolemNode;
    }

    // ── interaction: the parts forward all clicks to the controller ──

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // The controller is derived from this cell's FACING and CELL, not searched for.
        BlockPos master = controllerOf(pos, state);
        BlockState ms = level.getBlockState(master);
        // Forwards only while a CryoMainframeBlock still stands there. withPosition retargets the
        // hit so the controller sees its own position.
        if (ms.getBlock() instanceof CryoMainframeBlock) {
            return ms.useItemOn(stack, level, player, hand, hit.withPosition(master));
        }
        // Falls through to useWithoutItem, which returns PASS if the controller is still missing.
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        BlockPos master = controllerOf(pos, state);
        BlockState ms = level.getBlockState(master);
        if (ms.getBlock() instanceof CryoMainframeBlock) {
            return ms.useWithoutItem(level, player, hit.withPosition(master));
        }
        return InteractionResult.PASS;
    }

    // ── structure teardown: any part removed breaks the whole mainframe ──

    @Override
    public void onRemoved(BlockState state, Level level, BlockPos pos) {
        // Removals made while MainframeStructure reports a restore do not themselves start a
        // disassembly.
        if (!level.isClientSide() && !MainframeStructure.isRestoring()) {
            // The removed cell's own position is passed along with the controller and facing.
            MainframeStructure.disassemble(level, controllerOf(pos, state), state.getValue(FACING), pos);
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        // Only non-piston removals disassemble.
        if (!movedByPiston) {
            onRemoved(state, level, pos);
        } else {
            GolemNetwork.nodesChanged(level, pos); // a piston move only notifies the network
        }
    }

    // ── drops give the cell's original block; pick-block gives the controller ──

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        // The loot table is bypassed: each cell always drops one item of the block recorded for
        // its CELL index.
        return List.of(new ItemStack(MainframeStructure.original(state.getValue(CELL))));
    }

    @Override
    public SoundType getSoundType(BlockState state, LevelReader level, BlockPos pos, @Nullable Entity entity) {
        // Cells that MainframeStructure marks as atlant sound like an anvil; all others sound like
        // copper.
        return MainframeStructure.isAtlant(state.getValue(CELL)) ? SoundType.ANVIL : SoundType.COPPER;
    }

    @Override
    protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
        BlockPos master = controllerOf(pos, state);
        // Pick-block gives the controller's block item, or an empty stack once the controller is
        // gone.
        return level.getBlockState(master).getBlock() instanceof CryoMainframeBlock mf
                ? new ItemStack(mf) : ItemStack.EMPTY;
    }
}
