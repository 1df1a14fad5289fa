// Stand-in for net.minecraft.world.InteractionHand (which hand acts): only what the mod uses.
package net.minecraft.world;

public enum InteractionHand {
    /**
     * No OFF_HAND here, unlike the game.
     */
    MAIN_HAND
}
