package com.dradavio;

import static org.junit.jupiter.api.Assertions.*;

import com.dradavio.config.GolemConfig;
import com.dradavio.init.ModBlocks;
import com.dradavio.system.BusLoad;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

/** The mod loads through the launcher and its console command answers. */
class StartTest {
    @Test
    void everyRegistryEntryIsBound() throws ReflectiveOperationException {
        StandInLauncher.load();
        int bound = 0;
        for (String name : new String[]{"ModBlocks", "ModItems", "ModBlockEntities", "ModMenus", "ModRecipes", "ModSounds",
                "ModCreativeTabs", "ModTriggers", "ModDataComponents"}) {
            for (Field f : Class.forName("com.dradavio.init." + name).getFields()) {
                // Only public static Supplier fields are checked, which are the holders; other
                // fields are skipped.
                if (!Modifier.isStatic(f.getModifiers()) || !Supplier.class.isAssignableFrom(f.getType())) continue;
                // The message names the holder, e.g. "ModBlocks.ATLAS_CORE", when its value is
                // null.
                assertNotNull(((Supplier<?>) f.get(null)).get(), name + "." + f.getName());
                bound++;
            }
        }
        // A floor, so a lookup that finds almost no fields cannot pass.
        assertTrue(bound > 150, "holders checked: " + bound);
    }

    @Test
    void busesCommandPrintsWhatTheBusesRanAndRefusesNonOperators() {
        Play.server();
        // The lone core has no Source of its own here, so Source is not required for this run.
        boolean requireSource = Play.requireSource(false);
        try {
            BlockPos core = new BlockPos(100, 64, 100);
            Play.place(ModBlocks.ATLAS_CORE.get(), core, Direction.UP);
            Play.place(ModBlocks.COPPER_TANK.get(), core.below().below(), Direction.UP);
            // the core links downward: the bus hangs under it, facing the tank
            Play.place(ModBlocks.VACUUM_IMPORT_BUS.get(), core.below(), Direction.UP);
            // an idle bus backs off (4, 8, ... 200 ticks); BusLoad closes its 100-tick window at the next run
            Play.tick(460);
        } finally {
            GolemConfig.REQUIRE_SOURCE.set(requireSource);
        }
        assertTrue(BusLoad.millisPerTick() > 0, "the bus's runs were booked in a closed window");

        String out = Play.console(() -> StandInLauncher.runCommand(StandInLauncher.consolePlayer(), "dradavio_buses"));
        assertTrue(out.contains("Buses: " + BusLoad.opsPerSecond() + " ops/s, "
                + String.format(Locale.ROOT, "%.2f", BusLoad.millisPerTick()) + " ms/tick"), out);
        assertTrue(out.contains("Feedback: GitHub issues · Discord"), out);

        // The second player must get no bus report printed.
        String refused = Play.console(() -> StandInLauncher.runCommand(StandInLauncher.newPlayer("Guest", 0), "dradavio_buses"));
        assertFalse(refused.contains("Buses:"), refused);
    }

    @Test
    void theGameTestsRegisterAndPass() {
        Play.server();
        // Two tests, one per function in GolemGameTestRegistry's FUNCTIONS.
        assertEquals(2, StandInLauncher.gameTests().size());
        // 0 is the expected result of running them all.
        assertEquals(0, StandInLauncher.runGameTests());
    }
}
