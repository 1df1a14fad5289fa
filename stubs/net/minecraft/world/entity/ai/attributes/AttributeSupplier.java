// Stand-in for net.minecraft.world.entity.ai.attributes.AttributeSupplier (a kind of entity's base attribute values): only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.Map;
import net.minecraft.core.Holder;

public final class AttributeSupplier {
    private final Map<Holder<Attribute>, Double> base;

    public AttributeSupplier(Map<Holder<Attribute>, Double> base) { this.base = Map.copyOf(base); }

    /** The kind's base value, or the attribute's default when the kind sets none. */
    public double getBaseValue(Holder<Attribute> attribute) {
        Double v = base.get(attribute);
        // Vanilla throws for a missing attribute.
        return v != null ? v : attribute.value().getDefaultValue();
    }
}
