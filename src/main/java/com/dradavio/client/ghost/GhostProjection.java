package com.dradavio.client.ghost;

import com.dradavio.blocks.AtlantBlock;
import com.dradavio.blocks.CardCatalogBlock;
import com.dradavio.blocks.CryoMainframeBlock;
import com.dradavio.blocks.ManaSaturatorBlock;
import com.dradavio.init.ModBlocks;
import com.dradavio.system.AtlasBlueprint;
import com.dradavio.system.CatalogBlueprint;
import com.dradavio.system.MainframeBlueprint;
import com.dradavio.system.SaturatorBlueprint;
import com.dradavio.system.SaturatorStructure;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * Client-side state for the blueprint projection: which blueprint is shown, where it is anchored,
 * anchor locking, and the cached diff of cells still missing in the world.
 */
public final class GhostProjection {

    /** One missing/mismatched blueprint cell. */
    public record GhostCell(BlockPos pos, BlockState state, boolean wrong) {}

    private static boolean active;
    private static AtlasBlueprint.Variant variant = AtlasBlueprint.Variant.FULL;
    /**
     * Null means nothing is aimed at yet; every diff and count returns empty while it is null.
     */
    @Nullable private static BlockPos anchor;      // Tower: bottom-of-pillar cell; Saturator: port cell
    private static boolean locked;                 // lock stops the anchor following the aim
    private static Direction facing = Direction.SOUTH; // directional structures: faces back toward the player
    private static int completeTicks;
    /** Dimension the projection is anchored in: leaving it clears the projection. */
    @Nullable private static ResourceKey<Level> dimension;

    // Caches: the cell list and missing set only change with the anchor, facing or the world, so
    // they are recomputed on tick instead of per frame / per HUD repaint.
    @Nullable private static List<AtlasBlueprint.Cell> cachedBlueprint;
    /**
     * Variant and facing are kept alongside the cached cell list so a change in either rebuilds it
     * in currentCells.
     */
    @Nullable private static AtlasBlueprint.Variant cachedBlueprintVariant;
    @Nullable private static Direction cachedBlueprintFacing;
    private static List<GhostCell> cachedCells = List.of();
    private static Map<Item, Integer> cachedItems = Map.of();
    private static boolean cacheDirty = true;

    private GhostProjection() {}

    // --- state queries ---

    public static boolean isActive() { return active; }

    public static AtlasBlueprint.Variant variant() { return variant; }

    public static boolean isLocked() { return locked; }

    @Nullable public static BlockPos anchor() { return anchor; }

    /** True only when THIS variant is the one currently projected. */
    public static boolean isShowing(AtlasBlueprint.Variant v) { return active && variant == v; }

    // --- lifecycle ---

    /** Starts (or re-picks) a projection. */
    public static void start(AtlasBlueprint.Variant v) {
        variant = v;
        active = true;
        locked = false;
        anchor = null;
        completeTicks = 0;
        var mc = Minecraft.getInstance();
        // Remembers the current dimension; if no level is loaded it stays null and the dimension
        // check in tick never fires.
        dimension = mc.level != null ? mc.level.dimension() : null;
        cachedBlueprint = null;
        cachedCells = List.of();
        cachedItems = Map.of();
        cacheDirty = true;
    }

    public static void clear() {
        active = false;
        anchor = null;
        locked = false;
        completeTicks = 0;
        dimension = null;
        cachedBlueprint = null;
        cachedBlueprintVariant = null;
        cachedBlueprintFacing = null;
        cachedCells = List.of();
        cachedItems = Map.of();
        cacheDirty = true;
        // Only clear resets the HUD cache; start does not, so a re-pick keeps icons until the
        // projection is cleared.
        GhostHud.clearCache();
    }

    public static void toggleLock() {
        // Locking needs an anchor, since a lock with no anchor would freeze nothing.
        if (active && anchor != null) locked = !locked;
    }

    // --- per-client-tick bookkeeping ---

