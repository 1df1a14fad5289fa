/*
 * Upgrades a portable chronometer through a shapeless crafting recipe with no JSON data, so one
 * shared INSTANCE is served by unit codecs. parse scans the grid once and returns either the
 * chronometer with its target tier or null. matches and assemble each call parse again, so both
 * always agree on the same grid.
 */
package com.dradavio.recipe;

import com.dradavio.init.ModDataComponents;
import com.dradavio.init.ModItems;
import com.dradavio.init.ModRecipes;
import com.dradavio.items.PortableChronometerItem;
import com.mojang.serialization.MapCodec;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/** Upgrades a portable chronometer: tier 0 -> 1 (Ender Eye + Flattened Copper Matrix) and tier 1 -> 2 (Interdimensional Occult Matrix). */
public class ChronometerUpgradeRecipe extends CustomRecipe {
    public static final ChronometerUpgradeRecipe INSTANCE = new ChronometerUpgradeRecipe();
    public static final RecipeSerializer<ChronometerUpgradeRecipe> SERIALIZER = new RecipeSerializer<>(
            MapCodec.unit(INSTANCE), StreamCodec.unit(INSTANCE));

    /**
     * Holds the chronometer stack found in the grid (not a copy) and the tier it should become.
     */
    private record Parsed(ItemStack chronometer, int targetTier) {}

    /** The upgrade the grid describes, or null. */
    private static Parsed parse(CraftingInput input) {
        ItemStack chronometer = ItemStack.EMPTY;
        boolean eye = false;
        boolean matrix = false;
        boolean occult = false;
        // Each material may appear at most once. A second eye, copper matrix or occult matrix
        // falls through to the final else and rejects the grid, as does any unrelated item.
        for (int i = 0; i < input.size(); i++) {
            ItemStack s = input.getItem(i);
            if (s.isEmpty()) continue;
            if (s.getItem() instanceof PortableChronometerItem) {
                // Two chronometers in one grid are rejected outright.
                if (!chronometer.isEmpty()) return null;
                chronometer = s;
            } else if (s.is(Items.ENDER_EYE) && !eye) {
                eye = true;
            } else if (s.is(ModItems.FLATTENED_COPPER_MATRIX.get()) && !matrix) {
                matrix = true;
            } else if (s.is(ModItems.INTERDIMENSIONAL_OCCULT_MATRIX.get()) && !occult) {
                occult = true;
            } else {
                return null;
            }
        }
        if (chronometer.isEmpty()) return null;
        // The tier is compared by its enum position, so 0 and 1 refer to the first two constants
        // returned by getTier.
        int tier = PortableChronometerItem.getTier(chronometer).ordinal();
        // A tier-0 chronometer with an eye and a copper matrix becomes tier 1. Adding the occult
        // matrix to that grid, or using a tier-1 chronometer, matches nothing.
        if (eye && matrix && !occult && tier == 0) return new Parsed(chronometer, 1);
        if (occult && !eye && !matrix && tier == 1) return new Parsed(chronometer, 2);
        return null;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        return parse(input) != null;
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        Parsed p = parse(input);
        if (p == null) return ItemStack.EMPTY;
        // The copy keeps every component of the input chronometer, and only WIRELESS_TIER is
        // overwritten. Taking a count of 1 ignores the input stack size.
        ItemStack result = p.chronometer.copyWithCount(1);
        result.set(ModDataComponents.WIRELESS_TIER.get(), p.targetTier);
        return result;
    }

    @Override
    public RecipeSerializer<ChronometerUpgradeRecipe> getSerializer() {
        return ModRecipes.CHRONOMETER_UPGRADE.get();
    }
}
