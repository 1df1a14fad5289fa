// Stand-in for net.minecraft.world.inventory.ResultContainer (the one-slot crafting output and the recipe used): only what the mod calls.
package net.minecraft.world.inventory;

import javax.annotation.Nullable;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;

public class ResultContainer implements Container {
    private ItemStack result = ItemStack.EMPTY;
    @Nullable
    private RecipeHolder<?> recipeUsed;

    @Override
    public int getContainerSize() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return result.isEmpty();
    }

    @Override
    public ItemStack getItem(int slot) {
        return result;
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        ItemStack taken = result;
        result = ItemStack.EMPTY;
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return removeItem(slot, 0);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        result = stack;
    }

    @Override
    public void setChanged() {
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public void clearContent() {
        result = ItemStack.EMPTY;
    }

    /** Every recipe counts as known here (no recipe book limits): records it and allows the result. */
    public boolean setRecipeUsed(ServerPlayer player, RecipeHolder<?> recipe) {
        // The player is not read here, so the doLimitedCrafting game rule never refuses a recipe,
        // as it can in the game.
        recipeUsed = recipe;
        return true;
    }

    @Nullable
    public RecipeHolder<?> getRecipeUsed() {
        return recipeUsed;
    }
}
