// Stand-in for net.minecraft.client.gui.screens.MenuScreens (which screen opens for which menu type): filled through
// RegisterMenuScreensEvent, read when the server opens a menu.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public final class MenuScreens {
    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }

    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    private MenuScreens() {
    }

    public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void register(
            MenuType<? extends M> type, ScreenConstructor<M, U> factory) {
        if (SCREENS.putIfAbsent(type, factory) != null) throw new IllegalStateException("Duplicate screen for " + type);
    }

    /** The registered screen for the menu's type, made over the given menu; empty if none is registered. */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> Optional<Screen> create(MenuType<?> type, T menu, Inventory inventory, Component title) {
        ScreenConstructor<T, ?> factory = (ScreenConstructor<T, ?>) SCREENS.get(type);
        // Returns the screen without opening it; Minecraft's create builds the menu and sets the
        // screen as current.
        return factory == null ? Optional.empty() : Optional.of(factory.create(menu, inventory, title));
    }

    /** The menu types that have a screen (for tests). */
    public static Set<MenuType<?>> registered() {
        return Collections.unmodifiableSet(SCREENS.keySet());
    }

    /** Launcher: forget every registration (before loading the mod again in the same process). */
    public static void clear() {
        SCREENS.clear();
    }
}
