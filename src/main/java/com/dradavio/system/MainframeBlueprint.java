package com.dradavio.system;

import com.dradavio.blocks.CryoMainframeBlock;
import com.dradavio.init.ModBlocks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * The mainframe as a blueprint for the Atlas placer: the controller at the origin followed by
 * every structure cell, offset relative to the controller for the given facing.
 */
public final class MainframeBlueprint {
    private MainframeBlueprint() {
    }

    public static List<AtlasBlueprint.Cell> cells(Direction facing) {
        List<AtlasBlueprint.Cell> out = new ArrayList<>();
        out.add(new AtlasBlueprint.Cell(0, 0, 0,
                ModBlocks.CRYO_MAINFRAME.get().defaultBlockState().setValue(CryoMainframeBlock.FACING, facing),
                java.util.List.of(ModBlocks.CRYO_MAINFRAME.get())));
        Direction right = facing.getClockWise(), back = facing.getOpposite();
        for (int i = 0; i < MainframeStructure.CELLS.length; i++) {
            int[] c = MainframeStructure.CELLS[i];
            // The frame's a axis runs along facing.getClockWise() and d along the opposite of
            // facing, the same mapping as MainframeStructure.cellPos.
            int dx = right.getStepX() * c[0] + back.getStepX() * c[2];
            int dz = right.getStepZ() * c[0] + back.getStepZ() * c[2];
            out.add(new AtlasBlueprint.Cell(dx, c[1], dz, MainframeStructure.originalState(i, facing),
                    java.util.List.of(MainframeStructure.original(i), ModBlocks.MAINFRAME_PART.get())));
        }
        return out;
    }

    /**
     * Items needed to build the mainframe: the controller plus the original block of every
     * cell. The upper Atlant halves are skipped.
     */
    public static Map<Item, Integer> requirements() {
        Map<Item, Integer> need = new LinkedHashMap<>();
        need.put(ModBlocks.CRYO_MAINFRAME.get().asItem(), 1);
        for (int i = 0; i < MainframeStructure.CELLS.length; i++) {
            // An Atlant is one item placing both halves, so only its lower cell is counted.
            if (MainframeStructure.isAtlant(i) && MainframeStructure.CELLS[i][1] == 1) continue;
            Block b = MainframeStructure.original(i);
            need.merge(b.asItem(), 1, Integer::sum);
        }
        return need;
    }
}
