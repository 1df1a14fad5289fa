// Stand-in for net.minecraft.world.entity.ai.attributes.AttributeInstance (an attribute's base value and modifiers on one entity): only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private final Map<Identifier, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final double baseValue;

    public AttributeInstance(Holder<Attribute> attribute, double baseValue) {
        this.attribute = attribute;
        this.baseValue = baseValue;
    }

    public Holder<Attribute> getAttribute() { return attribute; }

    public double getBaseValue() { return baseValue; }

    public void addOrUpdateTransientModifier(AttributeModifier modifier) { modifiers.put(modifier.id(), modifier); }

    public boolean removeModifier(Identifier id) { return modifiers.remove(id) != null; }

    /** Base plus ADD_VALUE, times (1 + sum of ADD_MULTIPLIED_BASE), times each (1 + ADD_MULTIPLIED_TOTAL). */
    public double getValue() {
        double v = baseValue;
        for (AttributeModifier m : modifiers.values()) if (m.operation() == AttributeModifier.Operation.ADD_VALUE) v += m.amount();
        double total = v;
        for (AttributeModifier m : modifiers.values()) if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) total += v * m.amount();
        for (AttributeModifier m : modifiers.values()) if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) total *= 1.0 + m.amount();
        // Minecraft clamps this result to the attribute's allowed range, but this stub returns it
        // unclamped.
        return total;
    }
}
