// Stand-in for net.minecraft.world.inventory.ResultSlot (the crafting output slot: taking it uses up the grid): only what the mod calls.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;

public class ResultSlot extends Slot {
    private final CraftingContainer craftSlots;

    public ResultSlot(Player player, CraftingContainer craftSlots, Container container, int slot, int x, int y) {
        super(container, slot, x, y);
        this.craftSlots = craftSlots;
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return false;
    }

    /** Uses up one of each filled grid cell and puts back the recipe's remainders (e.g. empty buckets). */
    @Override
    public void onTake(Player player, ItemStack stack) {
        // Unlike the game's ResultSlot, this stub never runs checkTakeAchievements before using up
        // the grid, so the taken stack's onCraftedBy hook and the used recipe's unlock are skipped
        // when a result is taken here.
        CraftingInput.Positioned positioned = craftSlots.asPositionedCraftInput();
        CraftingInput input = positioned.input();
        NonNullList<ItemStack> remaining = container instanceof ResultContainer result
                && result.getRecipeUsed() != null && result.getRecipeUsed().value() instanceof CraftingRecipe recipe
                ? recipe.getRemainingItems(input) : NonNullList.withSize(input.size(), ItemStack.EMPTY);
        for (int y = 0; y < input.height(); y++) {
            for (int x = 0; x < input.width(); x++) {
                int slot = x + positioned.left() + (y + positioned.top()) * craftSlots.getWidth();
                ItemStack item = craftSlots.getItem(slot);
                ItemStack rest = remaining.get(x + y * input.width());
                if (!item.isEmpty()) {
                    craftSlots.removeItem(slot, 1);
                    item = craftSlots.getItem(slot);
                }
                if (rest.isEmpty()) continue;
                if (item.isEmpty()) {
                    craftSlots.setItem(slot, rest);
                } else if (ItemStack.isSameItemSameComponents(item, rest)) {
                    rest.grow(item.getCount());
                    craftSlots.setItem(slot, rest);
                } else if (!player.getInventory().add(rest)) {
                    player.drop(rest, false);
                }
            }
        }
    }
}
