// Stand-in for net.minecraft.world.level.redstone.Orientation (host API, not served by any registry): only what the mod calls.
package net.minecraft.world.level.redstone;

public class Orientation {
}
