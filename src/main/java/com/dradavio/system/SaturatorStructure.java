package com.dradavio.system;

import com.dradavio.blockentity.SaturatorPartBlockEntity;
import com.dradavio.blocks.ManaSaturatorBlock;
import com.dradavio.blocks.SaturatorPartBlock;
import com.dradavio.init.ModBlocks;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * The Mana Saturator multiblock: a 3 × 3 × 2 block (three columns, three rows,
 * two deep) whose controller sits in the middle of the top front row.
 *
 * <p>Indexed by {@code index = col + 3·row + 9·dep}. Row 0 is the bottom row,
 * dep 0 the front plane. The front bottom middle is the Dense Frost Pipe
 * port, the front middle an end rod, the controller above it, and every
 * other cell Atlas casing — {@link #CELLS} in total.
 */
public final class SaturatorStructure {

    public static final int COLS = 3;
    public static final int ROWS = 3;
    public static final int DEPTH = 2;
    /**
     * 3 × 3 × 2 = 18 cells, indexed 0..17.
     */
    public static final int CELLS = COLS * ROWS * DEPTH;

    public static int index(int col, int row, int dep) {
        return col + COLS * row + COLS * ROWS * dep;
    }

    public static int col(int index) {
        // Inverse of index: index 14 gives col 2, row 1, dep 1.
        return index % COLS;
    }

    public static int row(int index) {
        return (index / COLS) % ROWS;
    }

    public static int dep(int index) {
        return index / (COLS * ROWS);
    }

    /** The stem / liquid port: the middle column of the bottom front row. */
    public static final int PORT = index(1, 0, 0);

    /** A second port behind the middle of the bottom row. */
    public static final int PORT_BACK = index(1, 0, 1);

    /** Third and fourth ports at the bottom corners of the back plane. */
    public static final int PORT_LEFT = index(0, 0, 1);

    public static final int PORT_RIGHT = index(2, 0, 1);

    /** All port cells. */
    public static final int[] PORTS = {PORT, PORT_BACK, PORT_LEFT, PORT_RIGHT};

    /** Where the end rod rides: the middle of the front plane, below the controller. */
    public static final int ROD = index(1, 1, 0);

    /** The controller: top row, middle column, front plane. */
    public static final int CONTROLLER = index(1, 2, 0);

    /** The five top-row cells besides the controller, which can hold coolers. */
    public static final int[] VENTS = {
        index(0, 2, 0),
        index(2, 2, 0),
        index(0, 2, 1),
        index(1, 2, 1),
        index(2, 2, 1)
    };

    /** Whether a cell is one of the cooler vents. */
    public static boolean isVent(int index) {
        for (int v : VENTS) if (v == index) return true;
        return false;
    }

    /**
     * Whether the given world face of a cell is an open port face: the front
     * and bottom of the front port, the back of the back port, and the outer
     * side of each corner port.
     */
    public static boolean portFace(int index, Direction facing, Direction dir) {
        // Any index not listed here has no open face.
        return index == PORT
                ? (dir == facing || dir == Direction.DOWN)   // front + bottom
                : index == PORT_BACK
                ? dir == facing.getOpposite()                // back only
                : index == PORT_LEFT
                ? dir == right(facing).getOpposite()         // the left wall
                : index == PORT_RIGHT
                ? dir == right(facing)                       // the right wall
                : false;
    }

    /**
     * A guard thread-local set during assembly/disassembly block writes so
     * the part block's neighbour-change watchdog doesn't re-enter the
     * assembly logic.
     */
    private static final ThreadLocal<Boolean> RESTORING = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private SaturatorStructure() {}

    /** The controller's "right" relative to its facing: col 0 → col 2. */
    public static Direction right(Direction facing) {
        // Counter-clockwise seen from above, so with facing NORTH, right is WEST.
        return facing.getCounterClockWise();
    }

    /** The absolute world position of a grid cell, given the controller's position. */
    public static BlockPos cellPos(BlockPos controller, Direction facing, int index) {
        return controller
                .relative(right(facing), col(index) - 1)
                .above(row(index) - 2)
                .relative(facing.getOpposite(), dep(index));
    }

    /** The inverse of {@link #cellPos}: the controller implied by an observed cell and flat facing. */
    public static BlockPos controllerOf(BlockPos pos, Direction facing, int index) {
        // Each step mirrors cellPos with the signs flipped; applied to cellPos it gives back the
        // controller.
        return pos.relative(right(facing), 1 - col(index))
                .above(2 - row(index))
                .relative(facing, dep(index));
    }

    /** The block a cell needs before the structure can form. */
    public static Block required(int index) {
        if (index == PORT) return ModBlocks.DENSE_FROST_PIPE.get();
        if (index == ROD) return Blocks.END_ROD;
        if (index == CONTROLLER) return ModBlocks.MANA_SATURATOR.get();
        return ModBlocks.ATLAS_CASING.get();
    }

    /** All {@link #CELLS} world positions, indexed as the grid. */
    public static List<BlockPos> cells(BlockPos controller, Direction facing) {
        List<BlockPos> out = new ArrayList<>(CELLS);
        for (int i = 0; i < CELLS; i++) out.add(cellPos(controller, facing, i));
        return out;
    }

    /** Outcome of a check: on failure, the first unloaded or wrong cell and the block it needs. */
    public record Result(boolean valid, @Nullable BlockPos missingPos, @Nullable Block expected) {}

    /**
     * Checks every cell. A cell passes when it holds its required block, or a
     * part block already formed for this cell index and facing.
     */
    public static Result check(Level level, BlockPos controller, Direction facing) {
        for (int i = 0; i < CELLS; i++) {
            BlockPos pos = cellPos(controller, facing, i);
            Block need = required(i);
            // An unloaded cell fails rather than passing, so a partly loaded structure never
            // counts as complete.
            if (!level.isLoaded(pos)) return new Result(false, pos, need);
            BlockState state = level.getBlockState(pos);
            boolean ok = state.is(need);
            if (!ok && state.getBlock() instanceof SaturatorPartBlock) {
                // A part block passes only in the slot and facing it was formed for, so one left
                // from a differently oriented structure does not count.
                ok = state.getValue(SaturatorPartBlock.CELL) == i
                        && state.getValue(SaturatorPartBlock.FACING) == facing;
            }
            if (!ok) return new Result(false, pos, need);
        }
        return new Result(true, null, null);
    }

    /** Whether assembly or disassembly block writes are in progress on this thread. */
    public static boolean isRestoring() {
        return RESTORING.get();
    }

    /**
     * Converts every cell except the controller into a part block whose block
     * entity remembers the original block and the controller, then marks the
     * controller formed. Does nothing if any cell is unloaded.
     */
    public static void form(ServerLevel level, BlockPos controller, Direction facing) {
        for (int i = 0; i < CELLS; i++) {
            // Checks all cells before writing any, so forming never stops partway with only some
            // cells converted.
            if (!level.isLoaded(cellPos(controller, facing, i))) return;
        }
        Block part = ModBlocks.SATURATOR_PART.get();
        for (int i = 0; i < SaturatorStructure.CELLS; i++) {
            if (i == CONTROLLER) continue;
            BlockPos pos = cellPos(controller, facing, i);
            BlockState old = level.getBlockState(pos);
            // Already-converted cells are left alone so their stored original block is not
            // overwritten with the part block.
            if (old.getBlock() instanceof SaturatorPartBlock) continue;
            level.setBlock(pos, part.defaultBlockState()
                    .setValue(SaturatorPartBlock.FACING, facing)
                    .setValue(SaturatorPartBlock.CELL, i), 3);
            if (level.getBlockEntity(pos) instanceof SaturatorPartBlockEntity be) {
                // Setup runs after setBlock because the block entity only exists once the part
                // state is placed.
                be.setup(old, controller);
            }
        }
        BlockState ctl = level.getBlockState(controller);
        if (ctl.getBlock() instanceof ManaSaturatorBlock) {
            level.setBlock(controller, ctl.setValue(ManaSaturatorBlock.FORMED, true), 3);
        }
        level.playSound(null, controller,
                SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 0.8f, 1.4f);
        level.sendParticles(ParticleTypes.END_ROD,
                controller.getX() + 0.5, controller.getY() - 0.5, controller.getZ() + 0.5,
                40, 0.9, 0.9, 0.9, 0.04);
    }

    /**
     * Restores every converted cell except {@code skip} and clears the
     * controller's formed flag. The RESTORING guard blocks the
     * neighbour-change watchdog for the whole pass; a call made while a pass
     * is already running does nothing.
     */
    public static void disassemble(Level level, BlockPos controller, Direction facing,
            @Nullable BlockPos skip) {
        // Re-entry from a restore that sets off neighbour updates would otherwise start a second
        // pass over the same cells.
        if (RESTORING.get()) return;
        RESTORING.set(true);
        try {
            for (int i = 0; i < SaturatorStructure.CELLS; i++) {
                BlockPos pos = cellPos(controller, facing, i);
                // skip is the cell being broken by the caller, which handles that one itself.
                if (i == CONTROLLER || pos.equals(skip) || !level.isLoaded(pos)) continue;
                BlockState state = level.getBlockState(pos);
                // Only parts formed for this structure's slot and facing are restored, so nearby
                // blocks from other structures are left in place.
                if (state.getBlock() instanceof SaturatorPartBlock
                        && state.getValue(SaturatorPartBlock.CELL) == i
                        && state.getValue(SaturatorPartBlock.FACING) == facing) {
                    restore(level, pos);
                }
            }
            if (level.isLoaded(controller)) {
                BlockState ctl = level.getBlockState(controller);
                if (ctl.getBlock() instanceof ManaSaturatorBlock
                        && ctl.getValue(ManaSaturatorBlock.FORMED)) {
                    level.setBlock(controller, ctl.setValue(ManaSaturatorBlock.FORMED, false), 3);
                }
            }
        } finally {
            RESTORING.set(false);
        }
    }

    /** Fitted vent coolers, 0–5 — the cooling tier. */
    public static int coolers(Level level, BlockPos controller, Direction facing) {
        int n = 0;
        for (int v : VENTS) {
            BlockPos p = cellPos(controller, facing, v);
            if (!level.isLoaded(p)) continue;
            BlockState s = level.getBlockState(p);
            // Counts only formed part blocks, so the value is 0 before forming and at most 5.
            if (s.getBlock() instanceof SaturatorPartBlock && s.getValue(SaturatorPartBlock.COOLER))
                n++;
        }
        return n;
    }

    /**
     * Restores one converted cell to its captured original state, dropping a
     * fitted cooler above it.
     */
    public static void restore(Level level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        BlockState original = be instanceof SaturatorPartBlockEntity part
                ? part.getOriginal() : Blocks.AIR.defaultBlockState();
        BlockState current = level.getBlockState(pos);
        if (current.getBlock() instanceof SaturatorPartBlock
                && current.getValue(SaturatorPartBlock.COOLER)) {
            // The cooler drops one block above the cell, so it is not placed in the space the
            // restored block will fill.
            Block.popResource(level, pos.above(),
                    new ItemStack(ModBlocks.COOLING_COPROCESSOR.get()));
        }
        // The previous flag is saved and put back so that a call from within disassemble leaves
        // its guard in place.
        boolean was = RESTORING.get();
        RESTORING.set(true);
        try {
            level.setBlock(pos, original, 3);
            BlockState updated = Block.updateFromNeighbourShapes(original, level, pos);
            // Flag 2 sends a client update without a second round of neighbour updates.
            if (updated != original) level.setBlock(pos, updated, 2);
        } finally {
            RESTORING.set(was);
        }
    }

}
