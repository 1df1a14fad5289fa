/*
 * Gates data loading on whether a named source provider is enabled. The provider string is read
 * from JSON through CODEC, and test passes it to the SourceHelper check of the same name.
 */
package com.dradavio.recipe;

import com.dradavio.system.SourceHelper;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.neoforged.neoforge.common.conditions.ICondition;

/** Condition that passes when the named source provider is enabled. */
public record SourceProviderCondition(String provider) implements ICondition {

    public static final MapCodec<SourceProviderCondition> CODEC = RecordCodecBuilder.mapCodec(inst -> inst.group(
            Codec.STRING.fieldOf("provider").forGetter(SourceProviderCondition::provider)
    ).apply(inst, SourceProviderCondition::new));

    @Override
    public boolean test(IContext context) {
        // The match is exact and case-sensitive, and an unknown name fails the condition. Only the
        // last three checks receive the loading context.
        return switch (provider) {
            case "thaumaturge" -> SourceHelper.thaumaturgeSourceEnabled();
            case "occultism" -> SourceHelper.occultismSourceEnabled();
            case "distillation" -> SourceHelper.distillationEnabled(context);
            case "cryo_source_jar" -> SourceHelper.cryoSourceJarEnabled(context);
            case "cryo_pump" -> SourceHelper.cryoPumpEnabled(context);
            default -> false;
        };
    }

    @Override
    public MapCodec<? extends ICondition> codec() {
        // Returns the same CODEC that reads the condition.
        return CODEC;
    }
}
