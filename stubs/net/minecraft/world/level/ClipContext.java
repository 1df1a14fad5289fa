// Stand-in for net.minecraft.world.level.ClipContext (ray-trace settings): only what the mod calls.
package net.minecraft.world.level;

public class ClipContext {
    public enum Fluid { NONE, SOURCE_ONLY, ANY }

    public enum Block { COLLIDER, OUTLINE }
}
