// Stand-in for net.neoforged.neoforge.client.model.quad.BakedColors (per-vertex ARGB of a baked quad): only what the mod calls.
package net.neoforged.neoforge.client.model.quad;

public record BakedColors(int c0, int c1, int c2, int c3) {
    public static final BakedColors DEFAULT = new BakedColors(-1, -1, -1, -1);

    public static BakedColors of(int c0, int c1, int c2, int c3) {
        return new BakedColors(c0, c1, c2, c3);
    }

    public int color(int vertex) {
        return switch (vertex) {
            case 0 -> c0;
            case 1 -> c1;
            case 2 -> c2;
            default -> c3;
        };
    }
}
