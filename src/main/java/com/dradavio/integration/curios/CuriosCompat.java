package com.dradavio.integration.curios;

import com.dradavio.items.Chronometers;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

/**
 * Curios API usage. The Chronometer is worn in the "chronometer" slot.
 */
public final class CuriosCompat {
    private CuriosCompat() {}

    /** The worn Chronometer, or empty, in the player's Curios inventory. */
    public static ItemStack chronometer(Player player) {
        return CuriosApi.getCuriosInventory(player)
                .flatMap(h -> h.findFirstCurio(Chronometers::is))
                .map(SlotResult::stack)
                .orElse(ItemStack.EMPTY);
    }

    /** Puts the Chronometer in its Curios slot. True if the slot was found. */
    public static boolean wear(Player player, ItemStack stack) {
        // False when the player has no curio inventory or no "chronometer" slot handler.
        return CuriosApi.getCuriosInventory(player)
                .flatMap(h -> {
                    // An empty curio map means the handlers are not built yet; reset creates them
                    // so the slot can be found.
                    if (h.getCurios().isEmpty()) h.reset(); // create the handlers on demand
                    return h.getStacksHandler("chronometer");
                })
                .map(slots -> {
                    // Slot 0 is overwritten; whatever was there is replaced, not returned.
                    slots.getStacks().setStackInSlot(0, stack);
                    return true;
                })
                .orElse(false);
    }

    /** Diagnostic: the slot names the curio inventory exposes vs the slots defined for players. */
    public static String describe(Player player) {
        // Compares what the inventory holds with what is defined for players, to show a slot that
        // is defined but missing.
        return CuriosApi.getCuriosInventory(player)
                .map(h -> "slots " + h.getCurios().keySet()
                        + ", for players " + CuriosApi.getPlayerSlots(player).keySet())
                .orElse("no inventory");
    }
}
