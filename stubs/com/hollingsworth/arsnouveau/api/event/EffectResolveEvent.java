// Stand-in for Ars Nouveau's EffectResolveEvent (posted on NeoForge.EVENT_BUS as a spell's effect glyph resolves on what
// the spell hit): only what the mod reads. Pre comes before the effect acts; cancelling it stops the effect.
package com.hollingsworth.arsnouveau.api.event;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class EffectResolveEvent extends Event {
    public final LivingEntity shooter;
    public final HitResult rayTraceResult;
    /** The effect glyph resolving (an EffectDispel, ...). */
    public final Object resolveEffect;

    protected EffectResolveEvent(LivingEntity shooter, HitResult rayTraceResult, Object resolveEffect) {
        this.shooter = shooter;
        this.rayTraceResult = rayTraceResult;
        this.resolveEffect = resolveEffect;
    }

    public static class Pre extends EffectResolveEvent implements ICancellableEvent {
        public Pre(LivingEntity shooter, HitResult rayTraceResult, Object resolveEffect) {
            super(shooter, rayTraceResult, resolveEffect);
        }
    }
}
