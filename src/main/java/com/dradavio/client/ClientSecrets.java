package com.dradavio.client;

import com.dradavio.client.book.BookModel;
import com.dradavio.integration.jei.DradaVioJeiPlugin;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * Client-side cache of this player's secret unlocks. When a value changes the book's
 * cache is rebuilt, and the JEI view as well when JEI is loaded — see {@link #set}.
 */
@EventBusSubscriber(modid = "golem_logix", value = Dist.CLIENT)
public final class ClientSecrets {

    private static boolean wither;
    private static boolean dimension;
    private static boolean mind;

    private ClientSecrets() {}

    public static boolean mind() { return mind; }

    public static boolean wither() { return wither; }

    public static boolean dimension() { return dimension; }

    /** Whether the wither or the dimension secret is unlocked. */
    public static boolean any() { return wither || dimension; }

    /** Whether both the wither and the dimension secret are unlocked. */
    public static boolean all() { return wither && dimension; }

    /** Applies a fresh snapshot; rebuilds the book cache when anything actually changed. */
    public static void set(boolean w, boolean d, boolean m) {
        // Computed before the fields are overwritten; comparing afterwards would always see no
        // change.
        boolean changed = w != wither || d != dimension || m != mind;
        wither = w;
        dimension = d;
        mind = m;
        if (changed) {
            // Only rebuilt on a real change, so repeated identical snapshots cost nothing.
            BookModel.invalidate();
            // The JEI plugin class is touched only when JEI is loaded.
            if (ModList.get().isLoaded("jei")) {
                DradaVioJeiPlugin.applySecrets();
            }
        }
    }

    /** Wipe on disconnect; nothing persists client-side. */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Captured before the wipe so a logout with nothing unlocked skips the rebuild.
        boolean hadAny = wither || dimension || mind;
        wither = false;
        dimension = false;
        mind = false;
        if (hadAny) {
            // JEI is not refreshed here, only the book.
            BookModel.invalidate();
        }
    }
}
