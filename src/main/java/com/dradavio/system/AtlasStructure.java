package com.dradavio.system;

import com.dradavio.blocks.AtlantBlock;
import com.dradavio.blocks.AtlasCasingBlock;
import com.dradavio.blocks.AtlasConduitBlock;
import com.dradavio.blocks.ChannelExpanderBlock;
import com.dradavio.init.ModBlocks;

import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;

/** The Atlas tower's shape: a 3x3 footprint four layers tall with the core on top of the
 *  middle column. The base layer holds cable bushings at the corners and centre and
 *  conduits on the edges; the two layers above hold atlants at the corners, a conduit
 *  trunk in the middle and casing or channel expanders on the edges; the top layer is
 *  casing around the core. */
public final class AtlasStructure {
    private AtlasStructure() {}

    /** Position of a column within the 3x3 footprint. */
    private enum Cell { CORNER, EDGE, CENTER }

    private static Cell cell(int dx, int dz) {
        if (dx == 0 && dz == 0) return Cell.CENTER;
        return dx == 0 || dz == 0 ? Cell.EDGE : Cell.CORNER;
    }

    private static List<Supplier<? extends Block>> allowed(int dy, Cell cell) {
        return switch (dy) {
            // The base layer's corners and centre both take a cable bushing; only edges differ.
            case 0 -> cell == Cell.EDGE ? List.of(ModBlocks.ATLAS_CONDUIT) : List.of(ModBlocks.CABLE_BUSHING);
            case 1, 2 -> switch (cell) {
                case CORNER -> List.of(ModBlocks.ATLAS_ATLANT);
                case EDGE -> List.of(ModBlocks.ATLAS_CASING, ModBlocks.CHANNEL_EXPANDER, ModBlocks.QUANTUM_CHANNEL_EXPANDER);
                case CENTER -> List.of(ModBlocks.ATLAS_CONDUIT);
            };
            // Layer 3 is the only other value passed, so default covers the top layer alone.
            default -> cell == Cell.CENTER ? List.of(ModBlocks.ATLAS_CORE) : List.of(ModBlocks.ATLAS_CASING);
        };
    }

    /** Outcome of a structure check. {@code expanders} and {@code quantumExpanders} count the
     *  edge positions holding each kind of channel expander. */
    public record Result(boolean valid, @Nullable BlockPos missingPos, @Nullable Block expected, int expanders, int quantumExpanders) {}

