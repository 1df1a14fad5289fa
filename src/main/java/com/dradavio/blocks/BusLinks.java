/*
 * Builds and caches the block-state flags and voxel shapes for three wire-bus mount variants, each
 * facing any of six directions with one link flag per world face. Placement and neighbour updates
 * set the flags through GolemNode.linked, and rotate and mirror move the horizontal flags along
 * with the facing. Shapes are drawn once in north-facing local space by build, turned to the real
 * facing by rotateShape, and memoized in two concurrent maps under a key that packs device, facing
 * and flags.
 */
package com.dradavio.blocks;

import com.dradavio.system.GolemNode;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Per-face link flags and shapes shared by the wire-bus mounts (funnel,
 * nozzle, lens).
 */
public final class BusLinks {

    /** The mount variants that build on this shape set. */
    public enum Device {FUNNEL, NOZZLE, LENS}

    /**
     * Link flag for each world face; EnumMap iterates in Direction ordinal order (DOWN, UP, NORTH,
     * SOUTH, WEST, EAST), which is the order addProperties and withNoLinks visit them.
     */
    public static final Map<Direction, BooleanProperty> PROPS = new EnumMap<>(Direction.class);

    static {
        PROPS.put(Direction.NORTH, BlockStateProperties.NORTH);
        PROPS.put(Direction.EAST, BlockStateProperties.EAST);
        PROPS.put(Direction.SOUTH, BlockStateProperties.SOUTH);
        PROPS.put(Direction.WEST, BlockStateProperties.WEST);
        PROPS.put(Direction.UP, BlockStateProperties.UP);
        PROPS.put(Direction.DOWN, BlockStateProperties.DOWN);
    }

    /**
     * Outline shapes keyed by key(). Nothing here removes entries, and the key space is bounded at
     * 3 devices by 6 facings by 64 flag combinations, 1152 keys.
     */
    private static final Map<Long, VoxelShape> CACHE = new ConcurrentHashMap<>();
    /**
     * Collision shapes under the same keys as CACHE, each the cached outline cut to the lower half
     * by step.
     */
    private static final Map<Long, VoxelShape> COLLISION = new ConcurrentHashMap<>();

    /** The shared housing body, in north-facing local coordinates. */
    public static final double BODY_LO = 4.8;
    /**
     * In 1/16-block units the body spans 4.8 to 11.2 on x and y and 3.2 to 8.0 on z, so device
     * volumes fill z 0 to 3.2 in front of it.
     */
    public static final double BODY_HI = 11.2;
    public static final double BODY_Z0 = 3.2;
    public static final double BODY_Z1 = 8.0;
    public static final double MID = 5.6;

    private BusLinks() {
    }

    /** Declares FACING and the six link flags. */
    public static void addProperties(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(DirectionalBlock.FACING);
        for (BooleanProperty p : PROPS.values()) {
            builder.add(p);
        }
    }

    /**
     * Clears all six link flags and leaves FACING as it is; the state must already carry the
     * properties declared by addProperties.
     */
    public static BlockState withNoLinks(BlockState state) {
        for (BooleanProperty p : PROPS.values()) {
            state = state.setValue(p, false);
        }
        return state;
    }

    /** Whether this mount and {@code other} read as one run across {@code dir}. */
    public static boolean connects(BlockState self, BlockState other, Direction dir) {
        return GolemNode.linked(self, other, dir);
    }

