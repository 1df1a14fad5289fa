package com.dradavio.blocks;

import com.dradavio.blockentity.CryoDiodeBlockEntity;
import com.dradavio.blockentity.EternalFrostResonatorBlockEntity;
import com.dradavio.blockentity.PipeBlockEntity;
import com.dradavio.init.ModItems;
import com.dradavio.system.GolemNode;
import com.dradavio.system.SourceHelper;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A snow pipe: the network's line. Each face records what it links to — another pipe, a
 * device (a linked node, or a source the network draws from), or nothing; a plugged face
 * links to nothing. Straight horizontal runs carry a heat lamp every {@value #LAMP_STRIDE}
 * blocks that shows the load of that segment.
 */
public class SnowPipeBlock extends Block implements GolemNode, EntityBlock, RemovalAware {

    /** What a face links to. */
    public enum Link implements StringRepresentable {
        /**
         * Block state values must be lowercase; Locale.ROOT keeps the lowercasing the same on
         * every system locale.
         */
        NONE, PIPE, DEVICE;

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** One link property per face. */
    public static final Map<Direction, EnumProperty<Link>> LINKS;

    static {
        Map<Direction, EnumProperty<Link>> links = new EnumMap<>(Direction.class);
        // Each property is named after its face ("north", "up" and so on), so a state holds six
        // link values.
        for (Direction d : Direction.values()) links.put(d, EnumProperty.create(d.getName(), Link.class));
        LINKS = Collections.unmodifiableMap(links);
    }

    /** Lamps sit on straight runs where the coordinate along the run is a multiple of this. */
    private static final int LAMP_STRIDE = 8;

    private final int channelCapacity;
    private final boolean dense;
    /** Shapes by link mask, bit i set when {@code Direction.values()[i]} is linked. */
    private final VoxelShape[] shapes = new VoxelShape[64];

    public SnowPipeBlock(int channelCapacity, boolean dense, BlockBehaviour.Properties properties) {
        super(properties.sound(SoundType.COPPER).strength(1.5F).noOcclusion());
        this.channelCapacity = channelCapacity;
        this.dense = dense;
        // Every face starts unlinked and inactive; placement and neighbour updates fill in the
        // real links.
        BlockState def = stateDefinition.any().setValue(GolemProperties.ACTIVE, false);
        for (EnumProperty<Link> p : LINKS.values()) def = def.setValue(p, Link.NONE);
        registerDefaultState(def);
        // The dense pipe is thicker: a 12 px core against the basic pipe's 8 px.
        double lo = dense ? 2 : 4, hi = 16 - lo;
        VoxelShape core = Block.box(lo, lo, lo, hi, hi, hi);
        // Bits follow Direction ordinals (DOWN 0, UP 1, NORTH 2, SOUTH 3, WEST 4, EAST 5), e.g.
        // mask 0b001100 is a north–south run.
        for (int mask = 0; mask < 64; mask++) {
            VoxelShape shape = core;
            for (Direction d : Direction.values()) {
                if ((mask & (1 << d.ordinal())) == 0) continue;
                // Each arm runs from the core's face out to the block edge on that side.
                shape = Shapes.or(shape, switch (d) {
                    case DOWN -> Block.box(lo, 0, lo, hi, lo, hi);
                    case UP -> Block.box(lo, hi, lo, hi, 16, hi);
                    case NORTH -> Block.box(lo, lo, 0, hi, hi, lo);
                    case SOUTH -> Block.box(lo, lo, hi, hi, hi, 16);
                    case WEST -> Block.box(0, lo, lo, lo, hi, hi);
                    case EAST -> Block.box(hi, lo, lo, 16, hi, hi);
                });
            }
            shapes[mask] = shape;
        }
    }

    public boolean isDense() {
        return dense;
    }

    @Override
    public int channelCapacity() {
        return channelCapacity;
    }

    /** The link on face {@code dir}. */
    public static Link link(BlockState state, Direction dir) {
        return state.getValue(LINKS.get(dir));
    }

    /** Whether face {@code dir} links to anything. */
    public static boolean linked(BlockState state, Direction dir) {
        return link(state, dir) != Link.NONE;
    }

    /** The axis of a straight pipe — linked on two opposite faces and nowhere else — or null. */
    @Nullable
    public static Direction.Axis straightAxis(BlockState state) {
        Direction first = null;
        int count = 0;
        for (Direction d : Direction.values()) {
            if (!linked(state, d)) continue;
            if (count++ == 0) first = d;
        }
        // first is the lowest-ordinal linked face; with exactly two links, its opposite being
        // linked means the pipe is straight. When count is 2, first is never null.
        return count == 2 && linked(state, first.getOpposite()) ? first.getAxis() : null;
    }

    /** Whether the pipe at {@code pos} carries a heat lamp: a straight horizontal pipe-to-pipe run, every few blocks. */
    public static boolean hasLamp(BlockState state, BlockPos pos) {
        Direction.Axis axis = straightAxis(state);
        if (axis == null || axis == Direction.Axis.Y) return false;
        // Both ends must be PIPE, so a run that ends at a device has no lamp on its last block.
        Direction d = axis == Direction.Axis.X ? Direction.EAST : Direction.SOUTH;
        if (link(state, d) != Link.PIPE || link(state, d.getOpposite()) != Link.PIPE) return false;
        // floorMod keeps negative coordinates on the same grid: x = -8 gives 0 (a lamp), x = -3
        // gives 5, where % would give -3.
        return Math.floorMod(axis == Direction.Axis.X ? pos.getX() : pos.getZ(), LAMP_STRIDE) == 0;
    }

    /** Recomputes every face's link, honouring the plugs of this pipe and its neighbours. */
    public BlockState relink(BlockState state, Level level, BlockPos pos) {
        return withLinks(state, level, pos);
    }

    private static BlockState withLinks(BlockState state, BlockGetter level, BlockPos pos) {
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            state = state.setValue(LINKS.get(d), linkTo(level, pos, state, n, level.getBlockState(n), d));
        }
        return state;
    }

    private static Link linkTo(BlockGetter level, BlockPos pos, BlockState self, BlockPos npos, BlockState neighbour,
                               Direction dir) {
        // A plug wins over everything, so a plugged face stays NONE even beside a node that would
        // link.
        if (PipeBlockEntity.plugged(level, pos, dir)) return Link.NONE;
        if (neighbour.getBlock() instanceof GolemNode) {
            if (GolemNode.linked(level, pos, self, npos, neighbour, dir)) {
                // PIPE and DEVICE are told apart because hasLamp needs PIPE on both ends.
                return neighbour.getBlock() instanceof SnowPipeBlock ? Link.PIPE : Link.DEVICE;
            }
            // A diode links to nothing but feeds the node at its outlet.
            return level.getBlockEntity(npos) instanceof CryoDiodeBlockEntity diode
                    && diode.asSupplier(dir.getOpposite()) != null ? Link.DEVICE : Link.NONE;
        }
        // Sources and resonators next to the pipe are read by the network through it.
        BlockEntity be = level.getBlockEntity(npos);
        if (be != null && (be instanceof EternalFrostResonatorBlockEntity || SourceHelper.asSupplier(be) != null)) {
            return Link.DEVICE;
        }
        return Link.NONE;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return withLinks(defaultBlockState(), context.getLevel(), context.getClickedPos());
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                     Direction dir, BlockPos neighbourPos, BlockState neighbour, RandomSource rand) {
        // Only the face toward the changed neighbour is recomputed; a plug change on this pipe
        // needs relink to refresh the other faces.
        return state.setValue(LINKS.get(dir), linkTo(level, pos, state, neighbourPos, neighbour, dir));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        int mask = 0;
        for (Direction d : Direction.values()) {
            if (linked(state, d)) mask |= 1 << d.ordinal();
        }
        // The mask uses the same bit layout as the constructor, so it always falls in 0..63.
        return shapes[mask];
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Links are read from the unrotated state, so a face written earlier in the loop never
        // feeds a later one.
        BlockState out = state;
        // Rotation turns about Y, so UP and DOWN keep their links.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            out = out.setValue(LINKS.get(rotation.rotate(d)), link(state, d));
        }
        return out;
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        BlockState out = state;
        // Each horizontal face's link moves to its mirrored face; faces on the mirror line map to
        // themselves.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            out = out.setValue(LINKS.get(mirror.mirror(d)), link(state, d));
        }
        return out;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Every face property must be registered here, or the setValue calls in the constructor
        // would fail.
        for (EnumProperty<Link> p : LINKS.values()) builder.add(p);
        builder.add(GolemProperties.ACTIVE);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The block entity holds this pipe's plugs, which plugged and plugCount read.
        return new PipeBlockEntity(pos, state);
    }

    @Override
    public void onRemoved(BlockState state, Level level, BlockPos pos) {
        // The plugs come back out of a broken pipe.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof PipeBlockEntity be && be.plugCount() > 0) {
            Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    new ItemStack(ModItems.PIPE_PLUG.get(), be.plugCount()));
        }
    }
}
