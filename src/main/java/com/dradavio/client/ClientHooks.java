/*
 * Gathers static client-side helpers: the local player, opening the guide book, and a craft-done
 * toast with a bell sound. The two search hooks are mutable static fields, so other code can swap
 * in real behaviour.
 */
package com.dradavio.client;

import com.dradavio.client.book.BookScreen;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Client-only entry points.
 */
public final class ClientHooks {

    private ClientHooks() {
    }

    /** Prefill / read back JEI's search box. No-ops by default. */
    public static Consumer<String> jeiSetSearch = s -> {
    };
    /**
     * Returns null until replaced, so callers must handle a null search string.
     */
    public static Supplier<String> jeiGetSearch = () -> null;

    public static Player localPlayer() {
        // Null whenever no world is loaded.
        return Minecraft.getInstance().player;
    }

    public static void openGuideBook() {
        Minecraft.getInstance().setScreen(new BookScreen());
    }

    /** Shows the craft-done toast and plays a bell. */
    public static void craftDone(List<ItemStack> items) {
        Minecraft mc = Minecraft.getInstance();
        mc.getToastManager().addToast(new CraftDoneToast(items));
        // forUI takes pitch then volume, so the bell plays high-pitched at just under half volume.
        mc.getSoundManager().play(SimpleSoundInstance.forUI(
                SoundEvents.NOTE_BLOCK_BELL.value(), 1.6f, 0.45f));
    }
}
