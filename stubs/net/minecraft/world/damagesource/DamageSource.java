// Stand-in for net.minecraft.world.damagesource.DamageSource (what hurt an entity, and how): only what the mod calls.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;

/**
 * Keeps the damage type as a bare key, not the game's registry holder, so is compares keys by
 * equality.
 */
public class DamageSource {
    private final ResourceKey<DamageType> type;
    @Nullable
    private final Entity directEntity;
    @Nullable
    private final Entity causingEntity;

    public DamageSource(ResourceKey<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public DamageSource(ResourceKey<DamageType> type) { this(type, null, null); }

    public boolean is(ResourceKey<DamageType> key) { return type.equals(key); }

    @Nullable
    public Entity getDirectEntity() { return directEntity; }

    @Nullable
    public Entity getEntity() { return causingEntity; }
}
