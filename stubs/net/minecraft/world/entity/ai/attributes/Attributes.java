// Stand-in for net.minecraft.world.entity.ai.attributes.Attributes (the built-in attributes): only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {
    public static final Holder<Attribute> MAX_HEALTH = register("max_health", 20.0);
    public static final Holder<Attribute> ATTACK_DAMAGE = register("attack_damage", 2.0);
    public static final Holder<Attribute> ATTACK_SPEED = register("attack_speed", 4.0);
    public static final Holder<Attribute> MINING_EFFICIENCY = register("mining_efficiency", 0.0);

    private Attributes() {}

    private static Holder<Attribute> register(String name, double defaultValue) {
        // Unregistered and with no value range, unlike Minecraft's ranged attributes.
        return Holder.direct(new Attribute("attribute.name." + name, defaultValue));
    }
}
