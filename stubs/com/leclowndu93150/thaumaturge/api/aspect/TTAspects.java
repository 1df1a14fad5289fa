// Stand-in for com.leclowndu93150.thaumaturge.api.aspect.TTAspects (the keys of Thaumaturge's aspects): only what the mod
// calls, plus the aspects registered under them.
package com.leclowndu93150.thaumaturge.api.aspect;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class TTAspects {
    public static final ResourceKey<IAspect> AURAM = key("auram");
    public static final ResourceKey<IAspect> GELUM = key("gelum");
    public static final ResourceKey<IAspect> AQUA = key("aqua");
    public static final ResourceKey<IAspect> IGNIS = key("ignis");

    private TTAspects() {
    }

    private static ResourceKey<IAspect> key(String name) {
        return ResourceKey.create(IAspect.REGISTRY_KEY, Identifier.fromNamespaceAndPath("thaumaturge", name));
    }

    private record Aspect(Identifier id) implements IAspect {}

    static MappedRegistry<IAspect> createRegistry() {
        MappedRegistry<IAspect> registry = new MappedRegistry<>(IAspect.REGISTRY_KEY, null, TTAspects::bootstrap);
        BuiltInRegistries.REGISTRY.register(ResourceKey.create(BuiltInRegistries.REGISTRY.key(), IAspect.REGISTRY_KEY.identifier()), registry);
        return registry;
    }

    private static void bootstrap() {
        for (ResourceKey<IAspect> k : new ResourceKey[] {AURAM, GELUM, AQUA, IGNIS}) {
            Registry.register(IAspect.REGISTRY, k, new Aspect(k.identifier()));
        }
    }
}
