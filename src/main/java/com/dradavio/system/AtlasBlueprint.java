/*
 * Describes each Atlas multiblock as cells at offsets from an origin, each with the state to place
 * and the blocks accepted there, and derives an item list for building it. TOWER and FULL are laid
 * out here. SATURATOR, MAINFRAME and CATALOG are handed to their own blueprint classes.
 * `Cell.matches` checks a found block against one cell, while `requirements` counts cells per item
 * and returns the counts in a fixed order.
 */
package com.dradavio.system;

import com.dradavio.blocks.AtlantBlock;
import com.dradavio.init.ModBlocks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * Multiblock layouts for each Atlas variant.
 */
public final class AtlasBlueprint {
    public enum Variant {TOWER, FULL, SATURATOR, MAINFRAME, CATALOG}

    /**
     * A structure cell. A block matches if it is in {@code accepted};
     * atlants must also have the expected half.
     */
    public record Cell(int dx, int dy, int dz, BlockState state, List<Block> accepted) {
        /**
         * Only the block and, for atlants, the half are compared; facing and other properties are
         * ignored.
         */
        public boolean matches(BlockState actual) {
            if (!accepted.contains(actual.getBlock())) return false;
            if (actual.getBlock() instanceof AtlantBlock) {
                // HALF is read from the expected state, so any cell accepting atlants must hold an
                // atlant state, as the FULL corner cells do.
                return actual.getValue(AtlantBlock.HALF) == state.getValue(AtlantBlock.HALF);
            }
            return true;
        }
    }

    private AtlasBlueprint() {}

    private static Cell cell(int dx, int dy, int dz, Block block) {
        // Places the block's default state and accepts only that block.
        return new Cell(dx, dy, dz, block.defaultBlockState(), List.of(block));
    }

    /** Cell layout of the given variant. */
    public static List<Cell> cells(Variant variant) {
        // TOWER and FULL offsets here are unrotated; the delegated layouts are requested facing
        // SOUTH.
        if (variant == Variant.SATURATOR) return SaturatorBlueprint.cells(Direction.SOUTH);
        if (variant == Variant.MAINFRAME) return MainframeBlueprint.cells(Direction.SOUTH);
        if (variant == Variant.CATALOG) return CatalogBlueprint.cells(Direction.SOUTH);
        List<Cell> out = new ArrayList<>();
        Block bushing = ModBlocks.CABLE_BUSHING.get();
        Block conduit = ModBlocks.ATLAS_CONDUIT.get();
        Block casing = ModBlocks.ATLAS_CASING.get();
        // A single column: bushing at dy 0, conduits at dy 1 and 2, core at dy 3.
        if (variant == Variant.TOWER) {
            out.add(cell(0, 0, 0, bushing));
            out.add(cell(0, 1, 0, conduit));
            out.add(cell(0, 2, 0, conduit));
            out.add(cell(0, 3, 0, ModBlocks.ATLAS_CORE.get()));
            return out;
        }
        // A 3×3×4 box of 36 cells, looped y, then x, then z, so the list runs bottom layer first.
        for (int dy = 0; dy <= 3; dy++) for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            boolean corner = dx != 0 && dz != 0;
            boolean center = dx == 0 && dz == 0;
            switch (dy) {
                // Base: bushings at the corners and center, conduits on the edges.
                case 0 -> out.add(cell(dx, dy, dz, (corner || center) ? bushing : conduit));
                // Middle layers: corners hold atlant halves, the center holds a conduit, and the
                // four edge cells form walls.
                case 1, 2 -> {
                    if (corner) {
                        // Atlants in corners: facing along z, two cells each (lower + upper half).
                        BlockState atlant = ModBlocks.ATLAS_ATLANT.get().defaultBlockState()
                                .setValue(AtlantBlock.FACING, dz < 0 ? Direction.NORTH : Direction.SOUTH)
                                .setValue(AtlantBlock.HALF, dy == 1 ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER);
                        // Facing is north at dz -1 and south at dz 1, for placement only, since
                        // `matches` ignores it.
                        out.add(new Cell(dx, dy, dz, atlant, List.of(ModBlocks.ATLAS_ATLANT.get())));
                    } else if (center) {
                        // Center column: conduits up to the core.
                        out.add(cell(dx, dy, dz, conduit));
                    } else {
                        // Wall: casing or either channel expander.
                        out.add(new Cell(dx, dy, dz, casing.defaultBlockState(),
                                List.of(casing, ModBlocks.CHANNEL_EXPANDER.get(), ModBlocks.QUANTUM_CHANNEL_EXPANDER.get())));
                    }
                }
                // Top layer: the core in the center ringed by eight casings.
                default -> out.add(cell(dx, dy, dz, center ? ModBlocks.ATLAS_CORE.get() : casing));
            }
        }
        return out;
    }

    /** Items needed to build the variant. */
    public static Map<Item, Integer> requirements(Variant variant) {
        if (variant == Variant.SATURATOR) return SaturatorBlueprint.requirements();
        if (variant == Variant.MAINFRAME) return MainframeBlueprint.requirements();
        if (variant == Variant.CATALOG) return CatalogBlueprint.requirements();
        Map<Item, Integer> need = new LinkedHashMap<>();
        // For FULL this gives core 1, bushing 5, conduit 6, atlant 8 and casing 16. Wall cells
        // count as casing even though expanders are also accepted there.
        for (Cell cell : cells(variant)) {
            Block block = cell.state().getBlock();
            // Each corner holds two atlant cells, so counting lower halves only cuts atlants from
            // 8 to 4.
            if (block instanceof AtlantBlock && cell.state().getValue(AtlantBlock.HALF) == DoubleBlockHalf.UPPER) continue; // upper half comes with the lower
            need.merge(block.asItem(), 1, Integer::sum);
        }
        Map<Item, Integer> sorted = new LinkedHashMap<>(); // fixed display order
        for (Block block : new Block[]{ModBlocks.ATLAS_CORE.get(), ModBlocks.CABLE_BUSHING.get(),
                ModBlocks.ATLAS_CONDUIT.get(), ModBlocks.ATLAS_ATLANT.get(), ModBlocks.ATLAS_CASING.get()}) {
            // Only these five blocks are copied, in this order. TOWER ends as core 1, bushing 1,
            // conduit 2, and FULL keeps all five with atlant 4.
            if (need.containsKey(block.asItem())) sorted.put(block.asItem(), need.get(block.asItem()));
        }
        return sorted;
    }
}
