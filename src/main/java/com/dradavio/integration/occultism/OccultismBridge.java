/*
 * Wraps Occultism's storage-proxy and spirit-fire recipe APIs and hands back vanilla types such as
 * GlobalPos, ItemStack and SpiritFireEntry records. The storage methods read the block entity at a
 * loaded position. One tells whether it is a proxy, the other follows its link to a controller.
 * The recipe methods query the spirit-fire recipe type, either for one input stack or for the
 * whole list. OccultismCompat calls into it after checking that Occultism is loaded. Null level,
 * position or stack input gives null, false, EMPTY or an empty list.
 */
package com.dradavio.integration.occultism;

import com.klikli_dev.occultism.api.common.blockentity.IStorageController;
import com.klikli_dev.occultism.api.common.blockentity.IStorageControllerProxy;
import com.klikli_dev.occultism.api.common.data.GlobalBlockPos;
import com.klikli_dev.occultism.crafting.recipe.OccultismRecipeManager;
import com.klikli_dev.occultism.crafting.recipe.SpiritFireRecipe;
import com.klikli_dev.occultism.registry.OccultismRecipes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

final class OccultismBridge {

    private OccultismBridge() {}

    /**
     * Returns the controller position a proxy is linked to. Example: a proxy at (10,64,10) in the
     * overworld, linked to (12,64,10) in the overworld, yields that GlobalPos. The result is null
     * if the block is not a loaded proxy, has no link, or has a link with a missing part.
     */
    @Nullable
    static GlobalPos canonicalStorageTarget(final Level level, final BlockPos pos) {
        // Checking isLoaded first keeps the block-entity lookup to chunks that are already
        // present.
        if (level == null || pos == null || !level.isLoaded(pos)) return null;
        final BlockEntity be = level.getBlockEntity(pos);
        if (!(be instanceof IStorageControllerProxy proxy)) return null;

        final GlobalBlockPos link = proxy.getLinkedStorageControllerPosition();
        if (link == null) {
            return null;
        }

        final ResourceKey<Level> dim = link.getDimensionKey();
        final BlockPos targetPos = link.getPos();
        if (dim == null || targetPos == null) {
            return null;
        }

        // No-op retarget: link already points at this block.
        if (dim.equals(level.dimension()) && targetPos.equals(pos)) {
            return null;
        }
        // immutable() detaches the result from any mutable BlockPos held inside the link.
        return GlobalPos.of(dim, targetPos.immutable());
    }

    /**
     * True only for blocks that forward to a controller without being one. A block entity
     * implementing both interfaces counts as a controller.
     */
    static boolean isStorageProxy(final Level level, final BlockPos pos) {
        if (level == null || pos == null || !level.isLoaded(pos)) return false;
        final BlockEntity be = level.getBlockEntity(pos);
        return be instanceof IStorageControllerProxy && !(be instanceof IStorageController);
    }

    /**
     * Asks the server's recipe access for a spirit-fire recipe matching this one stack and returns
     * its output template, or EMPTY if none matches.
     */
    static ItemStack findSpiritFireResult(final ServerLevel level, final ItemStack stack) {
        if (level == null || stack == null || stack.isEmpty()) return ItemStack.EMPTY;
        return level.recipeAccess()
                .getRecipeFor(OccultismRecipes.SPIRIT_FIRE_TYPE.get(),
                        new SingleRecipeInput(stack), level)
                .map((RecipeHolder<SpiritFireRecipe> holder) -> templateOutput(holder.value()))
                .orElse(ItemStack.EMPTY);
    }

    /**
     * Builds one entry per recipe, using only its first ingredient as the input. Recipes with no
     * ingredients, an empty first ingredient or an empty output are skipped, and the returned list
     * is unmodifiable.
     */
    static List<OccultismCompat.SpiritFireEntry> allSpiritFireRecipes(@Nullable final Level level) {
        if (level == null) return List.of();
        final Collection<RecipeHolder<SpiritFireRecipe>> holders =
                OccultismRecipeManager.get().getRecipesByType(OccultismRecipes.SPIRIT_FIRE_TYPE.get(), level);
        if (holders.isEmpty()) return List.of();
        final List<OccultismCompat.SpiritFireEntry> out = new ArrayList<>(holders.size());
        for (final RecipeHolder<SpiritFireRecipe> holder : holders) {
            final SpiritFireRecipe recipe = holder.value();
            final List<Ingredient> ingredients = recipe.getIngredients();
            if (ingredients.isEmpty()) continue;
            final Ingredient input = ingredients.get(0);
            final ItemStack output = templateOutput(recipe);
            if (input.isEmpty() || output.isEmpty()) continue;
            out.add(new OccultismCompat.SpiritFireEntry(input, output));
        }
        return List.copyOf(out);
    }

    /**
     * Assembles the recipe with a null argument to read its output as a template. Any empty result
     * is normalised to the shared EMPTY constant.
     */
    private static ItemStack templateOutput(final SpiritFireRecipe recipe) {
        final ItemStack out = recipe.assemble(null);
        return out.isEmpty() ? ItemStack.EMPTY : out;
    }
}
