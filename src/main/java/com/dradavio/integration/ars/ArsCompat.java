/*
 * Hooks Ars Nouveau's pre-resolve spell event through reflection, so this mod loads whether or not
 * Ars Nouveau is present. init finds the event class and three of its public fields, then
 * registers a listener. Each event is narrowed to a Dispel glyph hitting an entity and passed to
 * GolemMinds.dispel. A true result cancels the event.
 */
package com.dradavio.integration.ars;

import com.dradavio.DradaVioMod;
import com.dradavio.secret.GolemMinds;

import java.lang.reflect.Field;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;

/** Ars Nouveau spell integration - optional, reflection-based so the mod never hard-depends. */
public final class ArsCompat {
    private ArsCompat() {}

    private static final String EVENT = "com.hollingsworth.arsnouveau.api.event.EffectResolveEvent$Pre";
    /**
     * Only init sets these, and it registers the listener after all three are found, so onEffect
     * never reads them as null.
     */
    private static Field shooter, hit, effect;

    /** Watches the Dispel glyph so it can act on Golem Minds; does nothing without Ars Nouveau. */
    public static void init() {
        if (!ModList.get().isLoaded("ars_nouveau")) return;
        try {
            Class<? extends Event> type = (Class<? extends Event>) Class.forName(EVENT);
            shooter = type.getField("shooter");
            hit = type.getField("rayTraceResult");
            effect = type.getField("resolveEffect");
            listen(type);
        } catch (ReflectiveOperationException | ClassCastException e) {
            DradaVioMod.LOGGER.warn("Ars Nouveau found, but its spell events are not as expected: the Dispel method is off", e);
        }
    }

    /**
     * The generic helper captures init's wildcard class as a concrete T for addListener. The false
     * argument keeps already-canceled events from arriving.
     */
    private static <T extends Event> void listen(Class<T> type) {
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, false, type, e -> onEffect(e));
    }

    private static void onEffect(Event event) {
        try {
            Object glyph = effect.get(event);
            // The glyph is matched by its simple class name because its type cannot be referenced
            // at compile time.
            if (glyph == null || !glyph.getClass().getSimpleName().equals("EffectDispel")) return;
            if (!(hit.get(event) instanceof EntityHitResult target)) return;
            // A non-player shooter still goes on to dispel, with a null caster.
            ServerPlayer caster = shooter.get(event) instanceof ServerPlayer sp ? sp : null;
            // Cancels only when dispel reports true and the event is cancellable.
            if (GolemMinds.dispel(caster, target.getEntity()) && event instanceof ICancellableEvent c) c.setCanceled(true);
        } catch (IllegalAccessException e) {
            DradaVioMod.LOGGER.warn("Could not read an Ars Nouveau spell event", e);
        }
    }
}
