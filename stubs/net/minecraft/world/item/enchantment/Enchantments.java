// Stand-in for net.minecraft.world.item.enchantment.Enchantments (vanilla enchantment keys; loading this class fills the
// enchantment registry): only what the mod calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Enchantments {
    public static final ResourceKey<Enchantment> FORTUNE = register("fortune");
    public static final ResourceKey<Enchantment> LOOTING = register("looting");
    public static final ResourceKey<Enchantment> MENDING = register("mending");
    public static final ResourceKey<Enchantment> SILK_TOUCH = register("silk_touch");
    public static final ResourceKey<Enchantment> UNBREAKING = register("unbreaking");

    private Enchantments() {
    }

    @SuppressWarnings("unchecked")
    private static ResourceKey<Enchantment> register(String name) {
        // Unlike Minecraft, where these keys only name enchantments loaded from data packs,
        // loading this stub also registers an empty Enchantment under each key.
        ResourceKey<Enchantment> key = ResourceKey.create(Registries.ENCHANTMENT, Identifier.withDefaultNamespace(name));
        ((MappedRegistry<Enchantment>) BuiltInRegistries.REGISTRY.getValue(Registries.ENCHANTMENT.identifier()))
                .register(key, new Enchantment());
        return key;
    }
}
