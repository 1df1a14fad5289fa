/*
 * Defines the controller block of the cryo mainframe, whose block state carries a horizontal
 * facing and a FORMED flag. The flag switches the block model off and decides whether removal
 * first takes the structure apart through MainframeStructure. CryoMainframeBlockEntity does the
 * work on separate client and server tickers, receives forwarded block events, and backs the menu.
 * Right-clicking on the server opens a MainframeMenu over the block entity's calculator and
 * upgrade containers. Breaking the block on the server disassembles a formed structure, then drops
 * the block entity's contents.
 */
package com.dradavio.blocks;

import com.dradavio.blockentity.CryoMainframeBlockEntity;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.menu.MainframeMenu;
import com.dradavio.system.GolemNode;
import com.dradavio.system.MainframeStructure;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Controller of the cryo mainframe. Its block entity checks the surrounding structure and
 * forms or takes it apart; once formed the renderer draws the whole cabinet and the
 * {@link MainframePartBlock} cells forward their clicks here.
 */
public class CryoMainframeBlock extends HorizontalDirectionalBlock implements GolemNode, EntityBlock, RemovalAware {

    /**
     * Builds the block from its Properties alone; codec() hands it back, as
     * HorizontalDirectionalBlock requires.
     */
    public static final MapCodec<CryoMainframeBlock> CODEC = simpleCodec(CryoMainframeBlock::new);
    /**
     * False in the default state, so a freshly placed controller shows its own model until the
     * structure is formed.
     */
    public static final BooleanProperty FORMED = BooleanProperty.create("formed");

    public CryoMainframeBlock(BlockBehaviour.Properties properties) {
        // Hardness 4 and blast resistance 8. PushReaction.BLOCK stops pistons from moving the
        // controller away from its block entity and structure.
        super(properties.sound(SoundType.COPPER).strength(4.0F, 8.0F).requiresCorrectToolForDrops().noOcclusion()
                .pushReaction(PushReaction.BLOCK));
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(FORMED, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, FORMED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces the player who places it: a player looking north gets a controller facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Once formed, the block entity renderer draws the whole structure.
        return state.getValue(FORMED) ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    @Override
    public int channelCost() {
        // Reports a cost of 1 to the GolemNode network accounting.
        return 1;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CryoMainframeBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Other block entity types get no ticker, which also makes the casts in both lambdas below
        // hold.
        if (type != ModBlockEntities.CRYO_MAINFRAME.get()) return null;
        // The client and the server tick through separate static methods, picked once when the
        // ticker is created.
        return level.isClientSide()
                ? (lvl, p, st, be) -> CryoMainframeBlockEntity.clientTick(lvl, p, st, (CryoMainframeBlockEntity) be)
                : (lvl, p, st, be) -> CryoMainframeBlockEntity.serverTick(lvl, p, st, (CryoMainframeBlockEntity) be);
    }

    @Override
    protected boolean triggerEvent(BlockState state, Level level, BlockPos pos, int id, int param) {
        // The parent handling runs first; the result then depends only on whether a block entity
        // exists at pos and accepts the event id.
        super.triggerEvent(state, level, pos, id, param);
        BlockEntity be = level.getBlockEntity(pos);
        // Returns false when the block entity is gone, e.g. in the middle of removal.
        return be != null && be.triggerEvent(id, param);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client only reports success; the menu is opened by the server copy of this call.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (level.getBlockEntity(pos) instanceof CryoMainframeBlockEntity be) {
            // The menu shares the block entity's containers and data, and its ContainerLevelAccess
            // is bound to this position for the menu's validity checks.
            player.openMenu(new SimpleMenuProvider(
                    (id, inv, p) -> new MainframeMenu(id, inv, be, be.getCalculators(), be.getUpgrades(),
                            be.menuData(), ContainerLevelAccess.create(level, pos)),
                    Component.translatable("block.golem_logix.cryo_mainframe")));
        }
        // CONSUME is returned on the server even when no mainframe block entity is found.
        return InteractionResult.CONSUME;
    }

    @Override
    public void onRemoved(BlockState state, Level level, BlockPos pos) {
        // Disassembly and drops are server-only, so they happen once.
        if (!level.isClientSide()) {
            // The structure goes back to its original blocks before the contents drop.
            if (state.getValue(FORMED)) {
                // Facing comes from the removed state, so disassembly uses the orientation the
                // structure had when it was formed.
                MainframeStructure.disassemble(level, pos, state.getValue(FACING), pos);
            }
            if (level.getBlockEntity(pos) instanceof CryoMainframeBlockEntity be) {
                be.dropContents();
            }
        }
    }
}
