// Stand-in for net.minecraft.world.MenuProvider (makes a menu and names its screen): only what the mod and openMenu use.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

public interface MenuProvider extends MenuConstructor {
    Component getDisplayName();
}
