/*
 * Registers sound events in one deferred register, with each field created by a helper that ties
 * the registry name to the sound's id.
 */
package com.dradavio.init;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModSounds {
    /**
     * Must stay above the sound fields, because their initializers call register on it while the
     * class loads.
     */
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(BuiltInRegistries.SOUND_EVENT, "golem_logix");

    public static final Supplier<SoundEvent> ANVIL_CRUSH = registerSound("anvil_crush");
    public static final Supplier<SoundEvent> TUBE_SCURRY = registerSound("tube_scurry");
    public static final Supplier<SoundEvent> RELAY_CLICK = registerSound("relay_click");
    public static final Supplier<SoundEvent> VACUUM_HUM = registerSound("vacuum_hum");
    public static final Supplier<SoundEvent> VACUUM_SUCTION = registerSound("vacuum_suction");
    public static final Supplier<SoundEvent> PNEUMATIC_INJECT = registerSound("pneumatic_inject");

    /**
     * Uses one name for both the registry entry and the sound id, so "anvil_crush" becomes
     * golem_logix:anvil_crush, the key sounds.json must define.
     */
    private static Supplier<SoundEvent> registerSound(String name) {
        return SOUND_EVENTS.register(name, () -> SoundEvent.createVariableRangeEvent(
                Identifier.fromNamespaceAndPath("golem_logix", name)));
    }
}
