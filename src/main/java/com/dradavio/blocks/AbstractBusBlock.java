/*
 * Implements the block side of a directional bus. The state holds FACING plus link properties, and
 * the shapes, collision, neighbour updates, rotation, mirroring and property set are all handed to
 * BusLinks together with the subclass's device(). Each bus has a BusBlockEntity that ticks only on
 * the server through BusBlockEntity.serverTick, and both neighbour hooks reach it through nudge().
 * On the server, using the block opens a BusMenu over the entity's filters, upgrades and menu data
 * once BlockSecurity grants BUILD. onRemoved drops the upgrade contents.
 */
package com.dradavio.blocks;

import com.dradavio.blockentity.BusBlockEntity;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.menu.BusMenu;
import com.dradavio.system.GolemNode;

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
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/** Shared behaviour for import and export buses, with face-segment links. */
public abstract class AbstractBusBlock extends DirectionalBlock implements RemovalAware, GolemNode, EntityBlock {

    protected AbstractBusBlock(BlockBehaviour.Properties props) {
        // Sound, strength 2.5, no occlusion and the tool requirement are applied after whatever
        // the caller set, so they replace any earlier values in props.
        super(props.sound(net.minecraft.world.level.block.SoundType.COPPER).strength(2.5F).noOcclusion().requiresCorrectToolForDrops());
        // The default state faces north with its links reset by BusLinks.withNoLinks; the real
        // facing and links come from getStateForPlacement.
        this.registerDefaultState(BusLinks.withNoLinks(this.stateDefinition.any().setValue(FACING, Direction.NORTH)));
    }

    /** True for export buses, false for import buses. */
    protected abstract boolean isExportBus();

    /**
     * The device kind is passed to every BusLinks shape and collision call, so each bus subclass
     * can get its own outline.
     */
    protected abstract BusLinks.Device device();

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return BusLinks.shape(state, device());
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return BusLinks.collision(state, device());
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                     Direction dir, BlockPos neighbourPos, BlockState neighbourState, RandomSource rand) {
        // Whenever the neighbour in direction dir changes, BusLinks recomputes the link
        // properties, and the returned state replaces the current one.
        return BusLinks.update(state, dir, neighbourState, level, pos);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, net.minecraft.world.level.block.Block by,
                                   @Nullable net.minecraft.world.level.redstone.Orientation orientation, boolean moving) {
        super.neighborChanged(state, level, pos, by, orientation, moving);
        // This runs only on the server, and only while the entity at pos is a BusBlockEntity; on
        // the client, or with no such entity, the change is ignored.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof BusBlockEntity bus) bus.nudge();
    }

    /** A neighbouring change nudges the bus so it re-checks its surroundings. */
    @Override
    public void onNeighborChange(BlockState state, LevelReader level, BlockPos pos, BlockPos neighbour) {
        // This uses the same server-only guard as neighborChanged, so either neighbour hook can
        // nudge the bus.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof BusBlockEntity bus) bus.nudge();
    }

    @Override
    public int channelCost() {
        // Every bus reports a fixed cost of 1, whether it imports or exports.
        return 1;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BusBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker is returned on the client, or for any type other than the bus type, so the
        // cast in the lambda only ever sees a BusBlockEntity.
        if (level.isClientSide() || type != ModBlockEntities.BUS.get()) return null;
        return (lvl, p, st, be) -> BusBlockEntity.serverTick(lvl, p, st, (BusBlockEntity) be);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client answers SUCCESS without opening anything, and the menu is opened only on the
        // server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp && level.getBlockEntity(pos) instanceof BusBlockEntity bus) {
            // Permission is checked against the network at this position. A denied player gets
            // BlockSecurity's overlay message, and the use is consumed without a menu.
            if (!BlockSecurity.allowBuild(level, pos, player)) return InteractionResult.CONSUME;
            // The same kind value goes to the server-side BusMenu and, through the buffer writer
            // below, to the client, so both sides build the same kind of menu.
            final int kind = isExportBus() ? BusMenu.KIND_EXPORT : BusMenu.KIND_IMPORT;
            sp.openMenu(new SimpleMenuProvider(
                    (id, inv, p) -> new BusMenu(id, inv, bus.getFilters(), bus.getUpgrades(), kind, bus.menuData()),
                    Component.translatable(isExportBus()
                            ? "gui.golem_logix.title.export_bus" : "gui.golem_logix.title.import_bus")),
                    buf -> buf.writeVarInt(kind));
        }
        // The use is consumed even when the player or block entity does not match, so the click
        // has no further effect.
        return InteractionResult.CONSUME;
    }

    @Override
    public void onRemoved(BlockState state, Level level, BlockPos pos) {
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof BusBlockEntity bus) {
            // Only the upgrade container is dropped here; the filters are not passed to
            // dropContents.
            Containers.dropContents(level, pos, bus.getUpgrades());
        }
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The bus faces opposite the clicked face: clicking the top of a block gives FACING DOWN,
        // pointing into that block.
        BlockState state = this.defaultBlockState().setValue(FACING, ctx.getClickedFace().getOpposite());
        // Links are computed at once from the surrounding blocks, so a new bus starts connected
        // without waiting for neighbour updates.
        return BusLinks.connected(state, ctx.getLevel(), ctx.getClickedPos());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return BusLinks.rotate(state, rotation);
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return BusLinks.mirror(state, mirror);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        // BusLinks adds the whole property set, and FACING must be in it because the constructor
        // and placement both set it.
        BusLinks.addProperties(b);
    }
}
