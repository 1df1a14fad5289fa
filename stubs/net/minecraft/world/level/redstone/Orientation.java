// Stand-in for net.minecraft.world.level.redstone.Orientation (which way a neighbour update travels; the stand-in level passes null, nothing reads it): only what the mod calls.
package net.minecraft.world.level.redstone;

public final class Orientation {
    private Orientation() {
    }
}
