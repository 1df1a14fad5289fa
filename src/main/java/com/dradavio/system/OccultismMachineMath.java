package com.dradavio.system;

import java.util.function.DoubleSupplier;

import org.jetbrains.annotations.Nullable;

/**
 * Small pure helpers for the Occultism-facing fuel machines. Keeping them
 * here makes tier durations and the Spirit Gem anvil interactions testable
 * without a Minecraft environment.
 */
public final class OccultismMachineMath {

    public static final String ENCHANTMENT_UNBREAKING = "minecraft:unbreaking";
    public static final String ENCHANTMENT_MENDING = "minecraft:mending";
    public static final int FOLIOT_DEFAULT_RATE = 20;
    public static final int FOLIOT_DEFAULT_DURABILITY = 150;
    public static final int DJINNI_DEFAULT_RATE = 50;
    public static final int DJINNI_DEFAULT_DURABILITY = 500;
    public static final int AFRIT_DEFAULT_RATE = 120;
    public static final int AFRIT_DEFAULT_DURABILITY = 1500;
    public static final int MARID_DEFAULT_RATE = 250;
    public static final int MARID_DEFAULT_DURABILITY = 5000;

    private OccultismMachineMath() {}

    /**
     * Only Unbreaking passes; a null or any other id is refused, since the constant is the
     * receiver of equals.
     */
    public static boolean isSpiritGemEnchantmentAllowed(@Nullable String enchantmentId) {
        return ENCHANTMENT_UNBREAKING.equals(enchantmentId);
    }

    public static boolean isSpiritGemAnvilBlocked(
            boolean leftIsSpiritGem, boolean rightIsSpiritGem, boolean rightHasMending) {
        // A gem on the left is blocked when combined with another gem or with anything carrying
        // Mending; a gem only on the right is never blocked here.
        return leftIsSpiritGem && (rightIsSpiritGem || rightHasMending);
    }

    /** Remaining source represented by a gem with non-zero durability. */
    public static long remainingSpiritSource(int remainingDurability, int sourcePerDurability) {
        if (remainingDurability <= 0 || sourcePerDurability <= 0) return 0L;
        // Widened to long before multiplying so the largest int durability times the largest int
        // rate cannot overflow.
        return (long) remainingDurability * sourcePerDurability;
    }

    /** Base rate scaled up by the coprocessor multiplier once per speed upgrade. */
    public static double prometheusRatePerSecond(
            int baseRate, int speedCount, double coprocessorMultiplier) {
        if (baseRate <= 0) return 0D;
        // Each speed upgrade adds one coprocessor multiplier linearly, not compounding: 3 upgrades
        // at 0.5 give 1 + 1.5 = 2.5, so a base of 20 becomes 50.
        double multiplier = 1D
                + (Math.max(0, speedCount) * Math.max(0D, coprocessorMultiplier));
        return baseRate * multiplier;
    }

    /**
     * Unbreaking gives a tool level/(level+1) chance to avoid a damage point.
     * The roll source is injected so tests can assert deterministic fixtures.
     */
    public static int rollUnbreakingDamage(
            int drainUnits, int unbreakingLevel, DoubleSupplier nextUnitDouble) {
        if (drainUnits <= 0) return 0;
        if (unbreakingLevel <= 0) return drainUnits;
        // Level 3 gives a 1/4 chance per unit to take damage, so 8 units at level 3 cost about 2
        // on average.
        double damageChance = 1D / (unbreakingLevel + 1);
        int damage = 0;
        for (int i = 0; i < drainUnits; i++) {
            // One roll per unit; the supplier is expected to return values in [0, 1) like
            // Random.nextDouble.
            if (nextUnitDouble.getAsDouble() < damageChance) damage++;
        }
        return damage;
    }

    /** Base craft time divided by one plus the speed upgrade count, never below one tick. */
    public static int ouijaTicksForCraft(int baseTicks, int speedCount) {
        // Both floors matter: base ticks under 1 count as 1, and the integer division still cannot
        // reach 0. With 100 base ticks and 3 upgrades, 100 / 4 = 25.
        return Math.max(1, Math.max(1, baseTicks) / (1 + Math.max(0, speedCount)));
    }
}