    /** Samples the aim and the player's state; maintains lock and completion. */
    public static void tick(Minecraft mc) {
        if (!active || mc.level == null || mc.player == null) return;

        // Leaving the dimension drops the projection.
        if (dimension != null && mc.level.dimension() != dimension) {
            clear();
            return;
        }

        if (!locked) {
            // Directional structures face back toward the player while following the aim.
            if (variant == AtlasBlueprint.Variant.SATURATOR
                    || variant == AtlasBlueprint.Variant.MAINFRAME
                    || variant == AtlasBlueprint.Variant.CATALOG) {
                // While locked, facing is left as it is so the placed ghost does not rotate as the
                // player turns.
                facing = mc.player.getDirection().getOpposite();
            }
            var hit = mc.hitResult;
            if (hit instanceof BlockHitResult bhr && hit.getType() == HitResult.Type.BLOCK) {
                // The anchor is the air cell against the hit face, not the aimed block itself.
                anchor = bhr.getBlockPos().relative(bhr.getDirection());
                // Look for an existing core near the aim every 5 ticks.
                if (mc.level.getGameTime() % 5 == 0) {
                    snapToNearbyCore(mc, bhr.getBlockPos());
                }
            }
        }

        if (anchor == null) {
            cachedCells = List.of();
            cachedItems = Map.of();
            // With no anchor the empty caches are final, so they are marked clean to stop render
            // reads from recomputing.
            cacheDirty = false;
            return;
        }

        List<GhostCell> now = missing(mc.level);
        cachedCells = now;
        cachedItems = summarizeItems(now);
        cacheDirty = false;
        if (now.isEmpty()) {
            // Announce completion once, then drop the projection after 60 ticks.
            if (++completeTicks == 1) {
                mc.player.sendOverlayMessage(
                        Component.translatable("gui.golem_logix.ghost.complete"));
            }
            // Gives about three seconds (60 ticks) of the completion message before the projection
            // drops.
            if (completeTicks > 60) clear();
        } else {
            completeTicks = 0;
        }
    }

    /** Snaps the anchor (and facing, where the core has one) to the nearest core block of the
     *  current variant around the aimed block, and locks it; does nothing if none is in range. */
    private static void snapToNearbyCore(Minecraft mc, BlockPos around) {
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        boolean saturator = variant == AtlasBlueprint.Variant.SATURATOR;
        boolean mainframe = variant == AtlasBlueprint.Variant.MAINFRAME;
        boolean catalog = variant == AtlasBlueprint.Variant.CATALOG;
        Block head = saturator ? ModBlocks.MANA_SATURATOR.get()
                : mainframe ? ModBlocks.CRYO_MAINFRAME.get()
                : catalog ? ModBlocks.CARD_CATALOG.get() : ModBlocks.ATLAS_CORE.get();
        // Search a box around the aimed block for the nearest core.
        for (BlockPos p : BlockPos.betweenClosed(around.offset(-5, -4, -5), around.offset(5, 6, 5))) {
            if (mc.level.getBlockState(p).is(head)) {
                double d = p.distSqr(around);
                if (d < bestDist) {
                    bestDist = d;
                    // betweenClosed reuses one mutable position, so it must be made immutable
                    // before being kept.
                    best = p.immutable();
                }
            }
        }
        if (best != null) {
            // The core fixes the facing: the cells depend on it.
            if (mainframe) {
                // The anchor IS the core cell and the facing is the core's own.
                facing = mc.level.getBlockState(best)
                        .getValue(CryoMainframeBlock.FACING);
                anchor = best;
            } else if (catalog) {
                // The anchor IS the core cell and the facing is the core's own.
                facing = mc.level.getBlockState(best)
                        .getValue(CardCatalogBlock.FACING);
                anchor = best;
            } else if (saturator) {
                facing = mc.level.getBlockState(best)
                        .getValue(ManaSaturatorBlock.FACING);
                anchor = SaturatorStructure.cellPos(
                        best, facing, SaturatorStructure.PORT);
            } else {
                // The tower core sits three blocks above the anchor, which is the bottom-of-pillar
                // cell.
                anchor = best.below(3);
            }
            // Found a core: lock onto it.
            locked = true;
        }
    }

