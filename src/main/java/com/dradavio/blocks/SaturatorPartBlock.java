package com.dradavio.blocks;

import com.dradavio.blockentity.SaturatorPartBlockEntity;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.init.ModBlocks;
import com.dradavio.system.GolemNetwork;
import com.dradavio.system.GolemNode;
import com.dradavio.system.SaturatorStructure;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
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
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * One cell of the assembled Mana Saturator. Every cell remembers the block it was before assembly
 * (dropped again when the cell breaks) and forwards interaction to the controller. A Cooling
 * Coprocessor can be slotted into a vent cell (see {@link SaturatorStructure}).
 */
public class SaturatorPartBlock extends Block implements RemovalAware, EntityBlock, GolemNode {

    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Eighteen cells, 0 to 17, one for each block of the 3 x 3 x 2 structure; SaturatorShapes
     * caches by this index and its CELLS must stay 18.
     */
    public static final IntegerProperty CELL = IntegerProperty.create("cell", 0, 17);
    /** A Cooling Coprocessor slotted into this vent - kept on the cell so it breaks with it. */
    public static final BooleanProperty COOLER = BooleanProperty.create("cooler");

    public SaturatorPartBlock(final BlockBehaviour.Properties properties) {
        super(properties.sound(SoundType.NETHERITE_BLOCK).strength(5.0F, 8.0F)
                .requiresCorrectToolForDrops().noOcclusion()
                .pushReaction(PushReaction.BLOCK)
                .lightLevel(state -> 5));
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH).setValue(CELL, 0).setValue(COOLER, false));
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, CELL, COOLER);
    }

    @Override
    protected BlockState rotate(final BlockState state, final Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(final BlockState state, final Mirror mirror) {
        // Mirroring is expressed as the rotation that maps FACING, so CELL keeps its index and
        // only the frame turns.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    /** The cell's slice of the structure, cached per cell, facing and cooler. */
    @Override
    protected VoxelShape getShape(final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        return SaturatorShapes.of(state.getValue(CELL), state.getValue(FACING), state.getValue(COOLER));
    }

    @Override
    public boolean canLink(final BlockState self, final BlockState other, final Direction toOther) {
        // Only the port face (see SaturatorStructure.portFace) carries the bus, and only to golem
        // nodes that are not themselves saturator cells.
        return other.getBlock() instanceof GolemNode
                && !(other.getBlock() instanceof SaturatorPartBlock)
                && SaturatorStructure.portFace(self.getValue(CELL), self.getValue(FACING), toOther);
    }

    @Override
    public boolean canLink(final BlockState self, final BlockState other) {
        // Links between sibling cells are refused, so the cells never form a bus loop inside the
        // structure.
        return false; // sibling cells carry no bus (port-face handles every external side)
    }

    @Override
    public boolean canLink(final BlockState other) {
        return false; // no direct facility link
    }

    /** The master position this cell belongs to. */
    public static BlockPos controllerOf(final BlockPos pos, final BlockState state) {
        return SaturatorStructure.controllerOf(pos, state.getValue(FACING), state.getValue(CELL));
    }

    @Override
    protected InteractionResult useItemOn(final ItemStack stack, final BlockState state, final Level level,
                                          final BlockPos pos, final Player player, final InteractionHand hand,
                                          final BlockHitResult hit) {
        // An empty hand goes on to useWithoutItem, where sneaking removes a cooler and anything
        // else is forwarded to the controller.
        if (stack.isEmpty()) return InteractionResult.TRY_WITH_EMPTY_HAND;
        // A Cooling Coprocessor slots into a vent cell by right-clicking.
        if (stack.is(ModBlocks.COOLING_COPROCESSOR.get().asItem()) && SaturatorStructure.isVent(state.getValue(CELL))) {
            // Only the top face of an empty vent accepts one.
            if (hit.getDirection() == Direction.UP && !state.getValue(COOLER)) {
                if (!level.isClientSide()) {
                    level.setBlock(pos, state.setValue(COOLER, true), Block.UPDATE_ALL);
                    if (!player.getAbilities().instabuild) stack.shrink(1);
                    level.playSound(null, pos, SoundEvents.COPPER_PLACE, SoundSource.BLOCKS, 1.0F, 0.8F);
                    level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.7F, 1.5F);
                    ((ServerLevel) level).sendParticles(ParticleTypes.SNOWFLAKE,
                            pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, 12, 0.25, 0.1, 0.25, 0.02);
                    // Counts seated coolers after this cell's setBlock above, so the number sent
                    // already includes the one just slotted.
                    final int seated = SaturatorStructure.coolers(level, controllerOf(pos, state), state.getValue(FACING));
                    player.sendOverlayMessage(Component.translatable("message.golem_logix.saturator.cooler_added",
                            seated, SaturatorStructure.VENTS.length));
                }
                return InteractionResult.SUCCESS;
            }
            // Any other click at a vent with a coprocessor in hand explains why it didn't fit
            // instead of passing through to the controller.
            if (!level.isClientSide()) {
                player.sendOverlayMessage(Component.translatable(state.getValue(COOLER)
                        ? "message.golem_logix.saturator.cooler_busy"
                        : "message.golem_logix.saturator.cooler_top"));
            }
            // SUCCESS rather than a pass, so the coprocessor is neither placed as a block nor
            // handed on to the controller.
            return InteractionResult.SUCCESS;
        }
        final BlockPos master = controllerOf(pos, state);
        final BlockState ms = level.getBlockState(master);
        // The hit is moved to the master position so the controller handles it as if clicked
        // directly; if the controller is gone, the click falls through as empty-handed.
        return ms.getBlock() instanceof ManaSaturatorBlock ? ms.useItemOn(stack, level, player, hand,
                hit.withPosition(master)) : InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    /** Pop a vent's slotted coprocessor back out to the player. */
    public static void removeCooler(final BlockState state, final Level level, final BlockPos pos, final Player player) {
        // On the client nothing happens; the server sets the state and gives the item back.
        if (level.isClientSide()) return;
        level.setBlock(pos, state.setValue(COOLER, false), Block.UPDATE_ALL);
        final ItemStack back = new ItemStack(ModBlocks.COOLING_COPROCESSOR.get());
        // A full inventory drops the coprocessor one block above the vent.
        if (!player.getInventory().add(back)) Block.popResource(level, pos.above(), back);
        level.playSound(null, pos, SoundEvents.COPPER_BREAK, SoundSource.BLOCKS, 1.0F, 1.0F);
    }

    @Override
    protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos,
                                               final Player player, final BlockHitResult hit) {
        // Sneaking with a coprocessor slotted pops it out.
        if (player.isShiftKeyDown() && state.getValue(COOLER)) {
            removeCooler(state, level, pos, player);
            return InteractionResult.SUCCESS;
        }
        final BlockPos master = controllerOf(pos, state);
        final BlockState ms = level.getBlockState(master);
        return ms.getBlock() instanceof ManaSaturatorBlock ? ms.useWithoutItem(level, player, hit.withPosition(master)) : InteractionResult.PASS;
    }

    @Override
    public void onRemoved(final BlockState state, final Level level, final BlockPos pos) {
        // Runs on the server only; the client sees the disassembly through the block updates that
        // follow.
        if (!level.isClientSide() && !SaturatorStructure.isRestoring()) {
            // Breaking any cell disassembles the whole machine. Skipped while the disassembler itself
            // removes cells - re-entrancy would disassemble again mid-loop.
            SaturatorStructure.disassemble(level, controllerOf(pos, state), state.getValue(FACING), pos);
        }
    }

    /** A piston moved the cell - tell the golem network its nodes changed. */
    @Override
    protected void affectNeighborsAfterRemoval(final BlockState state, final ServerLevel level, final BlockPos pos,
                                               final boolean movedByPiston) {
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        // Only piston moves are reported here; an ordinary break already disassembles in
        // onRemoved.
        if (movedByPiston) GolemNetwork.nodesChanged(level, pos);
    }

    /** Drop the original block of the cell, plus a slotted coprocessor. */
    @Override
    protected List<ItemStack> getDrops(final BlockState state, final LootParams.Builder params) {
        final List<ItemStack> out = new ArrayList<>();
        final BlockEntity be = params.getOptionalParameter(LootContextParams.BLOCK_ENTITY);
        // A part entity with an air original contributes no block drop, only a slotted cooler if
        // there is one.
        if (be instanceof SaturatorPartBlockEntity part && !part.getOriginal().isAir()) {
            out.add(new ItemStack(part.getOriginal().getBlock()));
        }
        // The cooler drops from the state property, so it is returned even when no block entity is
        // present.
        if (state.getValue(COOLER)) out.add(new ItemStack(ModBlocks.COOLING_COPROCESSOR.get()));
        return out;
    }

    /** Pick-block yields the cell's original block. */
    @Override
    protected ItemStack getCloneItemStack(final LevelReader level, final BlockPos pos, final BlockState state, final boolean includeData) {
        if (level.getBlockEntity(pos) instanceof SaturatorPartBlockEntity part && !part.getOriginal().isAir()) {
            return new ItemStack(part.getOriginal().getBlock());
        }
        // No original block means there is nothing to pick.
        return ItemStack.EMPTY;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        return new SaturatorPartBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(final Level level, final BlockState state,
                                                                  final BlockEntityType<T> type) {
        // Ticks only on the server and only for the part entity type; the cast below relies on
        // this type check.
        if (level.isClientSide() || type != ModBlockEntities.SATURATOR_PART.get()) return null;
        return (lvl, p, st, be) -> SaturatorPartBlockEntity.serverTick(lvl, p, st, (SaturatorPartBlockEntity) be);
    }
}
