/*
 * Acts as a directional network node with a filter and upgrade menu backed by a
 * PeriscopeBlockEntity. Placement, shape, collision, neighbor links, rotation and mirroring all go
 * through BusLinks using the LENS device shape. On the server, an empty-hand click opens a BusMenu
 * over the entity's filter and upgrade containers. Neighbor updates ask the entity whether storage
 * access changed and, only then, clear the shared GolemNetwork cache. Removal spills the upgrades.
 */
package com.dradavio.blocks;

import com.dradavio.blockentity.PeriscopeBlockEntity;
import com.dradavio.menu.BusMenu;
import com.dradavio.system.GolemNetwork;
import com.dradavio.system.GolemNode;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The Periscope storage bus: a directional network node costing one channel, with a filter and
 * upgrade menu.
 */
public class PeriscopeStorageBusBlock extends DirectionalBlock implements RemovalAware, GolemNode, EntityBlock {

    /**
     * Rebuilds the block from its Properties alone, and is what codec() returns.
     */
    public static final MapCodec<PeriscopeStorageBusBlock> CODEC = simpleCodec(PeriscopeStorageBusBlock::new);

    public PeriscopeStorageBusBlock(Properties properties) {
        super(properties
                .sound(SoundType.COPPER)
                .strength(2.5F)
                .noOcclusion()
                .requiresCorrectToolForDrops());
        // The state definition holds only what BusLinks.addProperties registers, so FACING must
        // come from there or this setValue would throw.
        registerDefaultState(BusLinks.withNoLinks(stateDefinition.any().setValue(FACING, Direction.NORTH)));
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The outline and collision shapes differ, so each has its own BusLinks call.
        return BusLinks.shape(state, BusLinks.Device.LENS);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return BusLinks.collision(state, BusLinks.Device.LENS);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
                                     BlockPos pos, Direction direction, BlockPos neighborPos,
                                     BlockState neighborState, RandomSource random) {
        // Link state is recomputed for the changed side on every neighbor shape update, keeping
        // the links made at placement in sync.
        return BusLinks.update(state, direction, neighborState, level, pos);
    }

    @org.jetbrains.annotations.Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PeriscopeBlockEntity(pos, state);
    }

    @Override
    public int channelCost() { return 1; }

    @Override
    protected MapCodec<? extends DirectionalBlock> codec() { return CODEC; }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The client only reports success; the menu is opened by the server alone.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp
                && level.getBlockEntity(pos) instanceof PeriscopeBlockEntity be) {
            // The extra buffer carries KIND_PERISCOPE so the client can build the matching BusMenu
            // variant. The server-side menu receives the kind directly.
            sp.openMenu(new SimpleMenuProvider(
                    (id, inv, p) -> new BusMenu(id, inv, be.getFilters(), be.getUpgrades(),
                            BusMenu.KIND_PERISCOPE, be.menuData()),
                    Component.translatable("gui.golem_logix.title.periscope")),
                    buf -> buf.writeVarInt(BusMenu.KIND_PERISCOPE));
        }
        // CONSUME is returned even when the block entity is missing and no menu opens.
        return InteractionResult.CONSUME;
    }

    @Override
    public void onRemoved(BlockState state, Level level, BlockPos pos) {
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof PeriscopeBlockEntity be) {
            // Only the upgrade container is spilled at the block position; the filters are not
            // dropped.
            Containers.dropContents(level, pos, be.getUpgrades());
        }
    }

    /**
     * Rechecks whether storage is enabled on every neighbor update and clears the network cache
     * when that changed.
     */
    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock,
                                   @org.jetbrains.annotations.Nullable Orientation orientation,
                                   boolean movedByPiston) {
        super.neighborChanged(state, level, pos, neighborBlock, orientation, movedByPiston);
        // Clearing the cache only when checkStorageEnabledChanged reports a change keeps ordinary
        // neighbor updates from invalidating the whole network.
        if (!level.isClientSide()
                && level.getBlockEntity(pos) instanceof PeriscopeBlockEntity be
                && be.checkStorageEnabledChanged()) {
            GolemNetwork.clearCache();
        }
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Facing is the opposite of the clicked face, so the lens points into the block it was
        // placed against. For example, clicking the top (UP) face of a chest gives FACING DOWN,
        // toward the chest.
        BlockState state = defaultBlockState().setValue(FACING, context.getClickedFace().getOpposite());
        // Links to already present neighbors are set at placement, because updateShape only reacts
        // to later changes.
        return BusLinks.connected(state, context.getLevel(), context.getClickedPos());
    }

    @Override protected BlockState rotate(BlockState state, Rotation rotation) { return BusLinks.rotate(state, rotation); }
    @Override protected BlockState mirror(BlockState state, Mirror mirror) { return BusLinks.mirror(state, mirror); }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        BusLinks.addProperties(builder);
    }
}
