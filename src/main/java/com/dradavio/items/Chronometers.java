package com.dradavio.items;

import com.dradavio.integration.curios.CuriosCompat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * Finds a carried {@link PortableChronometerItem}, wherever the player holds it - the selected hotbar slot, the
 * offhand, a Curios slot when Curios is installed, or any other non-equipment inventory slot.
 * All Curios access goes through this class via {@link CuriosCompat}.
 */
public final class Chronometers {

    /** {@link Found#slot()} for a Curios slot rather than an inventory index. */
    public static final int CURIO = -1;

    /**
     * slot holds a hotbar or inventory index, Inventory.SLOT_OFFHAND, or CURIO for a worn Curios
     * stack.
     */
    public record Found(ItemStack stack, int slot) {}

    /**
     * Read once when the class loads, so the result stays fixed for the session.
     */
    public static final boolean CURIOS = ModList.get().isLoaded("curios");

    private Chronometers() {}

    /** The active chronometer carried by {@code player}, with where it lives, or null if none. */
    @Nullable
    public static Found find(Player player) {
        Inventory inv = player.getInventory();
        // Preference order is selected slot, offhand, worn curio, then the first match in the
        // inventory. The selected stack is also in the inventory list, so checking it first gives
        // it priority over earlier slots.
        if (is(inv.getSelectedItem())) return new Found(inv.getSelectedItem(), inv.getSelectedSlot());
        if (is(player.getOffhandItem())) return new Found(player.getOffhandItem(), Inventory.SLOT_OFFHAND);
        ItemStack worn = worn(player);
        if (!worn.isEmpty()) return new Found(worn, CURIO);
        for (int i = 0; i < inv.getNonEquipmentItems().size(); i++) {
            if (is(inv.getNonEquipmentItems().get(i))) return new Found(inv.getNonEquipmentItems().get(i), i);
        }
        return null;
    }

    /**
     * Every chronometer the player carries, in one flat list of the {@link ItemStack}s themselves.
     * Stacks are the live references, so callers can edit them in place.
     */
    public static List<ItemStack> carried(Player player) {
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack s : player.getInventory().getNonEquipmentItems()) if (is(s)) out.add(s);
        ItemStack offhand = player.getOffhandItem();
        if (is(offhand)) out.add(offhand);
        ItemStack worn = worn(player);
        if (!worn.isEmpty()) out.add(worn);
        return out;
    }

    /** The chronometer in the Curios worn slot, or {@link ItemStack#EMPTY} (always empty without Curios). */
    public static ItemStack worn(Player player) {
        // CuriosCompat is only called when Curios is loaded.
        return CURIOS ? CuriosCompat.chronometer(player) : ItemStack.EMPTY;
    }

    public static boolean is(ItemStack stack) {
        // An empty stack never matches, since its item is air.
        return stack.getItem() instanceof PortableChronometerItem;
    }
}
