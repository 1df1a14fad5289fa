/*
 * A directional golem network node whose redstone output comes from its StockManometerBlockEntity:
 * weak power is read on every side, and strong power only in the facing direction. The clicked
 * face at placement sets FACING, and FACING alone picks the outline shape. Using the block on the
 * server opens a menu built from the entity's filter, upgrades and menu data. Removing the block
 * spills the upgrades container, and the entity is ticked only on the server. isReceiver is a
 * static check that decides whether a neighbouring cell may take the manometer's redstone, with
 * the RECEIVERS tag widening the set.
 */
package com.dradavio.blocks;

import com.dradavio.blockentity.StockManometerBlockEntity;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.menu.StockManometerMenu;
import com.dradavio.system.GolemNode;
import com.mojang.serialization.MapCodec;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ComparatorBlock;
import net.minecraft.world.level.block.DiodeBlock;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RepeaterBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Golem Logix stock manometer. A golem network node whose filter and upgrades are configured in its GUI;
 * the redstone signal it emits comes from its block entity.
 */
public class StockManometerBlock extends DirectionalBlock implements GolemNode, EntityBlock, RemovalAware {

    /**
     * Blocks the manometer may send its redstone to besides those that connect to redstone on their own.
     */
    public static final TagKey<Block> RECEIVERS = TagKey.create(Registries.BLOCK,
            Identifier.fromNamespaceAndPath("golem_logix", "redstone_receivers"));

    /**
     * Whether the manometer at {@code pos} may wire its Redstone out to the cell on {@code side}.
     */
    public static boolean isReceiver(final BlockGetter level, final BlockPos pos, final Direction side) {
        // side points from the manometer toward the neighbour, so the neighbour's state is read at
        // pos.relative(side) and every test below is phrased from that direction.
        final BlockState there = level.getBlockState(pos.relative(side));
        // An untagged neighbour counts only if it is not itself a signal source and reports it can
        // connect to redstone from that side, so another emitter next to the manometer is never
        // treated as a receiver.
        if (!there.is(RECEIVERS)) return !there.isSignalSource()
                && there.canRedstoneConnectTo(level, pos.relative(side), side);
        // A repeater only takes input at its back; a comparator at any side but its output.
        if (there.getBlock() instanceof RepeaterBlock)
            return there.getValue(DiodeBlock.FACING) == side.getOpposite();
        // Traced for side EAST: a tagged repeater is accepted only if its FACING is WEST, and a
        // tagged comparator is refused only if its FACING is EAST; the other three facings pass.
        if (there.getBlock() instanceof ComparatorBlock)
            return there.getValue(DiodeBlock.FACING) != side;
        return true; // any other tagged block receives from every side
    }

    /**
     * One box per facing: a 13-pixel-wide body pushed against the side opposite FACING. For NORTH
     * it spans z 3.75 to 16, and for UP it rises from the floor to 12.25. All six directions are
     * present, so the lookup below never misses, and POWERED does not change the shape.
     */
    private static final Map<Direction, VoxelShape> SHAPES = Map.of(
            Direction.NORTH, Block.box(1.5, 1, 3.75, 14.5, 16, 16.0),
            Direction.SOUTH, Block.box(1.5, 1, 0.0,  14.5, 16, 12.25),
            Direction.WEST,  Block.box(3.75, 1, 1.5, 16.0, 16, 14.5),
            Direction.EAST,  Block.box(0.0,  1, 1.5, 12.25,16, 14.5),
            Direction.UP,    Block.box(1.5, 0, 0,    14.5, 12.25, 16),
            Direction.DOWN,  Block.box(1.5, 3.75, 0, 14.5, 16, 16));
    @Override
    protected VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        return SHAPES.get(state.getValue(FACING));
    }

    /**
     * Lets sky light pass down through the partial, non-occluding body instead of shading the cell
     * below.
     */
    @Override
    protected boolean propagatesSkylightDown(final BlockState state) { return true; }

    /**
     * The codec rebuilds the block from its Properties alone; FACING and POWERED live in the
     * state, not the codec.
     */
    public static final MapCodec<StockManometerBlock> CODEC = simpleCodec(StockManometerBlock::new);
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    /**
     * NORTH and unpowered are only defaults; getStateForPlacement replaces FACING with the clicked
     * face.
     */
    public StockManometerBlock(final BlockBehaviour.Properties properties) {
        super(properties.sound(SoundType.METAL).strength(3.0F).requiresCorrectToolForDrops()
                .noOcclusion());
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(POWERED, false));
    }

    @Override protected MapCodec<? extends DirectionalBlock> codec() { return CODEC; }

    /**
     * Reports a cost of 1 to the GolemNode contract.
     */
    @Override public int channelCost() { return 1; }

    /**
     * Always declared a signal source, so neighbours keep querying getSignal even while the
     * entity's level is 0.
     */
    @Override public boolean isSignalSource(final BlockState state) { return true; }

    @Override
    public int getSignal(final BlockState state, final BlockGetter level, final BlockPos pos, final Direction direction) {
        // The same weak level goes to every side; it is 0 whenever no matching block entity is
        // present at pos.
        return level.getBlockEntity(pos) instanceof StockManometerBlockEntity be ? be.getSignal() : 0;
    }

    @Override
    public int getDirectSignal(final BlockState state, final BlockGetter level, final BlockPos pos, final Direction direction) {
        // Strong power is given only when the queried direction equals FACING; every other
        // direction gets 0 here while still receiving the weak level.
        return direction == state.getValue(FACING) && level.getBlockEntity(pos) instanceof StockManometerBlockEntity be
                ? be.getSignal() : 0;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        return new StockManometerBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(final Level level, final BlockState state,
                                                                  final BlockEntityType<T> type) {
        // Clients get no ticker, and the type check makes the cast inside the lambda hold.
        if (level.isClientSide() || type != ModBlockEntities.STOCK_MANOMETER.get()) return null;
        return (lvl, p, st, be) -> StockManometerBlockEntity.serverTick(lvl, p, st, (StockManometerBlockEntity) be);
    }

    @Override
    public BlockState getStateForPlacement(final BlockPlaceContext context) {
        // Placing against a block's top face gives UP, which selects the floor-standing UP box.
        return this.defaultBlockState().setValue(FACING, context.getClickedFace());
    }

    @Override
    protected BlockState rotate(final BlockState state, final Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(final BlockState state, final Mirror mirror) {
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, POWERED);
    }

    @Override
    protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos,
                                               final Player player, final BlockHitResult hitResult) {
        // The client answers SUCCESS without opening anything; the menu is opened only from the
        // server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp && level.getBlockEntity(pos) instanceof StockManometerBlockEntity be) {
            // The position is also written to the opening buffer, so the client side can rebuild
            // the menu for the same block.
            sp.openMenu(new SimpleMenuProvider(
                    (id, inv, p) -> new StockManometerMenu(id, inv, be.getFilter(), be.getUpgrades(), be.menuData(), be.getBlockPos()),
                    Component.translatable("gui.golem_logix.title.stock_manometer")),
                    buf -> buf.writeBlockPos(be.getBlockPos()));
        }
        // Returns CONSUME even when the player is not a ServerPlayer or no block entity is found,
        // so the click is never passed on.
        return InteractionResult.CONSUME;
    }

    @Override
    public void onRemoved(final BlockState state, final Level level, final BlockPos pos) {
        // Only on the server, and only while the block entity can still be read at pos, the
        // upgrades container is spilled into the world.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof StockManometerBlockEntity be) {
            Containers.dropContents(level, pos, be.getUpgrades());
        }
    }
}
