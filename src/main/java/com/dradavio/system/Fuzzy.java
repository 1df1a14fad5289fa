package com.dradavio.system;

import com.dradavio.init.ModDataComponents;
import com.dradavio.items.FluidGhostItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Fuzzy target matching via ghost stacks.
 *
 * <p>The feature is plain data on the ghost: absence of {@link ModDataComponents#FUZZY_TAG}
 * means matching by item, and the tag picks any item in the item tag.</p>
 */
public final class Fuzzy {
    /** Empty output spec = exact matching. */
    public static final String EXACT = "";
    /** Output spec matching the item regardless of its components. */
    public static final String ANY_COMPONENTS = "~";
    /** Output spec deferring to the recipe slot's ingredient. */
    public static final String RECIPE = "@";

    private Fuzzy() {
    }

    /** The tag the ghost matches by, or null for none. */
    @Nullable
    public static TagKey<Item> tag(ItemStack ghost) {
        return ghost.get(ModDataComponents.FUZZY_TAG.get());
    }

    /** The ghost without its fuzzy tag and keep-amount components. */
    public static ItemStack plain(ItemStack ghost) {
        // Returns the same instance when there is nothing to strip, so callers must not mutate the
        // result.
        if (!ghost.has(ModDataComponents.FUZZY_TAG.get()) && !ghost.has(ModDataComponents.KEEP_AMOUNT.get())) {
            return ghost;
        }
        ItemStack copy = ghost.copy();
        copy.remove(ModDataComponents.FUZZY_TAG.get());
        copy.remove(ModDataComponents.KEEP_AMOUNT.get());
        return copy;
    }

    /** The ghost with its fuzzy tag replaced (or removed, for null). */
    public static ItemStack withTag(ItemStack ghost, @Nullable TagKey<Item> tag) {
        ItemStack copy = ghost.copy();
        if (tag == null) {
            copy.remove(ModDataComponents.FUZZY_TAG.get());
        } else {
            copy.set(ModDataComponents.FUZZY_TAG.get(), tag);
        }
        return copy;
    }

    /** Whether a real stack matches the ghost, honoring the fuzzy tag (and exact components when not fuzzy). */
    public static boolean matches(ItemStack ghost, ItemStack stack, boolean fuzzy) {
        if (ghost.isEmpty() || stack.isEmpty()) return false;
        // Fluid ghosts always match by exact components.
        if (!fuzzy || FluidGhostItem.is(ghost) || FluidGhostItem.is(stack)) {
            return ItemStack.isSameItemSameComponents(plain(ghost), stack);
        }
        TagKey<Item> t = tag(ghost);
        // A fuzzy ghost without a tag matches any stack of the same item, whatever its components.
        return t != null ? stack.is(t) : stack.is(ghost.getItem());
    }

    /** The tags an item belongs to, deterministically ordered: convention (c:) first, then vanilla. */
    public static List<TagKey<Item>> tagsOf(ItemStack ghost) {
        if (ghost.isEmpty() || FluidGhostItem.is(ghost)) return List.of();
        // Sorted by namespace rank, then full id, so the order cycle() steps through stays stable
        // however the registry orders the tags.
        return ghost.getItem().builtInRegistryHolder().tags()
                .sorted(Comparator.<TagKey<Item>>comparingInt(t -> t.location().getNamespace().equals("c") ? 0
                        : t.location().getNamespace().equals("minecraft") ? 1 : 2)
                        .thenComparing(t -> t.location().toString()))
                .toList();
    }

    /** The next tag in the cycle, or none after the last; items without tags get none. */
    public static ItemStack cycle(ItemStack ghost) {
        List<TagKey<Item>> tags = tagsOf(ghost);
        if (tags.isEmpty()) return withTag(ghost, null);
        TagKey<Item> cur = tag(ghost);
        // indexOf returns -1 for a tag the item no longer has, so the cycle restarts at the first
        // tag.
        int i = cur == null ? -1 : tags.indexOf(cur);
        // After the last tag the ghost returns to tagless mode, so repeated cycling alternates
        // through every tag and then none.
        return withTag(ghost, i + 1 < tags.size() ? tags.get(i + 1) : null);
    }

    /** How many items a tag currently covers. */
    public static int tagSize(TagKey<Item> tag) {
        return BuiltInRegistries.ITEM.get(tag).map(HolderSet.ListBacked::size).orElse(0);
    }

    /**
     * Keys that can satisfy the ghost: the exact key (if present) plus, when fuzzy, every other
     * non-fluid key that matches the ghost.
     */
    public static List<ItemKey> candidates(ItemStack ghost, Collection<ItemKey> keys, boolean fuzzy) {
        ItemKey exact = ItemKey.of(plain(ghost));
        List<ItemKey> out = new ArrayList<>();
        // The exact key is always listed first when present, ahead of fuzzy matches in iteration
        // order of keys.
        if (keys.contains(exact)) out.add(exact);
        if (fuzzy) {
            for (ItemKey k : keys) {
                if (!k.equals(exact) && !Ingredients.isFluid(k) && matches(ghost, k.stack(), true)) {
                    out.add(k);
                }
            }
        }
        return out;
    }

    /** Tooltip line describing the fuzzy mode. */
    public static Component describe(ItemStack ghost) {
        TagKey<Item> t = tag(ghost);
        Component what = t == null
                ? Component.translatable("tooltip.golem_logix.fuzzy.any_components")
                : Component.translatable("tooltip.golem_logix.fuzzy.tag",
                        "#" + t.location(), tagSize(t));
        return Component.translatable("tooltip.golem_logix.fuzzy", what).withStyle(ChatFormatting.AQUA);
    }

    // ---------------------------------------------------------------- output specs

    /** The output spec for a ghost: "" exact, "~" any components, or "#namespace:tag". */
    public static String specOf(ItemStack ghost) {
        if (ghost.isEmpty() || FluidGhostItem.is(ghost)) return EXACT;
        TagKey<Item> t = tag(ghost);
        return t == null ? ANY_COMPONENTS : "#" + t.location();
    }

    /** An item tag from an "#namespace:tag" spec, or null for any other spec form. */
    @Nullable
    public static TagKey<Item> tagOfSpec(String spec) {
        if (!spec.startsWith("#")) return null;
        Identifier id = Identifier.tryParse(spec.substring(1));
        return id == null ? null : TagKey.create(Registries.ITEM, id);
    }

    /**
     * Compiles an output spec into a predicate: null for "" and fluid ghosts; "@" defers to the
     * recipe slot's ingredient; "#tag" accepts anything carrying the tag; any other spec accepts
     * any stack of the encoded item.
     */
    @Nullable
    public static Predicate<ItemStack> matcher(String spec, ItemStack encoded, @Nullable Ingredient recipeChoice) {
        if (spec.isEmpty() || encoded.isEmpty() || FluidGhostItem.is(encoded)) return null;
        // "@" with no usable ingredient yields null, the same as exact matching.
        if (spec.equals(RECIPE)) return recipeChoice == null || recipeChoice.isEmpty() ? null : recipeChoice;
        TagKey<Item> t = tagOfSpec(spec);
        Item item = encoded.getItem();
        // Any spec other than "", "@" or a parsable "#tag" falls back to matching the encoded
        // item; a "#" spec that fails to parse does too.
        return t != null ? s -> s.is(t) : s -> s.is(item);
    }

    // ---------------------------------------------------------------- the @ placeholder

    /**
     * The recipe's own ingredient for each slot of a crafting grid (empty where none applies or the
     * recipe isn't found). Results are cached per distinct item layout, per recipe map.
     */
    private static final Map<RecipeMap, Map<List<Object>, List<Optional<Ingredient>>>> SUBSTITUTES
            = Collections.synchronizedMap(new WeakHashMap<>());

    public static List<Optional<Ingredient>> craftingSubstitutes(Level level, List<ItemStack> grid) {
        final int SIZE = 3;
        Map<List<Object>, List<Optional<Ingredient>>> cache = SUBSTITUTES.computeIfAbsent(
                Recipes.map(level), m -> Collections.synchronizedMap(new HashMap<>()));
        List<ItemStack> nine = new ArrayList<>();
        List<Object> key = new ArrayList<>();
        for (int i = 0; i < SIZE * SIZE; i++) {
            // Grids shorter than nine are padded with empty cells; extra entries beyond nine are
            // ignored.
            ItemStack s = i < grid.size() ? grid.get(i) : ItemStack.EMPTY;
            nine.add(s.isEmpty() ? ItemStack.EMPTY : s.copyWithCount(1));
            // The cache key holds item identity per cell with "-" for empty, so counts don't split
            // the cache.
            key.add(s.isEmpty() ? "-" : ItemKey.of(s));
        }
        List<Optional<Ingredient>> cached = cache.get(key);
        if (cached != null) return cached;
        List<Optional<Ingredient>> out = new ArrayList<>(Collections.nCopies(SIZE * SIZE, Optional.empty()));
        CraftingInput.Positioned pos = CraftingInput.ofPositioned(SIZE, SIZE, nine);
        CraftingInput in = pos.input();
        Optional<RecipeHolder<CraftingRecipe>> found = Recipes.find(level, RecipeType.CRAFTING, in);
        if (found.isPresent()) {
            CraftingRecipe recipe = found.get().value();
            // Only a shaped recipe whose size equals the trimmed input is mapped cell by cell;
            // other sizes leave every slot empty.
            if (recipe instanceof ShapedRecipe shaped && in.width() == shaped.getWidth()
                    && in.height() == shaped.getHeight()) {
                List<Optional<Ingredient>> ings = shaped.getIngredients();
                int w = shaped.getWidth();
                int h = shaped.getHeight();
                // An unmirrored fit takes priority, so symmetric patterns use the unmirrored
                // layout.
                boolean mirrored = !fits(ings, w, h, in, false); // exact first, mirror second
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        // Pattern coordinates are offset by the trimmed input's top-left corner
                        // back into 3x3 grid indices; e.g. top 1, left 1, x 0, y 1 gives cell 7.
                        int cell = (pos.top() + y) * SIZE + pos.left() + x;
                        Optional<Ingredient> ing = ings.get((mirrored ? w - 1 - x : x) + y * w);
                        if (!nine.get(cell).isEmpty() && ing.isPresent()) out.set(cell, ing);
                    }
                }
            } else if (recipe instanceof ShapelessRecipe) {
                // Assign each filled cell a distinct ingredient by backtracking.
                List<Ingredient> pool = recipe.placementInfo().ingredients();
                List<Integer> filled = new ArrayList<>(SIZE * SIZE);
                for (int cell = 0; cell < SIZE * SIZE; cell++) if (!nine.get(cell).isEmpty()) filled.add(cell);
                int[] match = new int[filled.size()];
                // Each filled cell must get its own ingredient; unequal counts or no full
                // assignment leave all slots empty.
                if (filled.size() == pool.size()
                        && matchShapeless(0, filled, nine, pool, new boolean[pool.size()], match)) {
                    for (int idx = 0; idx < filled.size(); idx++) {
                        out.set(filled.get(idx), Optional.of(pool.get(match[idx])));
                    }
                }
            }
        }
        List<Optional<Ingredient>> result = List.copyOf(out);
        // Clearing the whole cache at 4096 entries bounds memory without tracking recency.
        if (cache.size() >= 4096) cache.clear();
        cache.put(key, result);
        return result;
    }

    private static boolean matchShapeless(int i, List<Integer> filled, List<ItemStack> nine,
                                          List<Ingredient> pool, boolean[] used, int[] match) {
        if (i == filled.size()) return true;
        ItemStack stack = nine.get(filled.get(i));
        for (int k = 0; k < pool.size(); k++) {
            // Backtracking undoes a choice when later cells can't be matched, so an ingredient
            // that accepts several items isn't taken early from a cell that needs it.
            if (used[k] || !pool.get(k).test(stack)) continue;
            used[k] = true;
            match[i] = k;
            if (matchShapeless(i + 1, filled, nine, pool, used, match)) return true;
            used[k] = false;
        }
        return false;
    }

    private static boolean fits(List<Optional<Ingredient>> ings, int w, int h, CraftingInput in, boolean mirrored) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Coordinates are relative to the trimmed input, matching the pattern's own width
                // and height.
                if (!Ingredient.testOptionalIngredient(ings.get((mirrored ? w - 1 - x : x) + y * w), in.getItem(x, y))) {
                    return false;
                }
            }
        }
        return true;
    }

}
