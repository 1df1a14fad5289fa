package com.dradavio.system;

import com.dradavio.init.ModRecipes;

import java.util.Collection;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Side-safe access to the game's live recipe map. On the server the level owns
 * the authoritative {@link RecipeMap} (datapack recipes included); on the
 * client a map synced from the server fills in.
 */
@EventBusSubscriber(modid = "golem_logix")
public final class Recipes {

    private static final Identifier ARS_IMBUEMENT =
            Identifier.fromNamespaceAndPath("ars_nouveau", "imbuement");

    /** The map synced from the server, for client levels (which hold none). */
    private static volatile RecipeMap client = RecipeMap.EMPTY;

    private Recipes() {}

    public static void setClient(RecipeMap map) {
        client = map;
    }

    /**
     * The live map: the server's own for a {@link ServerLevel} (datapack
     * recipes included), the synced copy otherwise.
     */
    public static RecipeMap map(@Nullable Level level) {
        // A null level and client levels both get the synced map, which stays EMPTY until
        // setClient has been called.
        return level instanceof ServerLevel server ? server.recipeAccess().recipeMap() : client;
    }

    /**
     * The first recipe of a type matching the input: the server's own lookup
     * on a {@link ServerLevel}, the synced copy otherwise. Empty without a
     * level, or for an empty input on the client.
     */
    public static <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> find(
            @Nullable Level level, RecipeType<T> type, I input) {
        if (level == null) return Optional.empty();
        if (level instanceof ServerLevel server)
            return server.recipeAccess().getRecipeFor(type, input, level);
        if (input.isEmpty()) return Optional.empty();
        // Only candidates the server actually synced can be found here, so types left out of
        // onDatapackSync are never found on the client.
        return client.getRecipesFor(type, input, level).findFirst();
    }

    /** All recipes of a type, from the map chosen by {@link #map}. */
    public static <I extends RecipeInput, T extends Recipe<I>> Collection<RecipeHolder<T>> byType(
            @Nullable Level level, RecipeType<T> type) {
        return map(level).byType(type);
    }

    /** A recipe by id. */
    public static Optional<RecipeHolder<?>> byId(@Nullable Level level, Identifier id) {
        // A missing id gives an empty Optional rather than null.
        return Optional.ofNullable(map(level).byKey(key(id)));
    }

    public static ResourceKey<Recipe<?>> key(Identifier id) {
        return ResourceKey.create(Registries.RECIPE, id);
    }

    @SubscribeEvent
    public static void onDatapackSync(OnDatapackSyncEvent event) {
        // This sets which recipe types reach clients; a client-side find for any other type sees
        // nothing.
        event.sendRecipes(
                RecipeType.CRAFTING,
                ModRecipes.SATURATOR_TYPE.get(),
                ModRecipes.ANVIL_CRUSHING_TYPE.get());
        // Ars Nouveau's imbuement recipes are synced too when that type is registered.
        BuiltInRegistries.RECIPE_TYPE
                .getOptional(ARS_IMBUEMENT)
                .ifPresent(event::sendRecipes);
    }
}
