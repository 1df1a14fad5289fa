// Stand-in for net.minecraft.world.item.crafting.ShapelessRecipe (a crafting recipe of ingredients in any cells): only what the mod calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.level.Level;

public class ShapelessRecipe implements CraftingRecipe {
    /** {"ingredients": [...], "result": stack, "group": ""}. */
    public static final MapCodec<ShapelessRecipe> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("group", "").forGetter(ShapelessRecipe::group),
            ItemStackTemplate.CODEC.fieldOf("result").forGetter(ShapelessRecipe::result),
            Ingredient.CODEC.listOf().fieldOf("ingredients").forGetter(r -> r.ingredients)
    ).apply(i, ShapelessRecipe::new));

    public static final StreamCodec<RegistryFriendlyByteBuf, ShapelessRecipe> STREAM_CODEC = StreamCodec.of(
            (buf, r) -> {
                ByteBufCodecs.STRING_UTF8.encode(buf, r.group);
                ItemStackTemplate.STREAM_CODEC.encode(buf, r.result);
                ByteBufCodecs.VAR_INT.encode(buf, r.ingredients.size());
                for (Ingredient ing : r.ingredients) Ingredient.CONTENTS_STREAM_CODEC.encode(buf, ing);
            },
            buf -> {
                String group = ByteBufCodecs.STRING_UTF8.decode(buf);
                ItemStackTemplate result = ItemStackTemplate.STREAM_CODEC.decode(buf);
                int n = ByteBufCodecs.VAR_INT.decode(buf);
                List<Ingredient> ings = new ArrayList<>(n);
                for (int k = 0; k < n; k++) ings.add(Ingredient.CONTENTS_STREAM_CODEC.decode(buf));
                return new ShapelessRecipe(group, result, ings);
            });

    private final String group;
    private final ItemStackTemplate result;
    private final List<Ingredient> ingredients;

    /**
     * The JSON codec builds through here with any number of ingredients, including none or more
     * than nine; the game's codec requires one to nine.
     */
    public ShapelessRecipe(String group, ItemStackTemplate result, List<Ingredient> ingredients) {
        this.group = group;
        this.result = result;
        this.ingredients = List.copyOf(ingredients);
    }

    public ItemStackTemplate result() {
        return result;
    }

    @Override
    public String group() {
        return group;
    }

    /** Each filled cell takes a different ingredient and every ingredient is used. */
    @Override
    public boolean matches(CraftingInput input, Level level) {
        if (input.ingredientCount() != ingredients.size()) return false;
        List<ItemStack> stacks = new ArrayList<>();
        for (ItemStack s : input.items()) if (!s.isEmpty()) stacks.add(s);
        return assign(0, stacks, new boolean[ingredients.size()]);
    }

    private boolean assign(int i, List<ItemStack> stacks, boolean[] used) {
        if (i == stacks.size()) return true;
        for (int k = 0; k < ingredients.size(); k++) {
            if (used[k] || !ingredients.get(k).test(stacks.get(i))) continue;
            used[k] = true;
            if (assign(i + 1, stacks, used)) return true;
            used[k] = false;
        }
        return false;
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        return result.create();
    }

    @Override
    public RecipeSerializer<ShapelessRecipe> getSerializer() {
        return RecipeSerializer.SHAPELESS_RECIPE;
    }

    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.create(ingredients);
    }

    @Override
    public List<RecipeDisplay> display() {
        // Only the result is shown here; the game's shapeless recipe display also lists a slot
        // display for each ingredient.
        return List.of(new RecipeDisplay(SlotDisplay.of(result)));
    }
}
