/*
 * Public facade for Occultism queries. Each call checks ModList first and returns null, false,
 * EMPTY or an empty list when the mod is absent. Otherwise it delegates to OccultismBridge, so
 * callers never name Occultism types.
 */
package com.dradavio.integration.occultism;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

public final class OccultismCompat {

    public static final String MOD_ID = "occultism";

    /**
     * Pairs a recipe's first input ingredient with a template of its output.
     */
    public record SpiritFireEntry(Ingredient input, ItemStack output) {}

    private OccultismCompat() {}

    public static boolean isLoaded() {
        return ModList.get().isLoaded(MOD_ID);
    }

    @Nullable
    public static GlobalPos canonicalStorageTarget(final Level level, final BlockPos pos) {
        return isLoaded() ? OccultismBridge.canonicalStorageTarget(level, pos) : null;
    }

    public static boolean isStorageProxy(final Level level, final BlockPos pos) {
        return isLoaded() && OccultismBridge.isStorageProxy(level, pos);
    }

    public static ItemStack findSpiritFireResult(final ServerLevel level, final ItemStack stack) {
        return isLoaded() ? OccultismBridge.findSpiritFireResult(level, stack) : ItemStack.EMPTY;
    }

    /**
     * A ServerLevel argument would select this more specific overload again. The cast steers the
     * call to the Level overload instead of recursing.
     */
    public static List<SpiritFireEntry> allSpiritFireRecipes(final ServerLevel level) {
        return allSpiritFireRecipes((Level) level);
    }

    public static List<SpiritFireEntry> allSpiritFireRecipes(@Nullable final Level level) {
        return isLoaded() ? OccultismBridge.allSpiritFireRecipes(level) : List.of();
    }
}
