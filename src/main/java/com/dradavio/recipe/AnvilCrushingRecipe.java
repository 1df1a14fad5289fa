/*
 * Describes a data-driven recipe that turns a living mob into an item stack, chosen by entity type
 * and paired with a health window. JSON is read through CODEC, which supplies defaults and range
 * checks, and STREAM_CODEC carries the same fields over the network. find wraps the entity's type
 * in a Golem input and hands it to Recipes.find, whose match test comes down to accepts. The
 * health band is not part of matching and is exposed separately through battered. rollResult adds
 * the optional bonus item on top of the fixed result.
 */
package com.dradavio.recipe;

import com.dradavio.init.ModRecipes;
import com.dradavio.system.Recipes;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryCodecs;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeBookCategories;
import net.minecraft.world.item.crafting.RecipeBookCategory;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Living mob -> one item. Entity + health-band filters. */
public record AnvilCrushingRecipe(
        HolderSet<EntityType<?>> entity,
        List<String> entityIdContains,
        float minHealth,
        float maxHealth,
        ItemStackTemplate resultTemplate,
        Optional<Item> icon,
        float bonusChance) implements Recipe<AnvilCrushingRecipe.Golem> {

    /** Synthetic input — only the golem's type matters. */
    public record Golem(EntityType<?> type) implements RecipeInput {
        /**
         * The index is ignored and no stack is ever supplied, because matching reads only the
         * wrapped type.
         */
        @Override
        public ItemStack getItem(int i) {
            return ItemStack.EMPTY;
        }

        /**
         * Reports zero slots, so nothing that walks the input's items finds anything to inspect.
         */
        @Override
        public int size() {
            return 0;
        }

        /**
         * The default RecipeInput.isEmpty would report true for a zero-size input, so it is
         * overridden to keep the golem from being treated as a blank input.
         */
        @Override
        public boolean isEmpty() {
            return false;
        }
    }

    /**
     * min_health defaults to 0.5 and both health bounds are limited to 0..1024. max_health and
     * result are required, and bonus_chance must lie in 0..1. If min_health exceeds max_health,
     * battered can never return true.
     */
    public static final MapCodec<AnvilCrushingRecipe> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            RegistryCodecs.homogeneousList(Registries.ENTITY_TYPE).fieldOf("entity").forGetter(AnvilCrushingRecipe::entity),
            Codec.STRING.listOf().optionalFieldOf("entity_id_contains", List.of())
                    .forGetter(AnvilCrushingRecipe::entityIdContains),
            Codec.floatRange(0f, 1024f).optionalFieldOf("min_health", 0.5f).forGetter(AnvilCrushingRecipe::minHealth),
            Codec.floatRange(0f, 1024f).fieldOf("max_health").forGetter(AnvilCrushingRecipe::maxHealth),
            ItemStackTemplate.CODEC.fieldOf("result").forGetter(AnvilCrushingRecipe::resultTemplate),
            BuiltInRegistries.ITEM.byNameCodec().optionalFieldOf("icon").forGetter(AnvilCrushingRecipe::icon),
            Codec.floatRange(0f, 1f).optionalFieldOf("bonus_chance", 0f).forGetter(AnvilCrushingRecipe::bonusChance)
    ).apply(i, AnvilCrushingRecipe::new));

    /**
     * Fields are written in the same order as the record constructor, and the decoder rebuilds the
     * record through that constructor. The JSON range limits apply only in CODEC.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AnvilCrushingRecipe> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.holderSet(Registries.ENTITY_TYPE), AnvilCrushingRecipe::entity,
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), AnvilCrushingRecipe::entityIdContains,
            ByteBufCodecs.FLOAT, AnvilCrushingRecipe::minHealth,
            ByteBufCodecs.FLOAT, AnvilCrushingRecipe::maxHealth,
            ItemStackTemplate.STREAM_CODEC, AnvilCrushingRecipe::resultTemplate,
            ByteBufCodecs.optional(ByteBufCodecs.registry(Registries.ITEM)), AnvilCrushingRecipe::icon,
            ByteBufCodecs.FLOAT, AnvilCrushingRecipe::bonusChance,
            AnvilCrushingRecipe::new);

    /** The one result (fresh stack). */
    public ItemStack result() {
        // Each call builds a new stack from the template, so callers may grow or alter it without
        // touching the recipe.
        return resultTemplate.create();
    }

    /** Roll the result: rare bonus adds one more. */
    public ItemStack rollResult(net.minecraft.util.RandomSource random) {
        ItemStack out = result();
        // With bonusChance 0.25, a draw of 0.1 grows the stack by one (1 to 2) and a draw of 0.3
        // leaves it alone. A chance of 0 never draws, because of the short-circuit, and a chance
        // of 1 always adds one because nextFloat stays below 1.
        if (bonusChance > 0f && random.nextFloat() < bonusChance) out.grow(1);
        return out;
    }

    /** Recipe that crushes {@code entity}, or null. */
    public static @Nullable AnvilCrushingRecipe find(Level level, net.minecraft.world.entity.Entity entity) {
        // Only the entity's type goes into the lookup, so the returned recipe still has to be
        // checked against the entity's health through battered.
        return Recipes.find(level, ModRecipes.ANVIL_CRUSHING_TYPE.get(), new Golem(entity.getType()))
                .map(RecipeHolder::value).orElse(null);
    }

    /** True when this recipe crushes {@code type} - exact {@code entity} tag or {@code entity_id_contains} substring. */
    public boolean accepts(EntityType<?> type) {
        // Direct membership in the entity holder set is tested first, which avoids the string work
        // below.
        if (entity.contains(type.builtInRegistryHolder())) return true;
        // Only the path of the registry key is compared and the namespace is ignored. For example,
        // the path "iron_golem" contains the word "golem".
        String path = BuiltInRegistries.ENTITY_TYPE.getKey(type).getPath();
        for (String word : entityIdContains) {
            // Empty words are skipped because every path contains the empty string, which would
            // let the recipe accept any entity.
            if (!word.isEmpty() && path.contains(word)) return true;
        }
        return false;
    }

    /** True when {@code health} is within the recipe's battered band. */
    public boolean battered(float health) {
        // Both bounds are inclusive. With a band of 0.5 to 4, a health of 4.0 passes and 4.1 does
        // not.
        return health >= minHealth && health <= maxHealth;
    }

    /** Every entity this recipe accepts - the tag set plus a scan of the registry for substring matches. */
    public java.util.List<EntityType<?>> entityTypes() {
        // The LinkedHashSet lists holder-set entries first, in their order, and drops duplicates
        // found again by the registry scan.
        java.util.Set<EntityType<?>> out = new java.util.LinkedHashSet<>();
        entity.forEach(h -> out.add(h.value()));
        // The full registry scan runs only when there are substring words, since otherwise the
        // holder set is already the complete answer.
        if (!entityIdContains.isEmpty()) {
            for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
                if (!out.contains(type) && accepts(type)) out.add(type);
            }
        }
        return new java.util.ArrayList<>(out);
    }

    @Override
    public boolean matches(Golem input, Level level) {
        // Level and health play no part in the match.
        return accepts(input.type());
    }

    @Override
    public ItemStack assemble(Golem input) {
        // Always the plain result without the bonus roll; the bonus only comes through rollResult.
        return result();
    }

    @Override
    public boolean isSpecial() {
        // Along with the next three overrides, this keeps the recipe out of recipe-book handling:
        // it is marked special, raises no unlock toast, has no group and cannot be placed.
        return true;
    }

    @Override
    public boolean showNotification() {
        return false;
    }

    @Override
    public String group() {
        return "";
    }

    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.NOT_PLACEABLE;
    }

    @Override
    public RecipeBookCategory recipeBookCategory() {
        return RecipeBookCategories.CRAFTING_MISC;
    }

    @Override
    public RecipeSerializer<AnvilCrushingRecipe> getSerializer() {
        return ModRecipes.ANVIL_CRUSHING.get();
    }

    @Override
    public RecipeType<AnvilCrushingRecipe> getType() {
        return ModRecipes.ANVIL_CRUSHING_TYPE.get();
    }
}
