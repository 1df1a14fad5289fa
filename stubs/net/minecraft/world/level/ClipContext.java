// Stand-in for net.minecraft.world.level.ClipContext (a ray and what it stops at): only what the mod calls.
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.world.phys.Vec3;

/**
 * Fewer modes than the library, whose enums also have VISUAL and WATER, among others.
 */
public class ClipContext {
    /** Which block shape stops the ray. */
    public enum Block { COLLIDER, OUTLINE }

    /** Which fluids stop the ray. */
    public enum Fluid { NONE, SOURCE_ONLY, ANY }

    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    @Nullable
    private final net.minecraft.world.entity.Entity entity;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, @Nullable net.minecraft.world.entity.Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.entity = entity;
    }

    public Vec3 getFrom() { return from; }

    public Vec3 getTo() { return to; }

    public Block block() { return block; }

    public Fluid fluid() { return fluid; }

    @Nullable
    public net.minecraft.world.entity.Entity entity() { return entity; }
}
