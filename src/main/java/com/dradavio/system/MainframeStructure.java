package com.dradavio.system;

import com.dradavio.blocks.AtlantBlock;
import com.dradavio.blocks.CryoMainframeBlock;
import com.dradavio.blocks.MainframePartBlock;
import com.dradavio.init.ModBlocks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.jetbrains.annotations.Nullable;

/**
 * Layout of the cryo mainframe around its controller. Cell offsets are (a, h, d): a to the
 * right of the facing, h up, d behind the controller. Forming replaces every cell with a
 * mainframe part; disassembling puts the original blocks back.
 */
public final class MainframeStructure {
    /**
     * Order matters: indices below GLASS_CELLS are glass, from FIRST_ATLANT on are Atlants, and
     * each Atlant's lower half sits at an odd index with its upper half next, which partner relies
     * on.
     */
    public static final int[][] CELLS = {
            {-1, 0, 0}, {1, 0, 0},            // glass beside the controller
            {-1, 1, 0}, {0, 1, 0}, {1, 1, 0}, // glass above
            {-1, 0, 1}, {0, 0, 1}, {1, 0, 1}, // casing, lower row behind
            {-1, 1, 1}, {0, 1, 1}, {1, 1, 1}, // casing, upper row behind
            {-2, 0, 0}, {-2, 1, 0},           // left Atlant (lower, upper)
            {2, 0, 0}, {2, 1, 0},             // right Atlant (lower, upper)
    };
    public static final int GLASS_CELLS = 5;
    public static final int FIRST_ATLANT = 11;

    /** Sideways offsets of the two Atlant columns. */
    public static final int[] ATLANTS = {-2, 2};

    /** Set while this class itself rewrites the structure's cells. */
    private static final ThreadLocal<Boolean> RESTORING = ThreadLocal.withInitial(() -> false);

    private MainframeStructure() {
    }

    /** True while this class is forming or disassembling a structure on this thread. */
    public static boolean isRestoring() {
        return RESTORING.get();
    }

    /** Loaded check that works for any level reader. */
    static boolean isLoaded(LevelReader level, BlockPos pos) {
        // Level has its own loaded check; other readers fall back to hasChunkAt.
        return level instanceof Level world ? world.isLoaded(pos) : level.hasChunkAt(pos);
    }

    static boolean allLoaded(Level level, BlockPos controller, Direction facing) {
        if (!level.isLoaded(controller)) return false;
        for (int i = 0; i < CELLS.length; i++) if (!level.isLoaded(cellPos(controller, facing, i))) return false;
        return true;
    }

    public static boolean isAtlant(int cell) {
        return cell >= FIRST_ATLANT;
    }

    public static int partner(int cell) {
        // Pairs 11 with 12 and 13 with 14; only meaningful for Atlant cells.
        return cell % 2 == 1 ? cell + 1 : cell - 1;
    }

    /** World position of a cell given its frame coordinates. */
    public static BlockPos cellPos(BlockPos controller, Direction facing, int a, int h, int d) {
        return controller.relative(facing.getClockWise(), a).above(h).relative(facing.getOpposite(), d);
    }

    public static BlockPos cellPos(BlockPos controller, Direction facing, int cell) {
        int[] c = CELLS[cell];
        return cellPos(controller, facing, c[0], c[1], c[2]);
    }

    /** Inverse mapping: the controller implied by a cell found at a given frame. */
    public static BlockPos controllerOf(BlockPos part, Direction facing, int cell) {
        int[] c = CELLS[cell];
        // Undoes cellPos by stepping back each offset in reverse.
        return part.relative(facing.getClockWise(), -c[0]).below(c[1])
                .relative(facing.getOpposite(), -c[2]);
    }

    /** Block a cell holds while the structure is not formed. */
    public static Block original(int cell) {
        return isAtlant(cell) ? ModBlocks.ATLAS_ATLANT.get()
                : cell < GLASS_CELLS ? Blocks.GLASS : ModBlocks.ATLAS_CASING.get();
    }

    /** Original state; Atlant cells also get the facing and their half. */
    public static BlockState originalState(int cell, Direction facing) {
        Block b = original(cell);
        if (!isAtlant(cell)) return b.defaultBlockState();
        return b.defaultBlockState()
                .setValue(AtlantBlock.FACING, facing)
                .setValue(AtlantBlock.HALF, CELLS[cell][1] == 0 ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER);
    }

    /** A cell that does not hold what the structure needs, and the block it should hold. */
    public record Missing(BlockPos pos, Block block) {
    }

    private static boolean matches(BlockState s, int cell, Direction facing) {
        // A formed part matches only when it records this exact cell index and facing, so a part
        // from another frame or rotation is rejected.
        if (s.getBlock() instanceof MainframePartBlock) {
            return s.getValue(MainframePartBlock.CELL) == cell && s.getValue(MainframePartBlock.FACING) == facing;
        }
        if (isAtlant(cell)) {
            // Atlant facing is not compared here, only the half.
            return s.getBlock() instanceof AtlantBlock
                    && s.getValue(AtlantBlock.HALF) == (CELLS[cell][1] == 0 ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER);
        }
        return s.is(original(cell));
    }

