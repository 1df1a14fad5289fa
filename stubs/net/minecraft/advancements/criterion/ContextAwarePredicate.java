// Stand-in for net.minecraft.advancements.criterion.ContextAwarePredicate (conditions on an entity of a criterion): only what the mod calls.
package net.minecraft.advancements.criterion;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

/** Only an entity type condition is stood in for; without one the predicate accepts every entity. */
public final class ContextAwarePredicate {
    public static final ContextAwarePredicate ANY = new ContextAwarePredicate(null);

    @Nullable
    private final Identifier type;

    ContextAwarePredicate(@Nullable Identifier type) {
        this.type = type;
    }

    @Nullable
    Identifier type() {
        return type;
    }

    public boolean matches(Entity entity) {
        return type == null || type.equals(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()));
    }
}
