/*
 * Names tag keys across four registries. A key holds only an id; which entries belong to it comes
 * from data pack tag files.
 */
package com.dradavio.init;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;

public final class ModTags {
    /**
     * Membership is read from data/golem_logix/tags/entity_type/copper_golems.json. A tag that no
     * pack defines has no members, so every check against it is false.
     */
    public static final TagKey<EntityType<?>> COPPER_GOLEMS = TagKey.create(Registries.ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("golem_logix", "copper_golems"));

    /** Statue blocks of the copper golem variants. */
    public static final TagKey<Block> COPPER_GOLEM_STATUES = TagKey.create(Registries.BLOCK,
            Identifier.fromNamespaceAndPath("golem_logix", "copper_golem_statues"));

    /** Fluids that may be cryo-distilled. */
    public static final TagKey<Fluid> CRYO_DISTILLABLE = TagKey.create(Registries.FLUID,
            Identifier.fromNamespaceAndPath("golem_logix", "cryo_distillable"));

    /** Items that must NOT be treated as gears. */
    public static final TagKey<Item> NOT_GEAR = TagKey.create(Registries.ITEM,
            Identifier.fromNamespaceAndPath("golem_logix", "not_gear"));

    /**
     * Only static keys live here, so the class is never instantiated.
     */
    private ModTags() {
    }
}
