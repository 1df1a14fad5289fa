// Stand-in for net.minecraft.world.item.crafting.RecipeMap (the loaded recipes by type and by id): only what the mod calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Immutable; recipes keep the order they were given in. */
public final class RecipeMap {
    public static final RecipeMap EMPTY = new RecipeMap(Map.of(), Map.of());

    private final Map<RecipeType<?>, List<RecipeHolder<?>>> byType;
    private final Map<ResourceKey<Recipe<?>>, RecipeHolder<?>> byKey;

    private RecipeMap(Map<RecipeType<?>, List<RecipeHolder<?>>> byType, Map<ResourceKey<Recipe<?>>, RecipeHolder<?>> byKey) {
        this.byType = byType;
        this.byKey = byKey;
    }

    /** A map of these recipes; a later recipe with an id already seen replaces the earlier one. */
    public static RecipeMap create(Iterable<RecipeHolder<?>> recipes) {
        Map<ResourceKey<Recipe<?>>, RecipeHolder<?>> byKey = new LinkedHashMap<>();
        for (RecipeHolder<?> h : recipes) byKey.put(h.id(), h);
        Map<RecipeType<?>, List<RecipeHolder<?>>> byType = new LinkedHashMap<>();
        for (RecipeHolder<?> h : byKey.values()) byType.computeIfAbsent(h.value().getType(), t -> new ArrayList<>()).add(h);
        byType.replaceAll((t, l) -> List.copyOf(l));
        return new RecipeMap(Collections.unmodifiableMap(byType), Collections.unmodifiableMap(byKey));
    }

    @SuppressWarnings("unchecked")
    public <T extends Recipe<?>> Collection<RecipeHolder<T>> byType(RecipeType<T> type) {
        return (Collection<RecipeHolder<T>>) (Collection<?>) byType.getOrDefault(type, List.of());
    }

    @Nullable
    public RecipeHolder<?> byKey(ResourceKey<Recipe<?>> key) {
        return byKey.get(key);
    }

    /** The recipes of the type matching the input, in order; none for an empty input. */
    public <I extends RecipeInput, T extends Recipe<I>> Stream<RecipeHolder<T>> getRecipesFor(RecipeType<T> type, I input, Level level) {
        if (input.isEmpty()) return Stream.empty();
        return byType(type).stream().filter(h -> h.value().matches(input, level));
    }

    public Collection<RecipeHolder<?>> values() {
        return byKey.values();
    }
}
