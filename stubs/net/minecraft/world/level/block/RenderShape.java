// Stand-in for net.minecraft.world.level.block.RenderShape (how a block is drawn): only what the mod calls.
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE,
    MODEL
}
