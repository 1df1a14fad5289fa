// Stand-in for net.minecraft.world.damagesource.DamageTypes (keys of the built-in damage types): only what the mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Keys of three built-in damage types, made under a damage_type registry key built in this class.
 */
public final class DamageTypes {
    private static final ResourceKey<Registry<DamageType>> REGISTRY =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("damage_type"));
    public static final ResourceKey<DamageType> FALLING_BLOCK = key("falling_block");
    public static final ResourceKey<DamageType> FALLING_ANVIL = key("falling_anvil");
    public static final ResourceKey<DamageType> PLAYER_ATTACK = key("player_attack");

    private DamageTypes() {}

    private static ResourceKey<DamageType> key(String name) {
        return ResourceKey.create(REGISTRY, Identifier.withDefaultNamespace(name));
    }
}
