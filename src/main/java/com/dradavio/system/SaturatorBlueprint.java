/*
 * Turns the saturator grid from SaturatorStructure into placement data for one facing. cells maps
 * each grid index to an offset, the block state to place and the blocks that satisfy it.
 * requirements counts the blocks the grid needs and lists them in a fixed order.
 */
package com.dradavio.system;

import com.dradavio.blocks.ManaSaturatorBlock;
import com.dradavio.init.ModBlocks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Mana Saturator's placement blueprint: the 18 cells as offsets from the
 * controller's column for a given facing, with the block each one needs.
 */
public final class SaturatorBlueprint {

    private SaturatorBlueprint() {}

    public static List<AtlasBlueprint.Cell> cells(Direction facing) {
        List<AtlasBlueprint.Cell> out = new ArrayList<>();
        Direction right = SaturatorStructure.right(facing);
        Direction back = facing.getOpposite();
        for (int i = 0; i < SaturatorStructure.CELLS; i++) {
            int col = SaturatorStructure.col(i);
            int row = SaturatorStructure.row(i);
            int dep = SaturatorStructure.dep(i);
            // Columns are centred on the controller's column, and depth runs backward. Facing
            // NORTH gives right = WEST and back = SOUTH, so col 0 becomes dx +1, col 2 becomes dx
            // −1, and dep 1 becomes dz +1. The row is used as-is, so y counts up from the bottom
            // row rather than from the controller.
            int dx = right.getStepX() * (col - 1) + back.getStepX() * dep;
            int dz = right.getStepZ() * (col - 1) + back.getStepZ() * dep;
            Block need = SaturatorStructure.required(i);
            BlockState state = need.defaultBlockState();
            if (i == SaturatorStructure.CONTROLLER)
                state = state.setValue(ManaSaturatorBlock.FACING, facing);
            // The part block is also accepted, so a cell that is already formed still counts as
            // placed.
            out.add(new AtlasBlueprint.Cell(
                    dx, row, dz, state, List.of(need, ModBlocks.SATURATOR_PART.get())));
        }
        return out;
    }

    /** How many of each block the structure needs. */
    public static Map<Item, Integer> requirements() {
        Map<Item, Integer> need = new LinkedHashMap<>();
        for (int i = 0; i < SaturatorStructure.CELLS; i++)
            need.merge(SaturatorStructure.required(i).asItem(), 1, Integer::sum);
        // Controller first, then rod, pipe, casing.
        Map<Item, Integer> sorted = new LinkedHashMap<>();
        // The grid's 18 cells come out as 1 controller, 1 end rod, 1 pipe and 15 casing.
        for (Block b : new Block[] {
            ModBlocks.MANA_SATURATOR.get(),
            Blocks.END_ROD,
            ModBlocks.DENSE_FROST_PIPE.get(),
            ModBlocks.ATLAS_CASING.get()}) {
            if (need.containsKey(b.asItem())) sorted.put(b.asItem(), need.get(b.asItem()));
        }
        return sorted;
    }
}
