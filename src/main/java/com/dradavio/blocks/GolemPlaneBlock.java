package com.dradavio.blocks;

import com.dradavio.system.GolemNode;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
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
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Base of the golem planes (formation and annihilation bus): a network device facing one
 * of six directions, whose block entity is woken by neighbour changes and whose menu is
 * opened by the subclass.
 */
public abstract class GolemPlaneBlock extends DirectionalBlock implements EntityBlock, RemovalAware, GolemNode {

    /** A plane block entity that backs off while idle and is woken by a neighbour change. */
    public interface Waking {
        /**
         * Called on the server whenever a neighbour of the plane changes.
         */
        void wake();
    }

    protected GolemPlaneBlock(BlockBehaviour.Properties properties) {
        // Drops only with the correct tool.
        super(properties.sound(SoundType.COPPER).strength(2.5F).requiresCorrectToolForDrops());
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    /** The menu for this plane's block entity, or {@code null} when there is none. */
    @Nullable
    public abstract MenuProvider menu(@Nullable BlockEntity be);

    /** Extra data for the client menu; nothing by default. */
    protected void writeMenuData(RegistryFriendlyByteBuf buf) {
    }

    @Override
    public int channelCost() {
        return 1;
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block by,
                                   @Nullable Orientation orientation, boolean moving) {
        // Vanilla handling runs first; waking happens only on the server.
        super.neighborChanged(state, level, pos, by, orientation, moving);
        // The sleeping block entity re-checks its target after any neighbour update.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof Waking w) w.wake();
    }

    @Override
    public void onNeighborChange(BlockState state, LevelReader level, BlockPos pos, BlockPos neighbour) {
        // This hook and neighborChanged both wake, so either kind of neighbour update reaches the
        // block entity.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof Waking w) w.wake();
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client only reports success; the server decides whether a menu opens.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // Only a ServerPlayer can be handed a menu with extra data.
        if (player instanceof ServerPlayer sp) {
            // A refused player gets no menu, but the click is still consumed.
            if (!BlockSecurity.allowBuild(level, pos, player)) return InteractionResult.CONSUME;
            MenuProvider provider = menu(level.getBlockEntity(pos));
            // writeMenuData fills the buffer sent to the client menu. No menu opens when the
            // subclass returns null.
            if (provider != null) sp.openMenu(provider, this::writeMenuData);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The plane faces away from the surface it is placed on, into the space it works on.
        return this.defaultBlockState().setValue(FACING, ctx.getClickedFace());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring becomes a rotation of FACING, so UP and DOWN stay as they are.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }
}
