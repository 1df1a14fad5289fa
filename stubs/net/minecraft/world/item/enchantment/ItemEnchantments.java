// Stand-in for net.minecraft.world.item.enchantment.ItemEnchantments (enchantment -> level, the enchantments component): only what the mod calls.
package net.minecraft.world.item.enchantment;

import com.mojang.serialization.Codec;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.core.registries.BuiltInRegistries;

public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());

    /** {"minecraft:unbreaking": 3, ...} */
    public static final Codec<ItemEnchantments> CODEC = Codec.unboundedMap(Identifier.CODEC, Codec.INT).xmap(m -> {
        Map<Holder<Enchantment>, Integer> out = new LinkedHashMap<>();
        // Levels are read with plain Codec.INT and no range check, and an unknown id throws from
        // holder here, where Minecraft's codec reports a decode error instead.
        m.forEach((id, level) -> out.put(holder(id), level));
        return new ItemEnchantments(out);
    }, e -> {
        Map<Identifier, Integer> out = new LinkedHashMap<>();
        e.levels.forEach((h, level) -> out.put(h.unwrapKey().orElseThrow().identifier(), level));
        return out;
    });

    /**
     * Each enchantment is written as its identifier string, where Minecraft writes a registry id,
     * so these bytes differ from the game's.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemEnchantments> STREAM_CODEC = StreamCodec.of((buf, e) -> {
        ByteBufCodecs.VAR_INT.encode(buf, e.levels.size());
        e.levels.forEach((h, level) -> {
            ByteBufCodecs.STRING_UTF8.encode(buf, h.unwrapKey().orElseThrow().identifier().toString());
            ByteBufCodecs.VAR_INT.encode(buf, level);
        });
    }, buf -> {
        int n = ByteBufCodecs.VAR_INT.decode(buf);
        Map<Holder<Enchantment>, Integer> out = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) out.put(holder(Identifier.parse(ByteBufCodecs.STRING_UTF8.decode(buf))), ByteBufCodecs.VAR_INT.decode(buf));
        return new ItemEnchantments(out);
    });

    private final Map<Holder<Enchantment>, Integer> levels;

    private ItemEnchantments(Map<Holder<Enchantment>, Integer> levels) {
        this.levels = levels;
    }

    @SuppressWarnings("unchecked")
    private static Holder<Enchantment> holder(Identifier id) {
        // Ids are looked up in the global built-in registry, where Minecraft resolves enchantments
        // through the registries handed to the codec.
        var registry = (net.minecraft.core.Registry<Enchantment>) BuiltInRegistries.REGISTRY.getValue(Registries.ENCHANTMENT.identifier());
        return registry.getOrThrow(ResourceKey.create(Registries.ENCHANTMENT, id));
    }

    public Set<Holder<Enchantment>> keySet() {
        return Collections.unmodifiableSet(levels.keySet());
    }

    public int getLevel(Holder<Enchantment> enchantment) {
        return levels.getOrDefault(enchantment, 0);
    }

    public int size() {
        return levels.size();
    }

    public boolean isEmpty() {
        return levels.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemEnchantments e && e.levels.equals(levels);
    }

    @Override
    public int hashCode() {
        return levels.hashCode();
    }

    @Override
    public String toString() {
        return "ItemEnchantments{" + levels + "}";
    }

    public static class Mutable {
        private final Map<Holder<Enchantment>, Integer> levels;

        public Mutable(ItemEnchantments from) {
            this.levels = new LinkedHashMap<>(from.levels);
        }

        public int getLevel(Holder<Enchantment> enchantment) {
            return levels.getOrDefault(enchantment, 0);
        }

        /** A level of 0 or less removes it; levels are capped at 255. */
        public void set(Holder<Enchantment> enchantment, int level) {
            if (level <= 0) levels.remove(enchantment);
            else levels.put(enchantment, Math.min(level, 255));
        }

        public Set<Holder<Enchantment>> keySet() {
            return levels.keySet();
        }

        public ItemEnchantments toImmutable() {
            return levels.isEmpty() ? EMPTY : new ItemEnchantments(new LinkedHashMap<>(levels));
        }
    }
}
