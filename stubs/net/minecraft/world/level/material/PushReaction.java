// Stand-in for net.minecraft.world.level.material.PushReaction (how a block reacts to pistons): only what the mod calls.
package net.minecraft.world.level.material;

public enum PushReaction {
    /**
     * BLOCK is the only constant here, while Minecraft also has NORMAL, DESTROY, IGNORE and
     * PUSH_ONLY.
     */
    BLOCK
}
