/*
 * Implements the hidden, non-controller cells of the card catalog multiblock. A part stores only
 * its horizontal facing and its cell index. controllerOf combines these with the part's own
 * position, through CatalogStructure, to find the controller. Clicks, removal, drops and
 * pick-block all work from that controller position. Clicks are replayed on the controller's state
 * with the hit moved onto it. Breaking a part calls CatalogStructure.disassemble, while a piston
 * move only refreshes GolemNetwork. Drops prefer the block the controller's block entity recorded
 * for the cell and otherwise use a per-cell fallback.
 */
package com.dradavio.blocks;

import com.dradavio.blockentity.CardCatalogBlockEntity;
import com.dradavio.system.CatalogStructure;
import com.dradavio.system.GolemNetwork;
import com.dradavio.system.GolemNode;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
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
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * An invisible piece of the Card Catalog other than the controller. Right-clicking it forwards to the controller, and
 * breaking it disassembles the catalog.
 */
public class CatalogPartBlock extends Block implements RemovalAware, GolemNode {
    /** The catalog's facing — the part block needs it to map itself back to the controller. */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /** Which footprint cell (index into {@link CatalogStructure#CELLS}) this part is. */
    public static final IntegerProperty CELL = IntegerProperty.create("cell", 0, CatalogStructure.CELLS.length - 1);

    public CatalogPartBlock(BlockBehaviour.Properties properties) {
        // Hardness 4 and blast resistance 8, with a constant light level of 5 that ignores the
        // state. noOcclusion keeps neighbouring faces from being culled behind a block that draws
        // nothing.
        super(properties.sound(SoundType.COPPER).strength(4.0F, 8.0F).noOcclusion().pushReaction(PushReaction.BLOCK)
                .lightLevel(state -> 5));
        // These defaults map to cell 0 of a north-facing catalog, so whatever places a part must
        // set both values or controllerOf points to the wrong controller.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(CELL, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, CELL);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Only FACING changes and CELL is kept, so after a mirror, controllerOf resolves the same
        // cell against the new facing.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state) {
        return true;
    }

    /** The controller position of this part, derived from its position, facing and cell. */
    public static BlockPos controllerOf(BlockPos pos, BlockState state) {
        // CELL is bounded to 0..CELLS.length-1 by its property, so the index passed here is always
        // a valid footprint cell.
        return CatalogStructure.controllerOf(pos, state.getValue(FACING), state.getValue(CELL));
    }

    @Override
    public boolean canLink(BlockState self, BlockState other, Direction toOther) {
        // Links to any GolemNode neighbour in any direction, which lets network connections run
        // through the invisible parts.
        return other.getBlock() instanceof GolemNode;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        BlockPos master = controllerOf(pos, state);
        BlockState ms = level.getBlockState(master);
        // The controller may already be gone, for example mid-disassembly, so it is checked before
        // delegating.
        if (ms.getBlock() instanceof CardCatalogBlock) {
            // Forward the hit to the controller, re-anchored to its position.
            return ms.useItemOn(stack, level, player, hand, hit.withPosition(master));
        }
        // TRY_WITH_EMPTY_HAND makes the game go on to useWithoutItem, which applies the same
        // controller lookup.
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        BlockPos master = controllerOf(pos, state);
        BlockState ms = level.getBlockState(master);
        if (ms.getBlock() instanceof CardCatalogBlock) {
            // Forward the hit to the controller, re-anchored to its position.
            return ms.useWithoutItem(level, player, hit.withPosition(master));
        }
        return InteractionResult.PASS;
    }

    @Override
    public void onRemoved(BlockState state, Level level, BlockPos pos) {
        // Removals are skipped on the client and while CatalogStructure reports a restore, so the
        // restore's own block replacements do not start a second disassembly.
        if (!level.isClientSide() && !CatalogStructure.isRestoring()) {
            // The removed part's position is passed along with the controller position and facing.
            CatalogStructure.disassemble(level, controllerOf(pos, state), state.getValue(FACING), pos);
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos,
            boolean movedByPiston) {
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        // Without a piston move the part counts as broken and the whole catalog is disassembled. A
        // moved part leaves the structure intact.
        if (!movedByPiston) {
            onRemoved(state, level, pos);
        } else {
            // Moved rather than broken: only refresh the network around this position.
            GolemNetwork.nodesChanged(level, pos);
        }
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        int cell = state.getValue(CELL);
        // ORIGIN is optional in the loot context. BlockPos.containing turns it into the part's
        // block position so the controller can be found. If ORIGIN is absent, or the controller
        // has no block entity or no record for this cell, the per-cell fallback below is used.
        Vec3 origin = params.getOptionalParameter(LootContextParams.ORIGIN);
        if (origin != null && params.getLevel().getBlockEntity(controllerOf(BlockPos.containing(origin), state))
                instanceof CardCatalogBlockEntity be && be.original(cell) != null) {
            // Drop the block this cell was built from, if the controller remembers it.
            return List.of(new ItemStack(be.original(cell).getBlock()));
        }
        // The fallback depends only on the cell index, so it still works when the controller is
        // gone.
        return List.of(new ItemStack(CatalogStructure.fallback(cell)));
    }

    @Override
    protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
        BlockPos master = controllerOf(pos, state);
        // Pick-block yields the controller's item, or nothing if the controller block is no longer
        // there.
        return level.getBlockState(master).getBlock() instanceof CardCatalogBlock c ? new ItemStack(c) : ItemStack.EMPTY;
    }
}
