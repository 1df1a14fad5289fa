// Stand-in for net.minecraft.world.item.crafting.Ingredient (a test for items: a list of items or an item tag): only what the mod calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** Either a fixed list of items or an item tag (resolved when tested). */
public final class Ingredient implements Predicate<ItemStack> {
    private static final Codec<Ingredient> SINGLE = Codec.STRING.comapFlatMap(Ingredient::parse, Ingredient::toString);

    /** "minecraft:stick", "#minecraft:planks" or a list of item ids. */
    public static final Codec<Ingredient> CODEC = Codec.either(SINGLE, SINGLE.listOf()).xmap(
            e -> e.map(i -> i, Ingredient::merge),
            i -> i.tag == null && i.items.size() != 1
                    ? Either.right(i.items.stream().map(Ingredient::of).toList()) : Either.left(i));

    /** The accepted items as a list of registry ids. */
    public static final StreamCodec<RegistryFriendlyByteBuf, Ingredient> CONTENTS_STREAM_CODEC = StreamCodec.of(
            (buf, ing) -> {
                // A tag ingredient is written here as its current member items and reads back as a
                // plain item list, no longer a tag; the game's codec sends a tag by its id.
                List<Item> items = ing.items().toList();
                ByteBufCodecs.VAR_INT.encode(buf, items.size());
                for (Item item : items) ByteBufCodecs.registry(Registries.ITEM).encode(buf, item);
            },
            buf -> {
                int n = ByteBufCodecs.VAR_INT.decode(buf);
                List<Item> items = new ArrayList<>(n);
                for (int i = 0; i < n; i++) items.add(ByteBufCodecs.registry(Registries.ITEM).decode(buf));
                return new Ingredient(items, null);
            });

    private final List<Item> items;
    private final TagKey<Item> tag;

    private Ingredient(List<Item> items, TagKey<Item> tag) {
        this.items = List.copyOf(items);
        this.tag = tag;
    }

    public static Ingredient of(ItemLike... items) {
        List<Item> list = new ArrayList<>(items.length);
        for (ItemLike i : items) list.add(i.asItem());
        return new Ingredient(list, null);
    }

    public static Ingredient of(TagKey<Item> tag) {
        return new Ingredient(List.of(), tag);
    }

    private static DataResult<Ingredient> parse(String s) {
        boolean isTag = s.startsWith("#");
        Identifier id = Identifier.tryParse(isTag ? s.substring(1) : s);
        if (id == null) return DataResult.error(() -> "Bad ingredient id: " + s);
        if (isTag) return DataResult.success(of(TagKey.create(Registries.ITEM, id)));
        Optional<Item> item = BuiltInRegistries.ITEM.getOptional(id);
        if (item.isEmpty()) return DataResult.error(() -> "Unknown item: " + s);
        return DataResult.success(new Ingredient(List.of(item.get()), null));
    }

    /** The items of several item lists; a tag ingredient contributes its current members. */
    private static Ingredient merge(List<Ingredient> parts) {
        // A list entry may be a "#tag", which is expanded to its members when read, and an empty
        // list yields an ingredient that matches nothing; the game's codec accepts only item ids
        // inside a list and rejects an empty one.
        List<Item> items = new ArrayList<>();
        for (Ingredient p : parts) p.items().forEach(items::add);
        return new Ingredient(items, null);
    }

    @Override
    public boolean test(ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (tag != null) return stack.is(tag);
        for (Item item : items) if (stack.is(item)) return true;
        return false;
    }

    /** The accepted items (a tag's current members). */
    public Stream<Item> items() {
        if (tag == null) return items.stream();
        Optional<HolderSet.Named<Item>> set = BuiltInRegistries.ITEM.get(tag);
        if (set.isEmpty()) return Stream.empty();
        List<Item> out = new ArrayList<>();
        for (Holder<Item> h : set.get()) out.add(h.value());
        return out.stream();
    }

    public boolean isEmpty() {
        return tag == null && items.isEmpty();
    }

    /** An absent ingredient matches only an empty stack. */
    public static boolean testOptionalIngredient(Optional<Ingredient> ingredient, ItemStack stack) {
        return ingredient.map(i -> i.test(stack)).orElse(stack.isEmpty());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Ingredient i && items.equals(i.items) && Objects.equals(tag, i.tag);
    }

    @Override
    public int hashCode() {
        return items.hashCode() * 31 + Objects.hashCode(tag);
    }

    @Override
    public String toString() {
        if (tag != null) return "#" + tag.location();
        return items.size() == 1 ? String.valueOf(BuiltInRegistries.ITEM.getKey(items.getFirst())) : items.toString();
    }
}
