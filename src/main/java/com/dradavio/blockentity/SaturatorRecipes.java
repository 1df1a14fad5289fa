package com.dradavio.blockentity;

import com.dradavio.integration.ars.ArsImbuement;
import com.dradavio.recipe.SaturatorRecipe;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Resolves saturator inputs to their result/source/work through a single
 * dispatch.
 * <p>
 * The lookup chain is: first the mod's own {@link SaturatorRecipe}, then any
 * {@link ArsImbuement} entry.
 */
final class SaturatorRecipes {

    /** a resolved input -> output mapping with its processing costs */
    record Info(ItemStack output, int source, int work) {}

    private SaturatorRecipes() {}

    @Nullable
    static Info resolve(@Nullable Level level, ItemStack input) {
        if (input.isEmpty()) return null;

        // The mod's own recipe is looked up first, so an input that also has an imbuement entry
        // always uses the mod's values.
        SaturatorRecipe own = SaturatorRecipe.find(level, input);
        if (own != null) {
            // Work is the recipe's ticks times ten, clamped to at least 1; for example, 20 ticks
            // gives 200 work and 0 ticks gives 1.
            return new Info(own.result(), own.source(), Math.max(1, own.ticks() * 10));
        }

        ArsImbuement.Entry gem = ArsImbuement.find(level, input);
        if (gem != null) {
            return new Info(gem.output(), gem.source(), Math.max(1, gem.ticks() * 10));
        }

        return null;
    }

    static boolean isInput(@Nullable Level level, ItemStack stack) {
        return resolve(level, stack) != null;
    }

    static ItemStack outputFor(@Nullable Level level, ItemStack input) {
        Info info = resolve(level, input);
        // The output is copied so callers can change the returned stack without altering the
        // recipe's result.
        return info == null ? ItemStack.EMPTY : info.output().copy();
    }

    /** source this input requires; non-inputs report 1000 */
    static int requiredSource(@Nullable Level level, ItemStack input) {
        Info info = resolve(level, input);
        // Non-inputs get a placeholder cost of 1000; callers should check isInput before trusting
        // this value.
        return info != null ? info.source() : 1000;
    }

    /** work needed to process an input; non-inputs report 1000 */
    static int ritualWork(@Nullable Level level, ItemStack input) {
        Info info = resolve(level, input);
        return info != null ? info.work() : 1000;
    }

    /* --- manual conversions --- */

    static ItemStack manualOutputFor(@Nullable Level level, ItemStack input) {
        // Hand conversion reads only the mod's own recipe and ignores imbuement entries.
        SaturatorRecipe recipe = SaturatorRecipe.find(level, input);
        // An empty handResult makes isManualInput false, even when the item is a valid machine
        // input.
        return recipe == null ? ItemStack.EMPTY : recipe.handResult().copy();
    }

    static boolean isManualInput(@Nullable Level level, ItemStack stack) {
        return !manualOutputFor(level, stack).isEmpty();
    }
}
