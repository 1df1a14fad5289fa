package com.dradavio.system;

/**
 * Pure deterministic core of the Auram Cauldron: Boil Off Auram, Ice Charges,
 * and Auram Reactions. Java-only (unit-testable).
 */
public final class CauldronMath {

    private CauldronMath() {}

    // --- Auram Reactions -------------------------------------------------

    /** Total reactions processed per second: the base speed plus
     *  {@code coprocessors × bonusPerCoprocessor}. */
    public static double reactionsPerSecond(double baseSpeed, double bonusPerCoprocessor, int coprocessors) {
        // Negative inputs count as zero, so the result is never negative. Example: base 2, bonus
        // 0.5 and 4 coprocessors give 4 reactions per second.
        return Math.max(0.0, baseSpeed) + Math.max(0.0, bonusPerCoprocessor) * Math.max(0, coprocessors);
    }

    /** Source produced per second given the Reaction throughput and a fixed
     *  amount of Source per reaction. */
    public static double sourcePerSecond(double baseSpeed, double bonusPerCoprocessor,
                                         int coprocessors, int sourcePerReaction) {
        return reactionsPerSecond(baseSpeed, bonusPerCoprocessor, coprocessors) * Math.max(0, sourcePerReaction);
    }

    // --- Ice Charges -----------------------------------------------------

    /** Ice Charge tiers. */
    public static final int ICE_NONE = 0;
    public static final int ICE_NORMAL = 1;
    public static final int ICE_PACKED = 2;
    public static final int ICE_BLUE = 3;

    /** Full charge for a tier, in units of Source produced. An empty slot has
     *  none. */
    public static int iceChargeForTier(int tier, int normalCharge, int packedCharge, int blueCharge) {
        return switch (tier) {
            // Each tier's charge is at least 1, so consumeIce always loses a positive amount per
            // tier and its loop ends.
            case ICE_NORMAL -> Math.max(1, normalCharge);
            case ICE_PACKED -> Math.max(1, packedCharge);
            case ICE_BLUE -> Math.max(1, blueCharge);
            default -> 0;
        };
    }

    /** The tier an Ice Charge melts into when it expends a full charge:
     *  Blue → Packed → Normal → none. */
    public static int nextIceTier(int tier) {
        return switch (tier) {
            case ICE_BLUE -> ICE_PACKED;
            case ICE_PACKED -> ICE_NORMAL;
            default -> ICE_NONE; // Normal (or empty) melts away
        };
    }

    /** Result of degrading the active Ice Charge. */
    public record IceStep(int newTier, int newCharge, int degradedSteps) {}

    /** Degrade the active Ice Charge by {@code sourceProduced}. {@code charge}
     *  is what remains in the current tier; using it up steps down and tops up
     *  the next tier's charge. */
    public static IceStep consumeIce(int tier, int charge,
                                     int sourceProduced,
                                     int normalCharge, int packedCharge, int blueCharge) {
        // Without ice or with no Source produced, the state passes through unchanged, with
        // negatives clamped to 0.
        if (tier <= ICE_NONE || sourceProduced <= 0)
            return new IceStep(Math.max(0, tier), Math.max(0, charge), 0);
        int curTier = tier;
        int curCharge = Math.max(0, charge);
        int remaining = sourceProduced;
        int degraded = 0;
        while (remaining > 0 && curTier > ICE_NONE) {
            // Charge that exactly equals the remaining Source still steps the tier down, so a tier
            // never rests at charge 0. Example: Packed with 3 left and 5 produced melts to Normal,
            // which is topped up and then loses 2.
            if (remaining < curCharge) { curCharge -= remaining; remaining = 0; }
            else {
                remaining -= curCharge;
                curTier = nextIceTier(curTier); // degrade to the next Ice Charge down
                degraded++;
                curCharge = iceChargeForTier(curTier, normalCharge, packedCharge, blueCharge);
            }
        }
        return new IceStep(curTier, curCharge, degraded);
    }

    // --- Boil Off ----------------------------------------------------

    /** One server tick of Boil Off: the next timer, whether the grace window
     *  has been passed, and whether this tick emits. */
    public record BoilStep(int nextTimer, boolean boiling, boolean emitFlux) {}

    /** Advance Boil Off while Auram is present, not redstone-paused and not
     *  balanced by ice plus enough Gelum; otherwise reset the timer. Past the
     *  grace window it emits on the first tick and then every interval. */
    public static BoilStep stepBoilOff(boolean redstonePaused, int auram, int gelum,
                                       int coolantCost, int iceTier,
                                       int boilTimer, int graceTicks, int intervalTicks) {
        // Balance needs both an Ice Charge and Gelum covering the coolant cost, which counts as at
        // least 1.
        boolean balanced = iceTier > ICE_NONE && gelum >= Math.max(1, coolantCost);
        if (redstonePaused || auram <= 0 || balanced)
            return new BoilStep(0, false, false);
        int grace = Math.max(0, graceTicks);
        int interval = Math.max(1, intervalTicks);
        int next = Math.max(0, boilTimer) + 1;
        if (next <= grace) return new BoilStep(next, false, false);
        // The first tick past grace emits, then one tick in every interval does. Example: grace 20
        // and interval 10 emit at timer 21, 31 and 41.
        boolean emit = ((next - grace - 1) % interval) == 0;
        return new BoilStep(next, true, emit);
    }
}
