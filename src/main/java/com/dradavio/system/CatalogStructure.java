package com.dradavio.system;

import com.dradavio.blockentity.CardCatalogBlockEntity;
import com.dradavio.blocks.CardCatalogBlock;
import com.dradavio.blocks.CatalogPartBlock;
import com.dradavio.init.ModBlocks;
import com.dradavio.init.ModTags;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The card catalog's multiblock frame as a pure shape, sharing its cell
 * layout with the mainframe. Shelf cells take bookshelves, the statue cell
 * takes a copper golem statue and every other cell takes plain copper. When
 * formed, every cell becomes a {@link CatalogPartBlock} proxy of the
 * controller carrying {@link CardCatalogBlockEntity}.
 */
public final class CatalogStructure {

    /** Frame cells, shared with {@link MainframeStructure}. */
    public static final int[][] CELLS = MainframeStructure.CELLS;

    private CatalogStructure() {}

    /** True while a form/disassemble pass is rewriting the frame. */
    private static final ThreadLocal<Boolean> RESTORING = ThreadLocal.withInitial(() -> false);

    /**
     * Read by block callbacks to tell a frame rewrite made here apart from a player or world
     * change, so proxies being placed or removed do not start another form or tear-down.
     */
    public static boolean isRestoring() {
        return RESTORING.get();
    }

    /** World position of frame cell {@code cell}. */
    public static BlockPos cellPos(BlockPos controller, Direction facing, int cell) {
        return MainframeStructure.cellPos(controller, facing, cell);
    }

    /** The controller a proxy part belongs to. */
    public static BlockPos controllerOf(BlockPos part, Direction facing, int cell) {
        return MainframeStructure.controllerOf(part, facing, cell);
    }

    // ---- acceptance ----

    /** Plain copper blocks of any oxidation, waxed or not. */
    public static final Set<Block> COPPER = Set.of(
            Blocks.COPPER_BLOCK, Blocks.EXPOSED_COPPER, Blocks.WEATHERED_COPPER, Blocks.OXIDIZED_COPPER,
            Blocks.WAXED_COPPER_BLOCK, Blocks.WAXED_EXPOSED_COPPER, Blocks.WAXED_WEATHERED_COPPER,
            Blocks.WAXED_OXIDIZED_COPPER);

    /** A copper golem statue, via the {@link ModTags#COPPER_GOLEM_STATUES} tag
     *  with a path-suffix safety net. */
    public static boolean isStatue(BlockState s) {
        // The path-suffix check also accepts any statue block whose key ends in
        // "copper_golem_statue", including one from another namespace that the tag leaves out.
        return s.is(ModTags.COPPER_GOLEM_STATUES)
                || BuiltInRegistries.BLOCK.getKey(s.getBlock()).getPath().endsWith("copper_golem_statue");
    }

    /** 0 fresh … 3 oxidized, by block key; waxing keeps the oxidation. */
    public static int oxidation(BlockState s) {
        String p = BuiltInRegistries.BLOCK.getKey(s.getBlock()).getPath();
        // "oxidized" is tested first, so a key holding several of these words reports the highest
        // stage; a key with none of them reports 0.
        return p.contains("oxidized") ? 3 : p.contains("weathered") ? 2 : p.contains("exposed") ? 1 : 0;
    }

    /**
     * Cells 0 to 4 are the shelf cells.
     */
    public static boolean isShelf(int cell) {
        return cell < 5;
    }

    /**
     * A statue cell is any cell from 11 upward whose second layout coordinate is 1.
     */
    public static boolean isStatueCell(int cell) {
        return cell >= 11 && CELLS[cell][1] == 1;
    }

    /**
     * Shelf rules are checked first, then statue rules; a cell matching neither takes any block in
     * COPPER.
     */
    public static boolean accepts(int cell, BlockState s) {
        if (isShelf(cell)) return s.is(Blocks.BOOKSHELF);
        if (isStatueCell(cell)) return isStatue(s);
        return COPPER.contains(s.getBlock());
    }

    public static Block fallback(int cell) {
        if (isShelf(cell)) return Blocks.BOOKSHELF;
        if (isStatueCell(cell)) {
            // When the registry has no such statue, getValue returns air, and a copper block is
            // used instead so the frame never restores to air.
            Block statue = BuiltInRegistries.BLOCK.getValue(
                    Identifier.withDefaultNamespace("copper_golem_statue"));
            return statue == Blocks.AIR ? Blocks.COPPER_BLOCK : statue;
        }
        return Blocks.COPPER_BLOCK;
    }

    // ---- frame queries (live loaded levels) ----

    /** One cell that blocks formation, with the block expected there. */
    public record Missing(BlockPos pos, Block block) {}

    private static boolean matches(BlockState s, int cell, Direction facing) {
        if (s.getBlock() instanceof CatalogPartBlock) {
            // A proxy only counts when it sits in this cell with this facing.
            return s.getValue(CatalogPartBlock.CELL) == cell
                    && s.getValue(CatalogPartBlock.FACING) == facing;
        }
        return accepts(cell, s);
    }

