// Stand-in for com.klikli_dev.occultism.registry.OccultismEntities (Occultism's entity types): only what the mod calls.
// The four spirit tiers, registered at class init as occultism:foliot/djinni/afrit/marid.
package com.klikli_dev.occultism.registry;

import com.klikli_dev.occultism.common.entity.spirit.SpiritEntity;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;

public final class OccultismEntities {
    /**
     * Registered directly at class load, unlike Occultism's deferred register, so first use must
     * come before the registries freeze.
     */
    public static final Supplier<EntityType<SpiritEntity>> FOLIOT = spirit("foliot", 0.6F, 0.8F);
    public static final Supplier<EntityType<SpiritEntity>> DJINNI = spirit("djinni", 0.6F, 1.8F);
    public static final Supplier<EntityType<SpiritEntity>> AFRIT = spirit("afrit", 1.2F, 2.4F);
    public static final Supplier<EntityType<SpiritEntity>> MARID = spirit("marid", 1.2F, 3.0F);

    private OccultismEntities() {
    }

    private static Supplier<EntityType<SpiritEntity>> spirit(String name, float width, float height) {
        EntityType<SpiritEntity> type = Registry.register(BuiltInRegistries.ENTITY_TYPE,
                Identifier.fromNamespaceAndPath("occultism", name), new EntityType<>(SpiritEntity::new, width, height));
        return () -> type;
    }
}
