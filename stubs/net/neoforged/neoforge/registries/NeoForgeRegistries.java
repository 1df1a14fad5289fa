// Stand-in for net.neoforged.neoforge.registries.NeoForgeRegistries (NeoForge's own registries and their keys): only what the mod calls.
// They live in BuiltInRegistries.REGISTRY like every other registry; NeoForge's own condition codecs are registered at class init.
package net.neoforged.neoforge.registries;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.neoforge.common.conditions.ICondition;
import net.neoforged.neoforge.common.conditions.ModLoadedCondition;
import net.neoforged.neoforge.fluids.FluidType;

public final class NeoForgeRegistries {
    public static final Registry<FluidType> FLUID_TYPES = registry(Keys.FLUID_TYPES);
    public static final Registry<MapCodec<? extends ICondition>> CONDITION_SERIALIZERS = registry(Keys.CONDITION_CODECS);

    static {
        Registry.register(CONDITION_SERIALIZERS, Identifier.fromNamespaceAndPath("neoforge", "mod_loaded"), ModLoadedCondition.CODEC);
    }

    private NeoForgeRegistries() {
    }

    /** The registry of that key; one nobody made yet (a mod's own) is made empty on first use. */
    @SuppressWarnings("unchecked")
    static synchronized <T> Registry<T> registry(ResourceKey<? extends Registry<T>> key) {
        Registry<?> found = BuiltInRegistries.REGISTRY.getValue(key.identifier());
        if (found == null) {
            found = new MappedRegistry<>(key);
            BuiltInRegistries.REGISTRY.register(ResourceKey.create(BuiltInRegistries.REGISTRY.key(), key.identifier()), found);
        }
        return (Registry<T>) found;
    }

    public static final class Keys {
        public static final ResourceKey<Registry<FluidType>> FLUID_TYPES = key("fluid_type");
        public static final ResourceKey<Registry<MapCodec<? extends ICondition>>> CONDITION_CODECS = key("condition_codecs");

        private Keys() {
        }

        private static <T> ResourceKey<Registry<T>> key(String name) {
            return ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("neoforge", name));
        }
    }
}
