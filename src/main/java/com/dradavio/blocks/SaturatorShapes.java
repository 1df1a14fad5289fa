package com.dradavio.blocks;

import com.dradavio.system.SaturatorStructure;

import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Shapes for every cell of the assembled 3 x 3 x 2 Mana Saturator, cut out of one set of
 * structure boxes and cached per cell, facing and cooler.
 */
public final class SaturatorShapes {

    private SaturatorShapes() {}

    /** North-facing boxes in pixels of the whole structure (x0, y0, z0, x1, y1, z1). */
    private static final double[][] BOXES = {
            {    0,  0,  0, 48,   3, 32},
            {    0,  3,  1, 16,  28, 32},
            {   32,  3,  1, 48,  28, 32},
            {   16,  3,  0, 32,  16, 32},
            {   16, 16, 16, 32,  39, 32},
            {   19, 16,  3, 29,  18, 13},
            {   21, 18,  5, 27,  27, 11},
            {   17, 27,  2, 31, 29.5, 14},
            {   17, 29.5, 2, 19, 39,   4},  {   29, 29.5, 2, 31, 39,   4},
            {   17, 29.5,12, 19, 39,  14},  {   29, 29.5,12, 31, 39,  14},
            {  2.4, 28, 2.4, 13.6, 39, 13.6},  { 34.4, 28, 2.4, 45.6, 39, 13.6},
            {    0, 28, 28, 16,  39, 32},
            {   32, 28, 28, 48,  39, 32},
            {    0, 39,  1, 48,  44, 32},
            { 19.5, 44, 3.5, 28.5, 45, 12.5},
            {   21, 45,  5, 27,  48, 11},
    };

    /**
     * The cap fills the top 4 px of the vent cell, inset 1 px on each side.
     */
    private static final VoxelShape COOLER_CAP = Block.box(1, 12, 1, 15, 16, 15);

    private static final int CELLS = 18;

    private static final AtomicReferenceArray<VoxelShape> CACHE =
            new AtomicReferenceArray<>(2 * Direction.values().length * CELLS);

    public static VoxelShape of(final int cell, final Direction facing) {
        return of(cell, facing, false);
    }

    /** Shape for a cell, optionally with a Cooling Coprocessor seated on top. */
    public static VoxelShape of(final int cell, final Direction facing, final boolean withCooler) {
        // Index layout is [cooler][facing][cell]; for example cooler true, EAST (ordinal 5), cell
        // 4 gives 6*18 + 5*18 + 4 = 202 of 216 slots.
        final int slot = (withCooler ? Direction.values().length * CELLS : 0) + facing.ordinal() * CELLS + cell;
        final VoxelShape cached = CACHE.get(slot);
        if (cached != null) return cached;
        final VoxelShape built = build(cell, facing, withCooler);
        // If another thread stored a shape first, its instance is returned; both are built from
        // the same inputs.
        return CACHE.compareAndSet(slot, null, built) ? built : CACHE.get(slot); // benign race: same value
    }

    private static VoxelShape build(final int cell, final Direction facing, final boolean withCooler) {
        final int col = SaturatorStructure.col(cell);
        final int row = SaturatorStructure.row(cell);
        final int dep = SaturatorStructure.dep(cell);

        // Cell window in structure pixels (north-facing frame): cell spans x 16*col..16*(col+1).
        final double cx0 = 16.0 * col, cy0 = 16.0 * row, cz0 = 16.0 * dep;

        // Every box is clipped to the queried cell's window.
        VoxelShape local = Shapes.empty();
        for (final double[] b : BOXES) {
            final double ax0 = Math.max(b[0], cx0), ax1 = Math.min(b[3], cx0 + 16);
            final double ay0 = Math.max(b[1], cy0), ay1 = Math.min(b[4], cy0 + 16);
            final double az0 = Math.max(b[2], cz0), az1 = Math.min(b[5], cz0 + 16);
            // Boxes that only touch the window, giving a zero or near-zero overlap, are skipped so
            // no flat slivers are added.
            if (ax1 - ax0 < 1e-6 || ay1 - ay0 < 1e-6 || az1 - az0 < 1e-6) continue;
            // Mirror x within the cell.
            final double lx0 = 16.0 * (col + 1) - ax1, lx1 = 16.0 * (col + 1) - ax0;
            local = Shapes.or(local, Block.box(lx0, ay0 - cy0, az0 - cz0, lx1, ay1 - cy0, az1 - cz0));
        }
        // The coprocessor sits on top of the vent.
        if (withCooler) local = Shapes.or(local, COOLER_CAP);
        // A cell that no box reaches becomes a full cube instead of an empty, unclickable shape.
        if (local.isEmpty()) return Shapes.block(); // a cell without any structure box: full solid (never empty)

        // Boxes are written for north; rotation to the real facing comes last, after merging and
        // optimizing.
        return BusLinks.rotateShape(local.optimize(), facing);
    }
}
