// Stand-in for net.minecraft.core.BlockPos (an integer block position, plus its mutable form): only what the mod calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.StreamCodec;

import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;

/**
 * Offsets and relative moves of zero give the same object back, while other moves build a new
 * position. betweenClosed hands out one mutable cursor that moves with each next(), x fastest,
 * then y, then z. A caller that keeps a position from that iteration must call immutable() on it,
 * or it changes under them.
 */
public class BlockPos implements Comparable<BlockPos> {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    /** Three ints: x, y, z. */
    public static final Codec<BlockPos> CODEC = Codec.INT.listOf().comapFlatMap(
            l -> l.size() == 3 ? DataResult.success(new BlockPos(l.get(0), l.get(1), l.get(2)))
                    : DataResult.error(() -> "A block position needs 3 ints, got " + l),
            p -> List.of(p.getX(), p.getY(), p.getZ()));
    /** The packed long. */
    public static final StreamCodec<ByteBuf, BlockPos> STREAM_CODEC =
            StreamCodec.of((buf, p) -> buf.writeLong(p.asLong()), buf -> BlockPos.of(buf.readLong()));

    // asLong layout: x in the top 26 bits, z in the next 26, y in the low 12 (all two's complement).
    private static final int XZ_BITS = 26, Y_BITS = 12;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1, Y_MASK = (1L << Y_BITS) - 1;
    private static final int X_SHIFT = Y_BITS + XZ_BITS, Z_SHIFT = Y_BITS;

    protected int x, y, z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    public static BlockPos of(long packed) {
        int x = (int) (packed << (64 - X_SHIFT - XZ_BITS) >> (64 - XZ_BITS));
        int y = (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
        int z = (int) (packed << (64 - Z_SHIFT - XZ_BITS) >> (64 - XZ_BITS));
        return new BlockPos(x, y, z);
    }

    public static long asLong(int x, int y, int z) {
        return ((x & XZ_MASK) << X_SHIFT) | ((z & XZ_MASK) << Z_SHIFT) | (y & Y_MASK);
    }

    public long asLong() { return asLong(x, y, z); }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z));
    }

    public static BlockPos containing(Vec3 v) { return containing(v.x, v.y, v.z); }

    public BlockPos offset(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(x + dx, y + dy, z + dz);
    }

    public BlockPos offset(BlockPos d) { return offset(d.getX(), d.getY(), d.getZ()); }
    public BlockPos subtract(BlockPos d) { return offset(-d.getX(), -d.getY(), -d.getZ()); }

    public BlockPos relative(Direction d) { return relative(d, 1); }

    public BlockPos relative(Direction d, int n) {
        return n == 0 ? this : new BlockPos(x + d.getStepX() * n, y + d.getStepY() * n, z + d.getStepZ() * n);
    }

    public BlockPos above() { return relative(Direction.UP); }
    public BlockPos above(int n) { return relative(Direction.UP, n); }
    public BlockPos below() { return relative(Direction.DOWN); }
    public BlockPos below(int n) { return relative(Direction.DOWN, n); }
    public BlockPos north() { return relative(Direction.NORTH); }
    public BlockPos south() { return relative(Direction.SOUTH); }
    public BlockPos east() { return relative(Direction.EAST); }
    public BlockPos west() { return relative(Direction.WEST); }

    /** Turned about the origin, clockwise seen from above. */
    public BlockPos rotate(Rotation rotation) {
        return switch (rotation) {
            case NONE -> immutable();
            case CLOCKWISE_90 -> new BlockPos(-z, y, x);
            case CLOCKWISE_180 -> new BlockPos(-x, y, -z);
            case COUNTERCLOCKWISE_90 -> new BlockPos(z, y, -x);
        };
    }

    public BlockPos immutable() { return this; }
    public MutableBlockPos mutable() { return new MutableBlockPos(x, y, z); }

    public double distSqr(BlockPos o) {
        double dx = x - o.getX(), dy = y - o.getY(), dz = z - o.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    public int distManhattan(BlockPos o) {
        return Math.abs(x - o.getX()) + Math.abs(y - o.getY()) + Math.abs(z - o.getZ());
    }

    public Vec3 getCenter() { return Vec3.atCenterOf(this); }

    public String toShortString() { return x + ", " + y + ", " + z; }

    /** Every position in the box spanned by a and b (inclusive), as one reused mutable cursor. */
    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
        int x0 = Math.min(a.getX(), b.getX()), y0 = Math.min(a.getY(), b.getY()), z0 = Math.min(a.getZ(), b.getZ());
        int x1 = Math.max(a.getX(), b.getX()), y1 = Math.max(a.getY(), b.getY()), z1 = Math.max(a.getZ(), b.getZ());
        int sx = x1 - x0 + 1, sy = y1 - y0 + 1, sz = z1 - z0 + 1;
        long total = (long) sx * sy * sz;
        return () -> new Iterator<>() {
            private final MutableBlockPos cursor = new MutableBlockPos();
            private long index;

            @Override
            public boolean hasNext() { return index < total; }

            @Override
            public BlockPos next() {
                if (index >= total) throw new NoSuchElementException();
                long i = index++;
                int dx = (int) (i % sx), dy = (int) (i / sx % sy), dz = (int) (i / sx / sy);
                return cursor.set(x0 + dx, y0 + dy, z0 + dz);
            }
        };
    }

    @Override
    public int compareTo(BlockPos o) {
        if (y != o.getY()) return Integer.compare(y, o.getY());
        if (z != o.getZ()) return Integer.compare(z, o.getZ());
        return Integer.compare(x, o.getX());
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof BlockPos p && x == p.getX() && y == p.getY() && z == p.getZ();
    }

    @Override
    public int hashCode() { return (y + z * 31) * 31 + x; }

    @Override
    public String toString() { return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}"; }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { this(0, 0, 0); }
        public MutableBlockPos(int x, int y, int z) { super(x, y, z); }

        public MutableBlockPos set(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        public MutableBlockPos setY(int y) {
            this.y = y;
            return this;
        }

        public MutableBlockPos setWithOffset(BlockPos p, Direction d) {
            return set(p.getX() + d.getStepX(), p.getY() + d.getStepY(), p.getZ() + d.getStepZ());
        }

        public MutableBlockPos move(Direction d) { return set(x + d.getStepX(), y + d.getStepY(), z + d.getStepZ()); }

        @Override
        public BlockPos offset(int dx, int dy, int dz) { return super.offset(dx, dy, dz).immutable(); }

        @Override
        public BlockPos relative(Direction d, int n) { return super.relative(d, n).immutable(); }

        @Override
        public BlockPos immutable() { return new BlockPos(x, y, z); }
    }
}
