/*
 * Implements a two-cell vertical machine whose cells differ by SECTION, passing the column
 * mechanics to VerticalMultiblock. Placement checks the cell above and setPlacedBy writes it,
 * while updateShape turns a cell into air when its vertical partner is wrong. Breaking the upper
 * cell breaks the master. Only section 0 gets a VisCondenserBlockEntity, and either cell opens the
 * menu through that entity.
 */
package com.dradavio.blocks;

import com.dradavio.blockentity.VisCondenserBlockEntity;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.menu.VisCondenserMenu;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The Vis Condenser — a two-cell vertical multiblock. {@code SECTION 0} is the bottom
 * cell and the master, holding the {@link VisCondenserBlockEntity}; the upper cell has
 * no block entity. Breaking the upper cell breaks the master. The column grows upward
 * from the clicked cell.
 */
public class VisCondenserBlock extends Block implements RemovalAware, EntityBlock {

    /**
     * Both cells must share this value; updateShape treats a partner with another facing as
     * broken.
     */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /** Column length — 0 (master, bottom) .. HEIGHT-1 (topmost). */
    public static final int HEIGHT = 2;
    /**
     * Range 0..1 here; a cell's section is also its distance above the master.
     */
    public static final IntegerProperty SECTION = IntegerProperty.create("section", 0, HEIGHT - 1);

    /** The bottom cell — a full block. */
    private static final VoxelShape BASE_SHAPE = Shapes.block();
    /** The upper cell — a narrower column. */
    private static final VoxelShape UPPER_SHAPE = Block.box(2, 0, 2, 14, 15, 14);

    /**
     * PushReaction.BLOCK keeps pistons from moving either cell; the default state is the master
     * facing north.
     */
    public VisCondenserBlock(Properties properties) {
        super(properties.sound(SoundType.COPPER).strength(3.5f).noOcclusion()
            .pushReaction(PushReaction.BLOCK));
        registerDefaultState(this.stateDefinition.any()
            .setValue(FACING, Direction.NORTH)
            .setValue(SECTION, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, SECTION);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
                                  CollisionContext context) {
        return state.getValue(SECTION) == 0 ? BASE_SHAPE : UPPER_SHAPE;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    /** The master cell of the column {@code pos} belongs to. */
    public static BlockPos baseOf(BlockPos pos, BlockState state) {
        // Moves down by the section: an upper cell at y 65 with SECTION 1 gives y 64.
        return VerticalMultiblock.baseOf(pos, state, SECTION);
    }

    /** The cells of the column rooted at {@code base}, bottom-up. */
    public static List<BlockPos> cells(BlockPos base) {
        // Lists exactly two positions, matching HEIGHT = 2; the immutable copies keep the list
        // valid if a mutable position is passed in.
        return List.of(base.immutable(), base.above().immutable());
    }

    /** The master-hosted {@code BlockEntity} whatever cell {@code pos} is. */
    @Nullable
    public static VisCondenserBlockEntity entityOf(BlockGetter level, BlockPos pos, BlockState state) {
        // Null when the state has no SECTION, the master's chunk is unloaded, or the master holds
        // no condenser entity.
        return VerticalMultiblock.baseEntity(level, pos, state, SECTION, VisCondenserBlockEntity.class);
    }

    /** Places the whole column rooted at {@code base}. */
    public static void place(Level level, BlockPos base, Direction facing, Block block) {
        // Writes both cells bottom-up with no replaceability check; block must carry this class's
        // FACING and SECTION properties, or setValue fails.
        VerticalMultiblock.placeAll(level, base, facing, block, FACING, SECTION, HEIGHT);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Only the cell above is checked here, and null cancels the placement; the new master
        // faces the placer.
        if (!VerticalMultiblock.canPlaceAbove(context, HEIGHT)) return null;
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                            @Nullable LivingEntity placer, ItemStack stack) {
        // Writes section 1 as a copy of the master state, keeping its facing.
        VerticalMultiblock.placeAbove(level, pos, state, SECTION, HEIGHT);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks,
                                     BlockPos pos, Direction direction, BlockPos neighborPos,
                                     BlockState neighbor, RandomSource random) {
        // Only UP and DOWN neighbours are checked: the master wants section 1 above it and the top
        // cell wants section 0 below it, while the master's down side and the top's up side fall
        // outside 0..1 and always pass.
        if (!VerticalMultiblock.isNeighborValid(this, state, direction, neighbor,
            FACING, SECTION, HEIGHT)) {
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, level, ticks, pos, direction, neighborPos, neighbor, random);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // On the server an upper cell destroys a matching master, which drops unless the player is
        // in creative; the master's loss then clears the upper cell through updateShape.
        VerticalMultiblock.destroyBaseIfUpper(this, level, pos, state, player, FACING, SECTION);
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Turns the mirror into the rotation it causes for the current facing and reuses rotate.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The entity is looked up from either cell on both sides, but only the server opens the
        // menu, passing the master's menu data and position; SUCCESS is returned even when no
        // entity was found.
        VisCondenserBlockEntity be = entityOf(level, pos, state);
        if (!level.isClientSide() && be != null) {
            player.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new VisCondenserMenu(id, inv, be.menuData(),
                    ContainerLevelAccess.create(level, be.getBlockPos())),
                Component.translatable("block.golem_logix.vis_condenser")),
                buf -> buf.writeBlockPos(be.getBlockPos()));
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Takes no action on removal, so nothing is dropped from this callback.
     */
    @Override
    public void onRemoved(BlockState state, Level level, BlockPos pos) {
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the master cell gets a block entity.
        return state.getValue(SECTION) == 0 ? new VisCondenserBlockEntity(pos, state) : null;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // Other entity types get no ticker; otherwise the side picks the instance's clientTick or
        // serverTick.
        if (type != ModBlockEntities.VIS_CONDENSER.get()) return null;
        return level.isClientSide()
            ? (lvl, p, st, be) -> ((VisCondenserBlockEntity) be).clientTick()
            : (lvl, p, st, be) -> ((VisCondenserBlockEntity) be).serverTick();
    }
}