    /** The exact frame cells that do not currently belong to this catalog. */
    public static List<Missing> check(LevelReader level, BlockPos controller, Direction facing) {
        List<Missing> out = new ArrayList<>();
        for (int i = 0; i < CELLS.length; i++) {
            BlockPos p = cellPos(controller, facing, i);
            // Unloaded cells are reported as missing too, so a frame that crosses an unloaded
            // chunk never counts as valid.
            if (!MainframeStructure.isLoaded(level, p) || !matches(level.getBlockState(p), i, facing))
                out.add(new Missing(p, fallback(i)));
        }
        return out;
    }

    /** True when every frame cell is loaded and holds an acceptable block. */
    public static boolean valid(LevelReader level, BlockPos controller, Direction facing) {
        return check(level, controller, facing).isEmpty();
    }

    // ---- assemble / tear down ----

    /** Snapshot the frame blocks (remembered for tear-down restore), replace
     *  them with proxies, mark the controller formed and register it with the
     *  network. */
    public static void form(Level level, BlockPos controller, Direction facing) {
        // Forming needs every cell loaded and a catalog block entity at the controller; without
        // either nothing changes, so a half-formed frame never appears.
        if (!MainframeStructure.allLoaded(level, controller, facing)
                || !(level.getBlockEntity(controller) instanceof CardCatalogBlockEntity be)) return;
        // Set before the snapshot and replacement so that removal callbacks on the blocks being
        // overwritten see a rewrite in progress; the finally clears it even if a setBlock throws.
        RESTORING.set(true);
        try {
            // All originals are recorded before any cell is replaced, so every snapshot holds the
            // player's block rather than a proxy.
            for (int i = 0; i < CELLS.length; i++)
                be.rememberOriginal(i, level.getBlockState(cellPos(controller, facing, i)));
            for (int i = 0; i < CELLS.length; i++)
                level.setBlock(cellPos(controller, facing, i), ModBlocks.CATALOG_PART.get().defaultBlockState()
                        .setValue(CatalogPartBlock.FACING, facing).setValue(CatalogPartBlock.CELL, i), 18);
            // Neighbour updates go out only once every cell has been replaced.
            MainframeStructure.notifyAll(level, controller, facing);
        } finally {
            RESTORING.set(false);
        }
        // The controller is re-read and its block checked because the frame rewrite may have
        // changed it; FORMED is only set on a real catalog block.
        BlockState cs = level.getBlockState(controller);
        if (cs.getBlock() instanceof CardCatalogBlock) {
            level.setBlock(controller, cs.setValue(CardCatalogBlock.FORMED, true), 3);
        }
        be.syncNow(); // push the formed state right away
        GolemNetwork.nodesChanged(level, controller);
    }

    /** Restore the frame and drop the controller to its unformed state.
     *  {@code broken} = the cell being broken this tick: skipped in the
     *  restore since its part is already going away. */
    public static void disassemble(Level level, BlockPos controller, Direction facing, @Nullable BlockPos broken) {
        // A proxy removed by this method's own setBlock calls re-enters here; returning early
        // stops the restore from recursing over the same frame.
        if (RESTORING.get()) return; // called from inside our own restore
        CardCatalogBlockEntity be = level.isLoaded(controller)
                && level.getBlockEntity(controller) instanceof CardCatalogBlockEntity c ? c : null;
        RESTORING.set(true);
        try {
            for (int i = 0; i < CELLS.length; i++) {
                BlockPos p = cellPos(controller, facing, i);
                // The cell being broken this tick is skipped, and so are unloaded cells, which are
                // never force-loaded by this pass.
                if (p.equals(broken) || !level.isLoaded(p)) continue;
                BlockState s = level.getBlockState(p);
                // Only a proxy sitting in this exact cell with this facing is restored, so a block
                // placed there since, or a proxy of another frame, stays untouched.
                if (!(s.getBlock() instanceof CatalogPartBlock)
                        || s.getValue(CatalogPartBlock.CELL) != i
                        || s.getValue(CatalogPartBlock.FACING) != facing) continue;
                // With no block entity or no snapshot for the cell, the cell's fallback block is
                // placed instead, so each proxy still turns back into an acceptable frame block.
                BlockState original = be == null ? null : be.original(i);
                level.setBlock(p, original == null ? fallback(i).defaultBlockState() : original, 18);
            }
            MainframeStructure.notifyAll(level, controller, facing);
        } finally {
            RESTORING.set(false);
        }
        // The controller may be unloaded during tear-down; the network is still told about the
        // change below either way.
        if (level.isLoaded(controller)) {
            BlockState cs = level.getBlockState(controller);
            if (cs.getBlock() instanceof CardCatalogBlock
                    && cs.getValue(CardCatalogBlock.FORMED)) {
                level.setBlock(controller, cs.setValue(CardCatalogBlock.FORMED, false), 3);
            }
        }
        GolemNetwork.nodesChanged(level, controller);
    }
}
