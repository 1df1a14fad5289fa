// Stand-in for net.minecraft.world.inventory.ContainerInput (the kind of a menu click): only what the mod and clicked(...) use.
package net.minecraft.world.inventory;

public enum ContainerInput {
    PICKUP, QUICK_MOVE, SWAP, CLONE, THROW, QUICK_CRAFT, PICKUP_ALL
}
