// Stand-in for net.minecraft.world.entity.player.Abilities (a player's game-mode abilities): only what the mod calls.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable;
    public boolean instabuild;
    public boolean mayBuild = true;
}
