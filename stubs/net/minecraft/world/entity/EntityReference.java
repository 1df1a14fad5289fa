// Stand-in for net.minecraft.world.entity.EntityReference (a reference to an entity by UUID): only what the mod calls.
package net.minecraft.world.entity;

import java.util.UUID;

public final class EntityReference<E extends Entity> {
    private final UUID uuid;

    public EntityReference(UUID uuid) { this.uuid = uuid; }

    public UUID getUUID() { return uuid; }
}
