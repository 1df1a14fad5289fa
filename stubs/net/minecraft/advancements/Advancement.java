// Stand-in for net.minecraft.advancements.Advancement (criteria and how many must be done): only what the mod calls.
package net.minecraft.advancements;

import java.util.Map;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** Display, parent and rewards are not stood in for. */
public record Advancement(Map<String, Criterion<?>> criteria, AdvancementRequirements requirements) {
    /** {"criteria": {name: criterion}, "requirements": [[names]]}; requirements default to all criteria. */
    public static final Codec<Advancement> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(Codec.STRING, Criterion.CODEC).fieldOf("criteria").forGetter(Advancement::criteria),
            AdvancementRequirements.CODEC.optionalFieldOf("requirements").forGetter(a -> Optional.of(a.requirements()))
    ).apply(i, (criteria, req) -> new Advancement(criteria, req.orElseGet(() -> AdvancementRequirements.allOf(criteria.keySet())))));
}