    /** Render-thread read of the already-computed diff (shared by the world pass and the HUD). */
    static List<GhostCell> cachedMissing(Level level) {
        // Both cached accessors share one dirty flag; whichever runs first refills both lists.
        if (anchor == null) return List.of();
        if (cacheDirty) {
            cachedCells = missing(level);
            cachedItems = summarizeItems(cachedCells);
            cacheDirty = false;
        }
        return cachedCells;
    }

    static Map<Item, Integer> cachedMissingItems(Level level) {
        if (anchor == null) return Map.of();
        if (cacheDirty) {
            cachedCells = missing(level);
            cachedItems = summarizeItems(cachedCells);
            cacheDirty = false;
        }
        return cachedItems;
    }

    /**
     * The blueprint's cell states at {@link #anchor()}, for cells whose present block does
     * not match.
     */
    public static List<GhostCell> missing(Level level) {
        List<GhostCell> out = new ArrayList<>();
        if (anchor == null) return out;
        List<AtlasBlueprint.Cell> cells = currentCells();
        for (AtlasBlueprint.Cell c : cells) {
            BlockPos pos = anchor.offset(c.dx(), c.dy(), c.dz());
            BlockState actual = level.getBlockState(pos);
            if (c.matches(actual)) continue;
            // Air and replaceable blocks such as grass count as merely missing; anything solid in
            // the way is flagged wrong.
            boolean wrong = !actual.isAir() && !actual.canBeReplaced();
            out.add(new GhostCell(pos, c.state(), wrong));
        }
        return out;
    }

    /** Aggregated missing counts by item. One Atlant is counted per column. */
    public static Map<Item, Integer> missingItems(Level level) {
        return anchor == null ? Map.of() : summarizeItems(missing(level));
    }

    private static Map<Item, Integer> summarizeItems(List<GhostCell> cells) {
        Map<Item, Integer> out = new LinkedHashMap<>();
        Set<Long> atlants = null;
        AtlantBlock atlantBlock = ModBlocks.ATLAS_ATLANT.get();
        for (GhostCell g : cells) {
            Item item = g.state().getBlock().asItem();
            if (g.state().getBlock() == atlantBlock) {
                if (atlants == null) atlants = new HashSet<>();
                // Packs X into the high 32 bits and Z into the low 32 (masked so negatives don't
                // sign-extend), giving one key per column regardless of Y; e.g. X=1, Z=−1 gives
                // 0x00000001FFFFFFFF.
                long colKey = ((long) g.pos().getX()) << 32 | (g.pos().getZ() & 0xFFFFFFFFL);
                // Later Atlant cells in an already counted column add nothing, since one Atlant
                // covers the whole column.
                if (!atlants.add(colKey)) continue;
            }
            out.merge(item, 1, Integer::sum);
        }
        return out;
    }

    // --- internals ---

    private static List<AtlasBlueprint.Cell> currentCells() {
        if (cachedBlueprint == null || cachedBlueprintVariant != variant
                || cachedBlueprintFacing != facing) {
            cachedBlueprintVariant = variant;
            cachedBlueprintFacing = facing;
            cachedBlueprint = switch (variant) {
                case SATURATOR -> SaturatorBlueprint.cells(facing);
                case MAINFRAME -> MainframeBlueprint.cells(facing);
                case CATALOG -> CatalogBlueprint.cells(facing);
                // Every other variant's layout is fixed and takes no facing.
                default -> AtlasBlueprint.cells(variant);
            };
        }
        return cachedBlueprint;
    }

    /** Total number of blueprint cells. */
    public static int totalCells() { return currentCells().size(); }
}
