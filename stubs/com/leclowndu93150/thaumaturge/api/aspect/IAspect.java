// Stand-in for com.leclowndu93150.thaumaturge.api.aspect.IAspect (an essentia aspect, kept in the thaumaturge:aspect
// registry, which every RegistryAccess finds): only what the mod calls.
package com.leclowndu93150.thaumaturge.api.aspect;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface IAspect {
    ResourceKey<Registry<IAspect>> REGISTRY_KEY = ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("thaumaturge", "aspect"));

    /** The aspect registry; TTAspects fills it before its first read. */
    MappedRegistry<IAspect> REGISTRY = TTAspects.createRegistry();
}
