package com.dradavio.system;

import com.dradavio.blockentity.CryoJarBlockEntity;
import com.dradavio.blocks.CryoJarBlock;
import com.dradavio.blocks.JarForm;
import com.dradavio.config.GolemConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * Merging of cryo jars into GIGA and SUPER squares and splitting them back into singles.
 * A merged square keeps its whole contents in the corner (controller) jar, capped at the
 * form's capacity; splitting shares the contents across the remaining jars, each capped at
 * single capacity.
 */
public final class JarMerge {
    private JarMerge() {}

    /**
     * Total capacity of a form: per-jar capacity times jar count, raised by the form's
     * percentage bonus from config. Saturates at Integer.MAX_VALUE.
     */
    public static int capacity(JarForm form) {
        long jars = (long) GolemConfig.CRYO_JAR_CAPACITY.get() * form.jars();
        int bonus = switch (form) {
            case SINGLE -> 0;
            case GIGA -> GolemConfig.CRYO_JAR_GIGA_BONUS.get();
            case SUPER -> GolemConfig.CRYO_JAR_SUPER_BONUS.get();
        };
        // Widening to long keeps the product from overflowing before the cap; integer division
        // rounds down, so 4 jars of 1000 with a 25 bonus give 4000 * 125 / 100 = 5000.
        return (int) Math.min(Integer.MAX_VALUE, jars * (100 + bonus) / 100);
    }

