/*
 * Gathers game-test functions in a deferred register of the test-function registry and, once
 * register attaches it to the mod bus, turns each entry into a game test when
 * RegisterGameTestsEvent fires. The static block fills the register when the class loads, which
 * comes before register can run, so every entry is present when the listener walks them.
 */
package com.dradavio.gametest;

import com.dradavio.DradaVioMod;
import com.dradavio.system.NetworkStorageGameTests;

import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registers the mod's game tests; DradaVioMod calls it only when game tests are enabled. */
public final class GolemGameTestRegistry {

    /**
     * Each entry's id becomes the test's name, and its key tells the test instance which function
     * to run.
     */
    public static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, DradaVioMod.MOD_ID);

    static {
        FUNCTIONS.register("audit_sided_fluid_tank_dedup", () -> NetworkStorageGameTests::auditSidedFluidTankDedup);
        FUNCTIONS.register("audit_sided_item_and_insert_only_fluid_dedup",
                () -> NetworkStorageGameTests::auditSidedItemAndInsertOnlyFluidDedup);
    }

    private GolemGameTestRegistry() {
    }

    public static void register(IEventBus modEventBus) {
        FUNCTIONS.register(modEventBus);
        modEventBus.addListener(RegisterGameTestsEvent.class, event -> {
            // The tests place no blocks, so one empty environment serves both.
            Holder<TestEnvironmentDefinition> environment =
                    event.registerEnvironment(Identifier.fromNamespaceAndPath(DradaVioMod.MOD_ID, "default"));
            // One test per entry, so a function added to the static block becomes a test with no
            // change here.
            for (DeferredHolder<Consumer<GameTestHelper>, ? extends Consumer<GameTestHelper>> function : FUNCTIONS.getEntries()) {
                // TestData takes the environment, the structure, a 20-tick limit, no setup ticks
                // and true for a required test.
                event.registerTest(function.getId(), new FunctionGameTestInstance(function.getKey(),
                        new TestData<>(environment, Identifier.fromNamespaceAndPath(DradaVioMod.MOD_ID, "empty"), 20, 0, true)));
            }
        });
    }
}