    /** Derives every flag against the live world around {@code pos}. */
    public static BlockState connected(BlockState state, BlockGetter level, BlockPos pos) {
        // Each neighbour's state is read from the level, so every flag reflects the world as it
        // stands at this call.
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            state = state.setValue(PROPS.get(d),
                    GolemNode.linked(level, pos, state, n, level.getBlockState(n), d));
        }
        return state;
    }

    /**
     * Recomputes the flag for {@code direction} after that neighbour became
     * {@code neighbor}.
     */
    public static BlockState update(BlockState state, Direction direction, BlockState neighbor,
            BlockGetter level, BlockPos pos) {
        // Only this one flag is rewritten, and the neighbour state comes from the argument rather
        // than a reread, so the other five flags keep their earlier values.
        return state.setValue(PROPS.get(direction),
                GolemNode.linked(level, pos, state, pos.relative(direction), neighbor, direction));
    }

    /**
     * Every getValue reads the incoming state, not the partly rewritten one, so a swap such as
     * NORTH and SOUTH under a half turn or a mirror moves both values without one overwriting the
     * other. UP and DOWN flags are not touched.
     */
    private static BlockState remapHorizontal(BlockState state, UnaryOperator<Direction> map) {
        return state
                .setValue(DirectionalBlock.FACING, map.apply(state.getValue(DirectionalBlock.FACING)))
                .setValue(PROPS.get(map.apply(Direction.NORTH)), state.getValue(BlockStateProperties.NORTH))
                .setValue(PROPS.get(map.apply(Direction.EAST)), state.getValue(BlockStateProperties.EAST))
                .setValue(PROPS.get(map.apply(Direction.SOUTH)), state.getValue(BlockStateProperties.SOUTH))
                .setValue(PROPS.get(map.apply(Direction.WEST)), state.getValue(BlockStateProperties.WEST));
    }

    public static BlockState rotate(BlockState state, Rotation rotation) {
        return remapHorizontal(state, rotation::rotate);
    }

    public static BlockState mirror(BlockState state, Mirror mirror) {
        return mirror == Mirror.NONE ? state : remapHorizontal(state, mirror::mirror);
    }

    public static VoxelShape shape(BlockState state, Device device) {
        // Example: NOZZLE (ordinal 1) facing EAST (ordinal 5) with UP and SOUTH linked gives bits
        // 2 | 8 = 10 and key 65536 + 1280 + 10 = 66826; k & 0xFF recovers the mask 10 for build.
        long key = key(state, device);
        return CACHE.computeIfAbsent(key,
                k -> build(state.getValue(DirectionalBlock.FACING), (int) (k & 0xFF), device));
    }

    public static final VoxelShape STEP = Block.box(0, 0, 0, 16, 8, 16);

    /** The shape capped to half-block height, used for collision. */
    public static VoxelShape collision(BlockState state, Device device) {
        // Goes through shape first, so a collision lookup also fills CACHE for the same key.
        return COLLISION.computeIfAbsent(key(state, device), k -> step(shape(state, device)));
    }

    public static VoxelShape step(VoxelShape shape) {
        // The AND keeps only the parts of the shape below half height; optimize merges the
        // resulting boxes.
        return Shapes.join(shape, STEP, BooleanOp.AND).optimize();
    }

    private static long key(BlockState state, Device device) {
        Direction facing = state.getValue(DirectionalBlock.FACING);
        int bits = 0;
        if (state.getValue(BlockStateProperties.DOWN)) bits |= 1 << Direction.DOWN.ordinal();
        if (state.getValue(BlockStateProperties.UP)) bits |= 1 << Direction.UP.ordinal();
        if (state.getValue(BlockStateProperties.NORTH)) bits |= 1 << Direction.NORTH.ordinal();
        if (state.getValue(BlockStateProperties.SOUTH)) bits |= 1 << Direction.SOUTH.ordinal();
        if (state.getValue(BlockStateProperties.WEST)) bits |= 1 << Direction.WEST.ordinal();
        if (state.getValue(BlockStateProperties.EAST)) bits |= 1 << Direction.EAST.ordinal();
        // Device sits in bits 16 and up, facing in bits 8 to 15 and the six flags in the low byte
        // at their world Direction ordinals, so no two distinct state and device combinations
        // share a key.
        return ((long) device.ordinal()) << 16 | ((long) facing.ordinal()) << 8 | bits;
    }

    private static VoxelShape build(Direction facing, int mask, Device device) {
        // Coordinates are in 1/16-block units in north-facing local space; the side stubs occupy
        // the z band from t0 to t1.
        double lo = 4.8, hi = 11.2, z0 = 3.2, z1 = 8.0, t0 = 3.5999999999999996, t1 = 7.6;

        VoxelShape local = Shapes.or(
                box(lo, lo, z0, hi, hi, z1),
                box(5.5, hi, 3.6, 10.5, hi + 0.4, 7.6));

        // The device volume on the north (front) side, between the face and
        // the body.
        VoxelShape deviceShape = switch (device) {
            case FUNNEL -> Shapes.or(
                    box(2.5, 2.5, 0.0, 13.5, 13.5, 1.2),
                    box(3.6, 3.6, 1.2, 12.4, 12.4, z0));
            case NOZZLE -> box(4.6, 4.6, 0.0, 11.4, 11.4, z0);
            case LENS -> Shapes.or(
                    box(3.0, 3.0, 0.0, 13.0, 13.0, 1.4),
                    box(5.0, 5.0, 1.4, 11.0, 11.0, z0));
        };
        local = Shapes.or(local, deviceShape);

        for (Direction side : Direction.values()) {
            if (side == Direction.NORTH) continue; // the device volume owns it
            // Flags are stored per world face, so the local side is first turned into the world
            // direction it points at for this facing, and that direction's bit is tested.
            boolean connected = (mask & 1 << rotate(side, facing).ordinal()) != 0;
            // The top gets no stub unless it is linked.
            if (side == Direction.UP && !connected) continue;
            // Unlinked sides get a stub of this length out of the body, linked ones run to the
            // block edge; example: WEST unlinked spans x 3.6 to 4.8, linked x 0 to 4.8.
            double stub = 1.2;
            VoxelShape shape = switch (side) {
                case SOUTH -> box(6, 6, BODY_Z1, 10, 10,
                        connected ? 16 : BODY_Z1 + stub);
                case EAST -> box(BODY_HI, 6, t0, connected ? 16 : BODY_HI + stub, 10, t1);
                case WEST -> box(connected ? 0 : BODY_LO - stub, 6, t0, BODY_LO, 10, t1);
                case UP -> box(6, BODY_HI, t0, 10, 16, t1);
                default -> box(6, connected ? 0 : BODY_LO - stub, t0, 10, BODY_LO, t1); // DOWN
            };
            local = Shapes.or(local, shape);
        }
        return rotateShape(local, facing);
    }

    private static VoxelShape box(double x0, double y0, double z0, double x1, double y1, double z1) {
        return Block.box(x0, y0, z0, x1, y1, z1);
    }

    // Maps a direction in north-facing local space to world space for the
    // given facing.
    public static Direction rotate(Direction dir, Direction facing) {
        // Turns the unit step vector and converts it back; example: facing EAST maps local SOUTH
        // (0,0,1) to (-1,0,0), world WEST, the back of an east-facing mount. NORTH leaves the
        // direction unchanged.
        int x = dir.getStepX(), y = dir.getStepY(), z = dir.getStepZ();
        int rx = x, ry = y, rz = z;
        switch (facing) {
            case EAST -> { rx = -z; rz = x; }
            case SOUTH -> { rx = -x; rz = -z; }
            case WEST -> { rx = z; rz = -x; }
            case UP -> { ry = -z; rz = y; }
            case DOWN -> { ry = z; rz = -y; }
            default -> { }
        }
        return Direction.getApproximateNearest(rx, ry, rz);
    }

    /** Rotates a north-facing local shape about the block centre to {@code facing}. */
    public static VoxelShape rotateShape(VoxelShape shape, Direction facing) {
        if (facing == Direction.NORTH) return shape;
        VoxelShape[] out = new VoxelShape[]{Shapes.empty()};
        shape.forAllBoxes((x0, y0, z0, x1, y1, z1) -> {
            double[] a = point(x0, y0, z0, facing);
            // Rotation can swap which corner is smaller on an axis, so min and max rebuild a valid
            // box from the two rotated corners.
            double[] b = point(x1, y1, z1, facing);
            out[0] = Shapes.or(out[0], Shapes.box(
                    Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.min(a[2], b[2]),
                    Math.max(a[0], b[0]), Math.max(a[1], b[1]), Math.max(a[2], b[2])));
        });
        return out[0].optimize();
    }

    private static double[] point(double x, double y, double z, Direction facing) {
        // forAllBoxes supplies 0 to 1 block coordinates, so the turn is taken about the centre 0.5
        // with the same axis mapping as rotate(Direction, Direction).
        double cx = x - 0.5, cy = y - 0.5, cz = z - 0.5;
        double rx = cx, ry = cy, rz = cz;
        switch (facing) {
            case EAST -> { rx = -cz; rz = cx; }
            case SOUTH -> { rx = -cx; rz = -cz; }
            case WEST -> { rx = cz; rz = -cx; }
            case UP -> { ry = -cz; rz = cy; }
            case DOWN -> { ry = cz; rz = -cy; }
            default -> { }
        }
        return new double[]{rx + 0.5, ry + 0.5, rz + 0.5};
    }
}