    /** The width x width block of lower cells whose minimum x/z corner is {@code corner}. */
    public static List<BlockPos> cells(BlockPos corner, int width) {
        List<BlockPos> out = new ArrayList<>(width * width);
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < width; z++) out.add(corner.offset(x, 0, z));
        }
        return out;
    }

    /**
     * Looks for a square around a jar's lower half that can be merged. Merged jars first try to
     * rebind a rotated or displaced square; SUPER squares are checked before GIGA ones, and GIGA
     * squares only from single jars.
     */
    public static void scan(ServerLevel level, BlockPos lower) {
        JarForm now = form(level, lower);
        if (now == null) return;
        if (now != JarForm.SINGLE) tryRebindRotated(level, lower, now);
        if (now == JarForm.SUPER) return;
        // A SUPER square is three wide, so the corner can sit up to two cells back on x and z; all
        // nine placements containing this jar are tried.
        for (int dx = -2; dx <= 0; dx++) for (int dz = -2; dz <= 0; dz++) {
            BlockPos corner = lower.offset(dx, 0, dz);
            if (square(level, corner, JarForm.SUPER)) {
                join(level, corner, JarForm.SUPER);
                return;
            }
        }
        // GIGA squares are only formed from singles, so a GIGA or rebound jar stops here.
        if (now != JarForm.SINGLE) return;
        // A GIGA square is two wide, so four corner placements contain this jar.
        for (int dx = -1; dx <= 0; dx++) for (int dz = -1; dz <= 0; dz++) {
            BlockPos corner = lower.offset(dx, 0, dz);
            if (square(level, corner, JarForm.GIGA)) {
                join(level, corner, JarForm.GIGA);
                return;
            }
        }
    }

    @Nullable
    private static JarForm form(Level level, BlockPos lower) {
        // Both halves must be loaded, or reading their states could load or misreport chunks; an
        // unloaded cell never counts as a jar.
        if (!level.isLoaded(lower) || !level.isLoaded(lower.above())) return null;
        BlockState s = level.getBlockState(lower);
        if (!(s.getBlock() instanceof CryoJarBlock) || s.getValue(CryoJarBlock.HALF) != DoubleBlockHalf.LOWER) return null;
        if (!(level.getBlockState(lower.above()).getBlock() instanceof CryoJarBlock)) return null;
        return s.getValue(CryoJarBlock.FORM);
    }

    /** Every cell is a complete jar that is not SUPER; a GIGA square takes only singles. */
    private static boolean square(Level level, BlockPos corner, JarForm into) {
        for (BlockPos cell : cells(corner, into.width())) {
            JarForm f = form(level, cell);
            if (f == null || f == JarForm.SUPER || (into == JarForm.GIGA && f != JarForm.SINGLE)) return false;
        }
        return true;
    }

    private static void join(ServerLevel level, BlockPos corner, JarForm into) {
        List<BlockPos> cells = cells(corner, into.width());
        Set<BlockPos> inside = new HashSet<>(cells);
        // Split any merged square a cell still belongs to; overflow goes to a cell of the new square.
        for (BlockPos cell : cells) {
            if (level.getBlockEntity(cell) instanceof CryoJarBlockEntity jar && jar.controller() != null) {
                // Passing the new square's cells as absorbed keeps capped overflow inside the
                // square being formed instead of dropping it.
                apart(level, jar.controller(), null, inside);
            }
        }
        // Summed as long so several full jars cannot overflow before capping.
        long total = 0;
        for (BlockPos cell : cells) {
            if (level.getBlockEntity(cell) instanceof CryoJarBlockEntity jar) {
                total += jar.takeAll();
                jar.setController(corner);
            }
            // The form is set even if no block entity was found, so every cell of the square shows
            // the merged form.
            setForm(level, cell, into);
        }
        // Anything above the merged capacity is dropped.
        if (level.getBlockEntity(corner) instanceof CryoJarBlockEntity whole) {
            whole.putAll((int) Math.min(total, capacity(into)));
        }
        sync(level, cells);
        notifyNetwork(level, cells);
    }

    /**
     * Rebinds a merged square around {@code pos} whose jars point at a controller that is no
     * longer where the square expects it: either every cell's controller offset matches one
     * rotation of the square, or the square holds exactly one controller and no cell belongs to
     * an intact square. True when it rebinds something.
     */
    public static boolean tryRebindRotated(ServerLevel level, BlockPos pos, JarForm form) {
        if (form == JarForm.SINGLE || !level.isLoaded(pos)) return false;
        int width = form.width();
        if (level.getBlockEntity(pos) instanceof CryoJarBlockEntity self
                && self.controller() != null && isWithinSquare(pos, self.controller(), width)
                && isIntactWhole(level, self.controller(), form)) return false; // already part of an intact square
        // Identity is left out; an unrotated square either is intact or is handled by the
        // displaced check below.
        Rotation[] rotations = { Rotation.CLOCKWISE_90, Rotation.CLOCKWISE_180, Rotation.COUNTERCLOCKWISE_90 };
        // Every origin whose square of this width contains pos is tried, from width-1 back up to
        // pos itself.
        for (int dx = 1 - width; dx <= 0; dx++) for (int dz = 1 - width; dz <= 0; dz++) {
            BlockPos origin = pos.offset(dx, 0, dz);
            for (Rotation rot : rotations) {
                if (matchesRotatedSquare(level, origin, form, rot)) {
                    rebindSquare(level, origin, form);
                    return true;
                }
            }
        }
        for (int dx = 1 - width; dx <= 0; dx++) for (int dz = 1 - width; dz <= 0; dz++) {
            BlockPos origin = pos.offset(dx, 0, dz);
            if (matchesDisplacedSquare(level, origin, form)) {
                rebindSquare(level, origin, form);
                return true;
            }
        }
        return false;
    }

    /**
     * Every cell is a merged jar whose stored controller offset, rotated by {@code rot}, points at
     * the corner the old controller takes under that rotation.
     */
    private static boolean matchesRotatedSquare(ServerLevel level, BlockPos origin, JarForm form, Rotation rot) {
        int w = form.width();
        // The controller sat at the minimum corner before turning; this picks the corner it lands
        // on after the square rotates about its origin. For width 3 and CLOCKWISE_90 that is
        // origin + (2, 0, 0).
        BlockPos oldController = switch (rot) {
            case CLOCKWISE_90 -> origin.offset(w - 1, 0, 0);
            case CLOCKWISE_180 -> origin.offset(w - 1, 0, w - 1);
            case COUNTERCLOCKWISE_90 -> origin.offset(0, 0, w - 1);
            default -> origin;
        };
        for (BlockPos cell : cells(origin, w)) {
            if (!isMergedCell(level, cell, form) || !(level.getBlockEntity(cell) instanceof CryoJarBlockEntity jar)
                    || jar.isRemoved() || jar.controller() == null) return false;
            BlockPos savedOffset = jar.controller().subtract(cell);
            // Comparing offsets rather than positions lets the check work regardless of where the
            // square moved; one mismatched cell rejects the rotation.
            if (!savedOffset.rotate(rot).equals(oldController.subtract(cell))) return false;
        }
        return true;
    }

    private static boolean matchesDisplacedSquare(ServerLevel level, BlockPos origin, JarForm form) {
        int w = form.width();
        int controllers = 0;
        for (BlockPos cell : cells(origin, w)) {
            if (!isMergedCell(level, cell, form) || !(level.getBlockEntity(cell) instanceof CryoJarBlockEntity jar) || jar.isRemoved()) return false;
            BlockPos ctrl = jar.controller();
            // A cell that belongs to an intact square of this form is not displaced.
            if (ctrl != null && isWithinSquare(cell, ctrl, w) && isIntactWhole(level, ctrl, form)) return false;
            if (jar.isController()) controllers++;
        }
        // Exactly one controller is required, so a patch of jars from two different squares is
        // never rebound as one.
        return controllers == 1;
    }

    private static void rebindSquare(ServerLevel level, BlockPos origin, JarForm form) {
        List<BlockPos> square = cells(origin, form.width());
        long total = 0;
        for (BlockPos cell : square) {
            if (level.getBlockEntity(cell) instanceof CryoJarBlockEntity jar) {
                total += jar.takeAll();
                // The controller moves to the minimum corner, matching where join places it.
                jar.setController(origin);
            }
        }
        if (level.getBlockEntity(origin) instanceof CryoJarBlockEntity whole) {
            // Contents above the form's capacity are dropped, as in join.
            whole.putAll((int) Math.min(total, capacity(form)));
        }
        sync(level, square);
        notifyNetwork(level, square);
    }

    private static boolean isWithinSquare(BlockPos pos, BlockPos corner, int width) {
        int dx = pos.getX() - corner.getX(), dz = pos.getZ() - corner.getZ();
        // Same Y is required because merged squares are flat.
        return pos.getY() == corner.getY() && dx >= 0 && dx < width && dz >= 0 && dz < width;
    }

    /** Both halves of the cell are loaded jars of the given form. */
    private static boolean isMergedCell(ServerLevel level, BlockPos lower, JarForm form) {
        if (!level.isLoaded(lower) || !level.isLoaded(lower.above())) return false;
        BlockState ls = level.getBlockState(lower), us = level.getBlockState(lower.above());
        return ls.getBlock() instanceof CryoJarBlock && ls.getValue(CryoJarBlock.HALF) == DoubleBlockHalf.LOWER
                && ls.getValue(CryoJarBlock.FORM) == form
                && us.getBlock() instanceof CryoJarBlock && us.getValue(CryoJarBlock.HALF) == DoubleBlockHalf.UPPER
                && us.getValue(CryoJarBlock.FORM) == form;
    }

    /**
     * Lower-half controller jar of this form, and every loaded cell a merged jar bound to it;
     * unloaded cells are not held against it.
     */
    private static boolean isIntactWhole(ServerLevel level, BlockPos corner, JarForm form) {
        if (!level.isLoaded(corner) || !(level.getBlockEntity(corner) instanceof CryoJarBlockEntity c)) return false;
        if (c.isRemoved() || !c.isLower() || !c.isController() || c.form() != form) return false;
        for (BlockPos cell : cells(corner, form.width())) {
            // Unloaded cells are skipped so a square straddling a chunk edge is not split just
            // because part of it is not loaded.
            if (!level.isLoaded(cell)) continue;
            if (!isMergedCell(level, cell, form)
                    || !(level.getBlockEntity(cell) instanceof CryoJarBlockEntity jar)
                    || jar.isRemoved() || !corner.equals(jar.controller())) return false;
        }
        return true;
    }

    /** Turns one jar back into a single without touching its contents. */
    public static void detach(ServerLevel level, BlockPos lower) {
        if (!level.isLoaded(lower)) return;
        if (level.getBlockEntity(lower) instanceof CryoJarBlockEntity jar) jar.setController(null);
        setForm(level, lower, JarForm.SINGLE);
        List<BlockPos> single = List.of(lower);
        sync(level, single);
        notifyNetwork(level, single);
        BlockState s = level.getBlockState(lower);
        // A tick is scheduled so the jar can run its own scan next tick and possibly merge again.
        if (s.getBlock() instanceof CryoJarBlock) level.scheduleTick(lower, s.getBlock(), 1);
    }

    /** Splits the merged square controlled by {@code corner}; {@code removed} gets no share. */
    public static void apart(ServerLevel level, BlockPos corner, @Nullable BlockPos removed) {
        apart(level, corner, removed, Set.of());
    }

    /**
     * Shares the controller's contents evenly across the jars that stay, each capped at single
     * capacity. What the caps leave over goes to the first staying cell in {@code absorbed};
     * without one it is dropped.
     */
    private static void apart(ServerLevel level, BlockPos corner, @Nullable BlockPos removed, Set<BlockPos> absorbed) {
        if (!level.isLoaded(corner) || !(level.getBlockEntity(corner) instanceof CryoJarBlockEntity whole)) return;
        JarForm form = whole.getBlockState().hasProperty(CryoJarBlock.FORM)
                ? whole.getBlockState().getValue(CryoJarBlock.FORM) : JarForm.SINGLE;
        // A jar already single has nothing to split.
        if (form == JarForm.SINGLE) return;
        int total = whole.takeAll();
        List<BlockPos> stay = new ArrayList<>();
        for (BlockPos cell : cells(corner, form.width())) {
            if (!cell.equals(removed) && level.isLoaded(cell)
                    && level.getBlockEntity(cell) instanceof CryoJarBlockEntity jar && !jar.isRemoved()
                    && jar.isLower() && (cell.equals(corner) || corner.equals(jar.controller()))) {
                stay.add(cell);
            }
        }
        // Shares are even with the remainder spread one each: 10 over 4 jars gives 3, 3, 2, 2
        // before the single cap.
        int each = stay.isEmpty() ? 0 : total / stay.size();
        int extra = stay.isEmpty() ? 0 : total % stay.size();
        int one = capacity(JarForm.SINGLE);
        int[] share = new int[stay.size()];
        int left = total;
        for (int i = 0; i < stay.size(); i++) {
            share[i] = Math.min(one, each + (i < extra ? 1 : 0));
            left -= share[i];
        }
        // All leftover goes to the first absorbed cell, even past single capacity, since join will
        // gather it into the new total.
        for (int i = 0; i < stay.size() && left > 0; i++) {
            if (absorbed.contains(stay.get(i))) {
                share[i] += left;
                left = 0;
            }
        }
        for (int i = 0; i < stay.size(); i++) {
            BlockPos cell = stay.get(i);
            if (level.getBlockEntity(cell) instanceof CryoJarBlockEntity jar) {
                jar.setController(null);
                jar.putAll(share[i]);
                setForm(level, cell, JarForm.SINGLE);
                // Scheduling a tick lets each freed jar rescan for a new square.
                level.scheduleTick(cell, level.getBlockState(cell).getBlock(), 1);
            }
        }
        sync(level, stay);
        // The whole footprint is notified, including removed or unbound cells, because their
        // network node may also have changed.
        notifyNetwork(level, cells(corner, form.width()));
    }

    /** Tells the golem network that both halves of every cell changed. */
    private static void notifyNetwork(ServerLevel level, List<BlockPos> footprint) {
        for (BlockPos cell : footprint) {
            GolemNetwork.nodesChanged(level, cell);
            GolemNetwork.nodesChanged(level, cell.above());
        }
    }

    private static void setForm(ServerLevel level, BlockPos lower, JarForm form) {
        for (BlockPos p : List.of(lower, lower.above())) {
            if (!level.isLoaded(p)) continue;
            BlockState s = level.getBlockState(p);
            // Flags 18: send to clients without neighbour shape updates; callers sync afterwards.
            if (s.getBlock() instanceof CryoJarBlock && s.getValue(CryoJarBlock.FORM) != form) {
                // Only changed states are written, which avoids needless client updates.
                level.setBlock(p, s.setValue(CryoJarBlock.FORM, form), 18);
            }
        }
    }

    /** Resends the cells to clients and updates comparator output around them. */
    private static void sync(ServerLevel level, List<BlockPos> cells) {
        for (BlockPos cell : cells) {
            if (!level.isLoaded(cell)) continue;
            BlockState s = level.getBlockState(cell);
            level.sendBlockUpdated(cell, s, s, 3);
            level.updateNeighbourForOutputSignal(cell, s.getBlock());
        }
    }
}
