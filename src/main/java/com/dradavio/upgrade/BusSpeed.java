package com.dradavio.upgrade;

import com.dradavio.config.GolemConfig;

/** How often a bus pulses and how much it moves per pulse. */
public final class BusSpeed {
    /** Interval used once any speed upgrade is installed, capped by the configured base. */
    private static final int FASTEST_INTERVAL = 5;
    /** Throughput multiplier added per speed upgrade. */
    private static final double ITEMS_PER_UPGRADE = 2.25;
    private static final double FLUID_PER_UPGRADE = 4.75;

    private BusSpeed() {}

    public static int interval(int upgrades) {
        int base = GolemConfig.BUS_INTERVAL_TICKS.get();
        // Upgrades only shorten the interval to 5 ticks; more upgrades do not shorten it further,
        // and a base under 5 is kept.
        return upgrades == 0 ? base : Math.min(base, FASTEST_INTERVAL);
    }

    public static int items(int upgrades) {
        return amount(GolemConfig.BUS_ITEMS_PER_OPERATION.get(), 1.0 + ITEMS_PER_UPGRADE * upgrades, upgrades);
    }

    public static int fluid(int upgrades) {
        return amount(GolemConfig.BUS_FLUID_PER_OPERATION.get(), 1.0 + FLUID_PER_UPGRADE * upgrades, upgrades);
    }

    private static int amount(int perBaseInterval, double multiplier, int upgrades) {
        // The amount is scaled by interval, so a shorter pulse still moves the same per-tick rate
        // before the multiplier. Base 10 items every 20 ticks with 1 upgrade gives 0.5 × 3.25 × 5
        // ≈ 8.
        double perTick = (double) perBaseInterval / GolemConfig.BUS_INTERVAL_TICKS.get();
        // Moves at least 1 per pulse, even when the configured amount rounds to 0.
        return Math.max(1, (int) Math.round(perTick * multiplier * interval(upgrades)));
    }
}
