// Stand-in for net.minecraft.world.Clearable (something whose contents can be cleared): only what the mod uses.
package net.minecraft.world;

public interface Clearable {
    void clearContent();
}
