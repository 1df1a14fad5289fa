// Stand-in for net.minecraft.client.gui.screens.inventory.MenuAccess (a screen over a menu): only what the host needs.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.world.inventory.AbstractContainerMenu;

public interface MenuAccess<T extends AbstractContainerMenu> {
    T getMenu();
}
