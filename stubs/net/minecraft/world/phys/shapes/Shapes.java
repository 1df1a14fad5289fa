// Stand-in for net.minecraft.world.phys.shapes.Shapes (building and combining VoxelShapes): only what the mod calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape box(double x0, double y0, double z0, double x1, double y1, double z1) {
        if (x0 > x1 || y0 > y1 || z0 > z1) throw new IllegalArgumentException("The min values need to be smaller or equals to the max values");
        if (x0 == x1 || y0 == y1 || z0 == z1) return EMPTY;
        return new VoxelShape(List.of(new AABB(x0, y0, z0, x1, y1, z1)));
    }

    public static VoxelShape create(AABB box) {
        return box(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
    }

    /** A plain union: the boxes of both (optimize() merges them). */
    public static VoxelShape or(VoxelShape first, VoxelShape second) {
        if (first.isEmpty()) return second;
        if (second.isEmpty()) return first;
        // Unlike Minecraft, where or() joins the shapes on a voxel grid, the result here keeps
        // both box lists as given, overlaps included, until optimize() runs.
        List<AABB> all = new ArrayList<>(first.boxes);
        all.addAll(second.boxes);
        return new VoxelShape(all);
    }

    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        VoxelShape out = first;
        for (VoxelShape s : others) out = or(out, s);
        return out;
    }

    /** Combines two shapes cell by cell on the grid of their box edges, then merges the filled cells into boxes. */
    public static VoxelShape join(VoxelShape first, VoxelShape second, BooleanOp op) {
        double[] xs = edges(first, second, 0), ys = edges(first, second, 1), zs = edges(first, second, 2);
        int nx = xs.length - 1, ny = ys.length - 1, nz = zs.length - 1;
        // When the operator is true for two empty cells, this stub gives the full block (or fills
        // only the cells between the edges) instead of throwing IllegalArgumentException as
        // Minecraft's join does.
        if (nx <= 0 || ny <= 0 || nz <= 0) return op.apply(false, false) ? BLOCK : EMPTY;
        boolean[][][] filled = new boolean[nx][ny][nz];
        for (int i = 0; i < nx; i++) {
            double cx = (xs[i] + xs[i + 1]) / 2;
            for (int j = 0; j < ny; j++) {
                double cy = (ys[j] + ys[j + 1]) / 2;
                for (int k = 0; k < nz; k++) {
                    double cz = (zs[k] + zs[k + 1]) / 2;
                    filled[i][j][k] = op.apply(inside(first, cx, cy, cz), inside(second, cx, cy, cz));
                }
            }
        }
        List<AABB> out = new ArrayList<>();
        for (int i = 0; i < nx; i++) {
            for (int j = 0; j < ny; j++) {
                for (int k = 0; k < nz; k++) {
                    if (!filled[i][j][k]) continue;
                    int i1 = i + 1;
                    while (i1 < nx && filled[i1][j][k]) i1++;
                    int j1 = j + 1;
                    while (j1 < ny && rowFilled(filled, i, i1, j1, k)) j1++;
                    int k1 = k + 1;
                    while (k1 < nz && slabFilled(filled, i, i1, j, j1, k1)) k1++;
                    for (int a = i; a < i1; a++) for (int b = j; b < j1; b++) for (int c = k; c < k1; c++) filled[a][b][c] = false;
                    out.add(new AABB(xs[i], ys[j], zs[k], xs[i1], ys[j1], zs[k1]));
                }
            }
        }
        return out.isEmpty() ? EMPTY : new VoxelShape(out);
    }

    private static boolean rowFilled(boolean[][][] f, int i0, int i1, int j, int k) {
        for (int a = i0; a < i1; a++) if (!f[a][j][k]) return false;
        return true;
    }

    private static boolean slabFilled(boolean[][][] f, int i0, int i1, int j0, int j1, int k) {
        for (int b = j0; b < j1; b++) if (!rowFilled(f, i0, i1, b, k)) return false;
        return true;
    }

    private static double[] edges(VoxelShape a, VoxelShape b, int axis) {
        TreeSet<Double> set = new TreeSet<>();
        for (VoxelShape s : new VoxelShape[] {a, b}) {
            for (AABB box : s.boxes) {
                set.add(axis == 0 ? box.minX : axis == 1 ? box.minY : box.minZ);
                set.add(axis == 0 ? box.maxX : axis == 1 ? box.maxY : box.maxZ);
            }
        }
        return set.stream().mapToDouble(Double::doubleValue).toArray();
    }

    private static boolean inside(VoxelShape s, double x, double y, double z) {
        for (AABB b : s.boxes) {
            if (x > b.minX && x < b.maxX && y > b.minY && y < b.maxY && z > b.minZ && z < b.maxZ) return true;
        }
        return false;
    }

    @FunctionalInterface
    public interface DoubleLineConsumer {
        void consume(double x0, double y0, double z0, double x1, double y1, double z1);
    }
}
