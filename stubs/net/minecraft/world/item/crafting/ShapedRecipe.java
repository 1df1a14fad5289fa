// Stand-in for net.minecraft.world.item.crafting.ShapedRecipe (a crafting recipe with a pattern, mirrorable): only what the mod calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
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

public class ShapedRecipe implements CraftingRecipe {
    private record Json(String group, List<String> pattern, Map<String, Ingredient> key, ItemStackTemplate result) {}

    /** {"pattern": ["ab", " c"], "key": {"a": ingredient, ...}, "result": stack, "group": ""}; ' ' is an empty cell. */
    public static final MapCodec<ShapedRecipe> MAP_CODEC = RecordCodecBuilder.<Json>mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("group", "").forGetter(Json::group),
            Codec.STRING.listOf().fieldOf("pattern").forGetter(Json::pattern),
            Codec.unboundedMap(Codec.STRING, Ingredient.CODEC).fieldOf("key").forGetter(Json::key),
            ItemStackTemplate.CODEC.fieldOf("result").forGetter(Json::result)
    ).apply(i, Json::new)).flatXmap(ShapedRecipe::fromJson, r -> DataResult.success(r.toJson()));

    public static final StreamCodec<RegistryFriendlyByteBuf, ShapedRecipe> STREAM_CODEC = StreamCodec.of(
            (buf, r) -> {
                ByteBufCodecs.STRING_UTF8.encode(buf, r.group);
                ByteBufCodecs.VAR_INT.encode(buf, r.width);
                ByteBufCodecs.VAR_INT.encode(buf, r.height);
                for (Optional<Ingredient> ing : r.ingredients) {
                    ByteBufCodecs.BOOL.encode(buf, ing.isPresent());
                    ing.ifPresent(x -> Ingredient.CONTENTS_STREAM_CODEC.encode(buf, x));
                }
                ItemStackTemplate.STREAM_CODEC.encode(buf, r.result);
            },
            buf -> {
                String group = ByteBufCodecs.STRING_UTF8.decode(buf);
                int w = ByteBufCodecs.VAR_INT.decode(buf);
                int h = ByteBufCodecs.VAR_INT.decode(buf);
                List<Optional<Ingredient>> ings = new ArrayList<>(w * h);
                for (int k = 0; k < w * h; k++)
                    ings.add(ByteBufCodecs.BOOL.decode(buf) ? Optional.of(Ingredient.CONTENTS_STREAM_CODEC.decode(buf)) : Optional.empty());
                return new ShapedRecipe(group, w, h, ings, ItemStackTemplate.STREAM_CODEC.decode(buf));
            });

    private final String group;
    private final int width;
    private final int height;
    private final List<Optional<Ingredient>> ingredients;
    private final ItemStackTemplate result;
    private final int ingredientCount;

    public ShapedRecipe(String group, int width, int height, List<Optional<Ingredient>> ingredients, ItemStackTemplate result) {
        if (ingredients.size() != width * height) throw new IllegalArgumentException("Pattern size mismatch");
        this.group = group;
        this.width = width;
        this.height = height;
        this.ingredients = List.copyOf(ingredients);
        this.result = result;
        this.ingredientCount = (int) ingredients.stream().filter(Optional::isPresent).count();
    }

    /**
     * Rows are kept as written: blank edge rows and columns are not trimmed, there is no
     * three-by-three limit, and key symbols the pattern never uses or that are longer than one
     * character are not rejected. The game shrinks the pattern, caps it at three by three and
     * errors on such keys.
     */
    private static DataResult<ShapedRecipe> fromJson(Json json) {
        List<String> pattern = json.pattern();
        if (pattern.isEmpty()) return DataResult.error(() -> "Empty pattern");
        int w = pattern.getFirst().length();
        List<Optional<Ingredient>> ings = new ArrayList<>();
        for (String row : pattern) {
            if (row.length() != w) return DataResult.error(() -> "Pattern rows differ in width");
            for (char c : row.toCharArray()) {
                if (c == ' ') {
                    ings.add(Optional.empty());
                    continue;
                }
                Ingredient ing = json.key().get(String.valueOf(c));
                if (ing == null) return DataResult.error(() -> "Pattern symbol '" + c + "' has no key");
                ings.add(Optional.of(ing));
            }
        }
        return DataResult.success(new ShapedRecipe(json.group(), w, pattern.size(), ings, json.result()));
    }

    private Json toJson() {
        Map<String, Ingredient> key = new LinkedHashMap<>();
        List<String> pattern = new ArrayList<>();
        for (int y = 0; y < height; y++) {
            StringBuilder row = new StringBuilder();
            for (int x = 0; x < width; x++) {
                Optional<Ingredient> ing = ingredients.get(x + y * width);
                if (ing.isEmpty()) {
                    row.append(' ');
                    continue;
                }
                String sym = null;
                for (Map.Entry<String, Ingredient> e : key.entrySet()) if (e.getValue().equals(ing.get())) sym = e.getKey();
                if (sym == null) key.put(sym = String.valueOf((char) ('A' + key.size())), ing.get());
                row.append(sym);
            }
            pattern.add(row.toString());
        }
        return new Json(group, pattern, key, result);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Row by row, width * height cells; empty for a blank cell. */
    public List<Optional<Ingredient>> getIngredients() {
        return ingredients;
    }

    public ItemStackTemplate result() {
        return result;
    }

    @Override
    public String group() {
        return group;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        if (input.ingredientCount() != ingredientCount || input.width() != width || input.height() != height) return false;
        return fits(input, false) || fits(input, true);
    }

    private boolean fits(CraftingInput input, boolean mirrored) {
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                if (!Ingredient.testOptionalIngredient(ingredients.get((mirrored ? width - 1 - x : x) + y * width), input.getItem(x, y)))
                    return false;
        return true;
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        return result.create();
    }

    @Override
    public RecipeSerializer<ShapedRecipe> getSerializer() {
        return RecipeSerializer.SHAPED_RECIPE;
    }

    @Override
    public PlacementInfo placementInfo() {
        // Blank cells are dropped, so the list holds only the filled cells in row order; the
        // game's shaped recipe keeps each cell's position, with blank cells marked.
        return PlacementInfo.create(ingredients.stream().flatMap(Optional::stream).toList());
    }

    @Override
    public List<RecipeDisplay> display() {
        // Only the result is shown here; the game's shaped recipe display also carries the width,
        // height and a slot display for each cell.
        return List.of(new RecipeDisplay(SlotDisplay.of(result)));
    }
}
