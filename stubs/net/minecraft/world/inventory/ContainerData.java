// Stand-in for net.minecraft.world.inventory.ContainerData (a few ints synced with a menu): only what the mod calls.
package net.minecraft.world.inventory;

public interface ContainerData {
    int get(int index);

    void set(int index, int value);

    int getCount();
}
