// Stand-in for net.minecraft.world.entity.ai.attributes.DefaultAttributes (base attribute values per living entity type): only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public final class DefaultAttributes {
    /**
     * Only these six types have entries, while Minecraft has one for every living type, so other
     * types get null here.
     */
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = Map.of(
            EntityType.PLAYER, new AttributeSupplier(Map.of(Attributes.MAX_HEALTH, 20.0, Attributes.ATTACK_DAMAGE, 1.0)),
            EntityType.ARMOR_STAND, new AttributeSupplier(Map.of(Attributes.MAX_HEALTH, 20.0)),
            EntityType.IRON_GOLEM, new AttributeSupplier(Map.of(Attributes.MAX_HEALTH, 100.0, Attributes.ATTACK_DAMAGE, 15.0)),
            EntityType.SNOW_GOLEM, new AttributeSupplier(Map.of(Attributes.MAX_HEALTH, 4.0)),
            EntityType.COPPER_GOLEM, new AttributeSupplier(Map.of(Attributes.MAX_HEALTH, 12.0)),
            EntityType.WITHER, new AttributeSupplier(Map.of(Attributes.MAX_HEALTH, 300.0, Attributes.ATTACK_DAMAGE, 2.0)));

    private DefaultAttributes() {}

    /** Null for a type that is not a living entity. */
    @Nullable
    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) { return SUPPLIERS.get(type); }

    public static boolean hasSupplier(EntityType<?> type) { return SUPPLIERS.containsKey(type); }
}