    /** Every missing required cell; an Atlant is checked from its lower cell, both halves at once. */
    public static List<Missing> check(LevelReader level, BlockPos controller, Direction facing) {
        List<Missing> out = new ArrayList<>();
        for (int i = 0; i < CELLS.length; i++) {
            BlockPos p = cellPos(controller, facing, i);
            if (isAtlant(i)) {
                if (CELLS[i][1] == 0) {
                    // The upper half is checked against the partner index; a broken pair is
                    // reported once, at the lower cell, with the Atlant block.
                    if (!isLoaded(level, p) || !matches(level.getBlockState(p), i, facing)
                            || !matches(level.getBlockState(p.above()), partner(i), facing)) out.add(new Missing(p, original(i)));
                }
            } else if (!isLoaded(level, p) || !matches(level.getBlockState(p), i, facing)) {
                out.add(new Missing(p, original(i)));
            }
        }
        return out;
    }

    public static boolean valid(LevelReader level, BlockPos controller, Direction facing) {
        return check(level, controller, facing).isEmpty();
    }

    /** Replaces every cell with a mainframe part and marks the controller formed. */
    public static void form(Level level, BlockPos controller, Direction facing) {
        // Forming stops without changes unless every cell is loaded, so a structure is never half
        // formed.
        if (!allLoaded(level, controller, facing)) return;
        // The flag lets part and neighbour blocks tell their replacement by this class from a
        // player breaking them, so their own removal logic does not call disassemble again.
        RESTORING.set(true);
        try {
            for (int i = 0; i < CELLS.length; i++) {
                // Flag 18 sends to clients without neighbour updates; notifyAll does those once
                // every cell is placed.
                level.setBlock(cellPos(controller, facing, i),
                        ModBlocks.MAINFRAME_PART.get().defaultBlockState()
                                .setValue(MainframePartBlock.FACING, facing)
                                .setValue(MainframePartBlock.CELL, i), 18);
            }
            notifyAll(level, controller, facing);
        } finally {
            RESTORING.set(false);
        }
        BlockState cs = level.getBlockState(controller);
        if (cs.getBlock() instanceof CryoMainframeBlock) {
            // The controller is set after the flag is cleared, with full updates.
            level.setBlock(controller, cs.setValue(CryoMainframeBlock.FORMED, true), Block.UPDATE_ALL);
        }
        GolemNetwork.nodesChanged(level, controller);
    }

    /**
     * Restores the original blocks. Only loaded cells that still hold this structure's part are
     * touched, and neighbours are notified once after all cells are set.
     *
     * <p>{@code broken} is a cell being removed on its own; it is left alone, and if it is an
     * Atlant half, its partner half becomes air instead of being restored.
     */
    public static void disassemble(Level level, BlockPos controller, Direction facing, @Nullable BlockPos broken) {
        // Re-entry from a cell being replaced during forming or disassembly is ignored.
        if (RESTORING.get()) return; // already rewriting these cells
        int brokenCell = -1;
        // -1 means no broken cell belongs to this frame, including when broken is null.
        for (int i = 0; i < CELLS.length; i++) if (cellPos(controller, facing, i).equals(broken)) brokenCell = i;
        RESTORING.set(true);
        try {
            for (int i = 0; i < CELLS.length; i++) {
                BlockPos p = cellPos(controller, facing, i);
                if (i == brokenCell || !level.isLoaded(p)) continue;
                BlockState s = level.getBlockState(p);
                // Cells that no longer hold this frame's own part are left alone so unrelated
                // blocks are never overwritten.
                if (!(s.getBlock() instanceof MainframePartBlock)
                        || s.getValue(MainframePartBlock.CELL) != i || s.getValue(MainframePartBlock.FACING) != facing) {
                    continue;
                }
                // The surviving half of a broken Atlant becomes air, as one Atlant item covers
                // both halves.
                boolean gone = brokenCell >= 0 && isAtlant(brokenCell) && i == partner(brokenCell);
                level.setBlock(p, gone ? Blocks.AIR.defaultBlockState() : originalState(i, facing), 18);
            }
            notifyAll(level, controller, facing);
        } finally {
            RESTORING.set(false);
        }
        if (level.isLoaded(controller)) {
            BlockState cs = level.getBlockState(controller);
            if (cs.getBlock() instanceof CryoMainframeBlock && cs.getValue(CryoMainframeBlock.FORMED)) {
                level.setBlock(controller, cs.setValue(CryoMainframeBlock.FORMED, false), Block.UPDATE_ALL);
            }
        }
        GolemNetwork.nodesChanged(level, controller);
    }

    /** Updates shapes and neighbours around every loaded cell. */
    static void notifyAll(Level level, BlockPos controller, Direction facing) {
        for (int i = 0; i < CELLS.length; i++) {
            BlockPos p = cellPos(controller, facing, i);
            if (level.isLoaded(p)) {
                BlockState s = level.getBlockState(p);
                s.updateNeighbourShapes(level, p, Block.UPDATE_ALL);
                level.updateNeighborsAt(p, s.getBlock());
            }
        }
    }
}
