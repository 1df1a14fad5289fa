// Stand-in for net.neoforged.neoforge.client.event.RegisterMenuScreensEvent (mod bus: which screen opens for a menu type):
// each registration goes to MenuScreens (which the client opens menus through) and is kept here for tests.
package net.neoforged.neoforge.client.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterMenuScreensEvent extends Event implements IModBusEvent {
    private final Map<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> screens = new LinkedHashMap<>();

    public <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void register(
            MenuType<? extends M> menuType, MenuScreens.ScreenConstructor<M, U> screenConstructor) {
        MenuScreens.register(menuType, screenConstructor);
        screens.put(menuType, screenConstructor);
    }

    /** What was registered, in order. */
    public Map<MenuType<?>, MenuScreens.ScreenConstructor<?, ?>> registered() {
        return Collections.unmodifiableMap(screens);
    }
}
