/*
 * Registers one advancement trigger so that advancement files can use the criterion
 * golem_logix:chronometer_dimension.
 */
package com.dradavio.init;

import com.dradavio.secret.ChronometerDimensionTrigger;

import java.util.function.Supplier;

import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.core.registries.Registries;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Custom advancement criterion triggers. */
public final class ModTriggers {

    public static final DeferredRegister<CriterionTrigger<?>> TRIGGERS =
            DeferredRegister.create(Registries.TRIGGER_TYPE, "golem_logix");

    /**
     * The constructor reference runs when the registry is populated, and get() returns that single
     * instance afterward.
     */
    public static final Supplier<ChronometerDimensionTrigger> CHRONOMETER_DIMENSION =
            TRIGGERS.register("chronometer_dimension", ChronometerDimensionTrigger::new);

    private ModTriggers() {
    }
}
