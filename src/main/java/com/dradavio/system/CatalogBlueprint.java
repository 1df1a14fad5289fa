/*
 * Builds the card catalog's structure-guide blueprint by turning each CatalogStructure cell offset
 * into an offset for a given facing and pairing it with a ghost state and the blocks that count as
 * correct, and tallies the items needed to build it. Both methods walk CatalogStructure.CELLS by
 * index, so a cell's accepted blocks and its share of the requirements come from the same
 * fallback.
 */
package com.dradavio.system;

import com.dradavio.blocks.CardCatalogBlock;
import com.dradavio.init.ModBlocks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** The card catalog's blueprint for the structure guide: the card catalog stands at the
 *  origin, statue cells accept any statue block, and other cells their role's blocks. */
public final class CatalogBlueprint {
    private CatalogBlueprint() {}

    /**
     * Scans the whole block registry on each call and keeps every block whose default state counts
     * as a statue.
     */
    private static List<Block> statues() {
        List<Block> out = new ArrayList<>();
        for (Block b : BuiltInRegistries.BLOCK) if (CatalogStructure.isStatue(b.defaultBlockState())) out.add(b);
        return out;
    }

    /** Cells for a catalog facing {@code facing}: the card catalog at the origin, then each structure cell. */
    public static List<AtlasBlueprint.Cell> cells(Direction facing) {
        List<AtlasBlueprint.Cell> out = new ArrayList<>();
        out.add(new AtlasBlueprint.Cell(0, 0, 0,
                ModBlocks.CARD_CATALOG.get().defaultBlockState().setValue(CardCatalogBlock.FACING, facing),
                List.of(ModBlocks.CARD_CATALOG.get())));
        Direction right = facing.getClockWise();
        Direction back = facing.getOpposite();
        List<Block> statues = statues();
        for (int i = 0; i < CatalogStructure.CELLS.length; i++) {
            int[] c = CatalogStructure.CELLS[i];
            // c[0] steps toward the catalog's clockwise side and c[2] toward its back, so facing
            // NORTH gives dx = c[0], dz = c[2], while facing EAST gives dx = -c[2], dz = c[0].
            int dx = right.getStepX() * c[0] + back.getStepX() * c[2];
            int dz = right.getStepZ() * c[0] + back.getStepZ() * c[2];
            List<Block> accepted = new ArrayList<>();
            if (CatalogStructure.isStatueCell(i)) accepted.addAll(statues);
            else if (!CatalogStructure.isShelf(i)) accepted.addAll(CatalogStructure.COPPER);
            Block fallback = CatalogStructure.fallback(i);
            // The fallback is added only if it is not already present, so it never appears twice;
            // a shelf cell ends up accepting just its fallback and the catalog part.
            if (!accepted.contains(fallback)) accepted.add(fallback);
            accepted.add(ModBlocks.CATALOG_PART.get());
            BlockState ghost = fallback.defaultBlockState();
            if (ghost.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) ghost = ghost.setValue(BlockStateProperties.HORIZONTAL_FACING, facing);
            out.add(new AtlasBlueprint.Cell(dx, c[1], dz, ghost, accepted));
        }
        return out;
    }

    /** One card catalog plus each cell's fallback block. */
    public static Map<Item, Integer> requirements() {
        Map<Item, Integer> need = new LinkedHashMap<>();
        need.put(ModBlocks.CARD_CATALOG.get().asItem(), 1);
        // Merging sums repeated fallbacks, so a block that three cells fall back to needs three
        // items.
        for (int i = 0; i < CatalogStructure.CELLS.length; i++)
            need.merge(CatalogStructure.fallback(i).asItem(), 1, Integer::sum);
        return need;
    }
}
