// Stand-in for net.minecraft.world.entity.OwnableEntity (a tamed entity with an owner): only what the mod calls.
package net.minecraft.world.entity;

import javax.annotation.Nullable;

public interface OwnableEntity {
    @Nullable
    EntityReference<LivingEntity> getOwnerReference();
}
