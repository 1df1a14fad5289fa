/*
 * Tests the Occultism machine rules as pure functions: which enchantments a spirit gem takes at
 * the anvil, machine rates, craft durations, and an unbreaking damage roll that reads its random
 * numbers from a supplied source.
 */
package com.dradavio.system;

import static com.dradavio.system.OccultismMachineMath.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class OccultismMachineMathTest {
    @Test
    void spiritGemAnvilRules() {
        assertTrue(isSpiritGemEnchantmentAllowed(ENCHANTMENT_UNBREAKING));
        assertFalse(isSpiritGemEnchantmentAllowed(ENCHANTMENT_MENDING));
        assertFalse(isSpiritGemEnchantmentAllowed(null));
        // In these three cases the anvil is blocked when the first flag is set together with
        // either of the other two, and not blocked when the first flag is false, even with both
        // others set.
        assertTrue(isSpiritGemAnvilBlocked(true, true, false));
        assertTrue(isSpiritGemAnvilBlocked(true, false, true));
        assertFalse(isSpiritGemAnvilBlocked(false, true, true));
    }

    @Test
    void ratesDurationsAndUnbreakingRolls() {
        assertEquals(50.0, prometheusRatePerSecond(20, 3, 0.5));
        assertEquals(25, ouijaTicksForCraft(100, 3));
        // A zero base still gives one tick, not zero.
        assertEquals(1, ouijaTicksForCraft(0, 9));
        // The expected value is larger than any int, so the remaining Source comes back as a long
        // without wrapping.
        assertEquals(Integer.MAX_VALUE * 2L, remainingSpiritSource(Integer.MAX_VALUE, 2));
        double[] rolls = {0.1, 0.3, 0.2, 0.9};
        int[] i = {0};
        // The rolls are consumed in order through the one-element index array: 0.1 and 0.2 fall
        // under the 0.25 chance and 0.3 and 0.9 don't, so 2 of the 4 damage points land.
        assertEquals(2, rollUnbreakingDamage(4, 3, () -> rolls[i[0]++])); // chance 0.25
        assertEquals(4, rollUnbreakingDamage(4, 0, () -> 1.0));
    }
}