    /** Walks the 3x4x3 shell and reports the first cell that doesn't match the role table. */
    public static Result check(Level level, BlockPos corePos) {
        // The core sits on the fourth layer, so the base layer's centre is three blocks below it;
        // dy runs 0..3 from there.
        BlockPos origin = corePos.below(3);
        int expanders = 0;
        int quantumExpanders = 0;
        for (int dy = 0; dy <= 3; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    BlockPos pos = origin.offset(dx, dy, dz);
                    Cell cell = cell(dx, dz);
                    List<Supplier<? extends Block>> options = allowed(dy, cell);
                    // An unloaded cell fails the check rather than being skipped, and the reported
                    // expected block is the first option for that role.
                    if (!level.isLoaded(pos)) return new Result(false, pos, options.get(0).get(), 0, 0);
                    BlockState state = level.getBlockState(pos);
                    boolean ok = false;
                    for (var option : options) {
                        if (state.is(option.get())) { ok = true; break; }
                    }
                    if (ok && dy >= 1 && dy <= 2 && cell == Cell.CORNER) {
                        // the atlant's lower half belongs on layer 1, its upper half on layer 2
                        DoubleBlockHalf half = state.getValue(AtlantBlock.HALF);
                        // Only reached after the type check matched an atlant, so the HALF
                        // property is present on this state.
                        ok = half == (dy == 1 ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER);
                    }
                    // Counts are reported as zero on any failure; only a fully valid shell carries
                    // expander totals.
                    if (!ok) return new Result(false, pos, options.get(0).get(), 0, 0);
                    // Only edge cells on layers 1 and 2 can hold expanders, so counting stops at
                    // eight positions in all.
                    if (cell == Cell.EDGE && (dy == 1 || dy == 2)) {
                        if (state.is(ModBlocks.CHANNEL_EXPANDER.get())) expanders++;
                        else if (state.is(ModBlocks.QUANTUM_CHANNEL_EXPANDER.get())) quantumExpanders++;
                    }
                }
            }
        }
        return new Result(true, null, null, expanders, quantumExpanders);
    }

    /** The tower's trunk: two conduits under the core standing on a cable bushing. */
    public static boolean isTower(Level level, BlockPos corePos) {
        // Checks just the centre column, a cheaper test than the full shell walk in check.
        return level.isLoaded(corePos)
                && level.getBlockState(corePos.below()).is(ModBlocks.ATLAS_CONDUIT.get())
                && level.getBlockState(corePos.below(2)).is(ModBlocks.ATLAS_CONDUIT.get())
                && level.getBlockState(corePos.below(3)).is(ModBlocks.CABLE_BUSHING.get());
    }

    /** Turns each corner atlant to face north or south, away from the tower along the z axis. */
    public static void orientAtlants(Level level, BlockPos corePos) {
        BlockPos origin = corePos.below(3);
        for (int dx = -1; dx <= 1; dx += 2) {
            for (int dz = -1; dz <= 1; dz += 2) {
                // Both atlants on a corner column share one facing, chosen by the z side alone; dx
                // plays no part.
                Direction face = dz < 0 ? Direction.NORTH : Direction.SOUTH;
                for (int dy = 1; dy <= 2; dy++) {
                    BlockPos pos = origin.offset(dx, dy, dz);
                    if (!level.isLoaded(pos)) continue;
                    BlockState s = level.getBlockState(pos);
                    if (s.is(ModBlocks.ATLAS_ATLANT.get()) && s.getValue(AtlantBlock.FACING) != face) {
                        // Only atlants not already facing that way are rewritten, so repeated
                        // calls cause no further updates.
                        level.setBlock(pos, s.setValue(AtlantBlock.FACING, face), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                    }
                }
            }
        }
    }

    /** Number of cable bushings in the base layer. */
    public static final int BUSHINGS = 5;

    /** Updates the tower's block states for its formed or unformed look: casing takes its
     *  roof or column part, channel expanders face outward and show their pipes, and
     *  conduits connect to the pillars above and below them. */
    public static void dress(Level level, BlockPos corePos, boolean formed) {
        BlockPos origin = corePos.below(3);
        // channel expanders first: set or clear their formed state and facing
        for (int dy = 1; dy <= 2; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // This first pass must finish before the second, which reads neighbours'
                    // states and needs the expanders' FORMED and FACING already in place.
                    if (cell(dx, dz) != Cell.EDGE) continue;
                    BlockPos pos = origin.offset(dx, dy, dz);
                    if (!level.isLoaded(pos)) continue;
                    BlockState state = level.getBlockState(pos);
                    if (!(state.getBlock() instanceof ChannelExpanderBlock)) continue;
                    Direction outer = dx != 0 ? (dx < 0 ? Direction.WEST : Direction.EAST)
                            : (dz < 0 ? Direction.NORTH : Direction.SOUTH);
                    // An unformed expander resets to NORTH so every unformed one shares a single
                    // state.
                    BlockState pre = state.setValue(ChannelExpanderBlock.FORMED, formed)
                            .setValue(ChannelExpanderBlock.FACING, formed ? outer : Direction.NORTH);
                    if (!formed) pre = pre.setValue(ChannelExpanderBlock.UP, false)
                            .setValue(ChannelExpanderBlock.DOWN, false)
                            .setValue(ChannelExpanderBlock.PIPE, false);
                    // Block states are interned, so a reference comparison is enough to skip a
                    // no-change update.
                    if (pre != state) level.setBlock(pos, pre, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                }
            }
        }
        // then the casing parts, the expanders' connections and the conduits' pillar links
        for (int dy = 0; dy <= 3; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    BlockPos pos = origin.offset(dx, dy, dz);
                    if (!level.isLoaded(pos)) continue;
                    BlockState state = level.getBlockState(pos);
                    BlockState want = state;
                    // Excludes the base layer and the centre column, which hold bushings, conduits
                    // and the core rather than casing.
                    if (state.getBlock() instanceof AtlasCasingBlock && dy >= 1 && (dx != 0 || dz != 0)) {
                        want = dressedCasingState(level, origin, dx, dy, dz, state, formed);
                    } else if (state.getBlock() instanceof ChannelExpanderBlock && formed
                            && cell(dx, dz) == Cell.EDGE && (dy == 1 || dy == 2)) {
                        Direction outer = dx != 0 ? (dx < 0 ? Direction.WEST : Direction.EAST)
                                : (dz < 0 ? Direction.NORTH : Direction.SOUTH);
                        // the pipe shows when the outside neighbour links to the expander;
                        // an unloaded neighbour keeps the current value
                        BlockPos outerPos = pos.relative(outer);
                        boolean pipe;
                        if (level.isLoaded(outerPos)) {
                            BlockState outerState = level.getBlockState(outerPos);
                            // A neighbour that is itself part of the tower never shows a pipe,
                            // even if it links.
                            pipe = !(outerState.getBlock() instanceof AtlasPart)
                                    && GolemNode.linked(level, pos, state, outerPos, outerState, outer);
                        } else {
                            pipe = state.getValue(ChannelExpanderBlock.PIPE);
                        }
                        want = state.setValue(ChannelExpanderBlock.FORMED, true)
                                .setValue(ChannelExpanderBlock.FACING, outer)
                                .setValue(ChannelExpanderBlock.UP, AtlasConduitBlock.isPillar(level.getBlockState(pos.above())))
                                .setValue(ChannelExpanderBlock.DOWN, AtlasConduitBlock.isPillar(level.getBlockState(pos.below())))
                                .setValue(ChannelExpanderBlock.PIPE, pipe);
                    } else if (state.getBlock() instanceof AtlasConduitBlock) {
                        want = state.setValue(AtlasConduitBlock.UP, AtlasConduitBlock.isPillar(level.getBlockState(pos.above())))
                                .setValue(AtlasConduitBlock.DOWN, AtlasConduitBlock.isPillar(level.getBlockState(pos.below())));
                    }
                    if (want != state) level.setBlock(pos, want, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                }
            }
        }
    }

    private static BlockState dressedCasingState(Level level, BlockPos origin, int dx, int dy, int dz, BlockState state, boolean formed) {
        BlockState want = state.setValue(AtlasCasingBlock.PART, AtlasCasingBlock.Part.NONE)
                .setValue(AtlasCasingBlock.FACING, Direction.NORTH);
        // Unformed casing always reverts to NONE facing NORTH, whatever its position.
        if (!formed) return want;
        Direction xOut = dx < 0 ? Direction.WEST : Direction.EAST;
        Direction zOut = dz < 0 ? Direction.NORTH : Direction.SOUTH;
        boolean corner = dx != 0 && dz != 0;
        if (dy == 3) {
            // a corner cap faces whichever of its two outward sides follows the other clockwise
            Direction face = !corner ? (dx != 0 ? xOut : zOut)
                    : (zOut.getCounterClockWise() == xOut ? zOut : xOut);
            return want.setValue(AtlasCasingBlock.PART, corner ? AtlasCasingBlock.Part.TOP_CORNER : AtlasCasingBlock.Part.TOP_EDGE)
                    .setValue(AtlasCasingBlock.FACING, face);
        }
        // An edge column counts only when both layers 1 and 2 hold casing; a single casing beside
        // an expander stays NONE.
        boolean column = !corner
                && level.getBlockState(origin.offset(dx, 1, dz)).getBlock() instanceof AtlasCasingBlock
                && level.getBlockState(origin.offset(dx, 2, dz)).getBlock() instanceof AtlasCasingBlock;
        if (column) {
            return want.setValue(AtlasCasingBlock.PART, dy == 1 ? AtlasCasingBlock.Part.COLUMN_LOW : AtlasCasingBlock.Part.COLUMN_HIGH)
                    .setValue(AtlasCasingBlock.FACING, dx != 0 ? xOut : zOut);
        }
        return want;
    }
}
