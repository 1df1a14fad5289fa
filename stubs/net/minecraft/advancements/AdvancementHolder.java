// Stand-in for net.minecraft.advancements.AdvancementHolder (an advancement with its id): only what the mod calls.
package net.minecraft.advancements;

import net.minecraft.resources.Identifier;

public record AdvancementHolder(Identifier id, Advancement value) {
    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof AdvancementHolder h && id.equals(h.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
