/*
 * Tests upgrade slot layouts for each machine spec, including which type sits in each slot and how
 * many fit, and the order in which redstone modes cycle.
 */
package com.dradavio.upgrade;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class UpgradeRulesTest {
    @Test
    void slotLayoutIsSpeedFirstThenAllowedTypesInOrder() {
        UpgradeSpec iface = UpgradeSpec.INTERFACE;
        assertEquals(UpgradeType.SPEED, iface.typeAt(3));
        assertEquals(UpgradeType.CRAFTING, iface.typeAt(4));
        assertEquals(UpgradeType.FUZZY, iface.typeAt(6));
        // A slot past the last type in the layout gives null.
        assertNull(iface.typeAt(7));
        // stacked speed shares one slot
        assertEquals(UpgradeType.REDSTONE, UpgradeSpec.IMPORT_BUS.typeAt(1));
        // Up to 28 speed upgrades fit in that single slot.
        assertEquals(28, UpgradeSpec.IMPORT_BUS.perSlot(UpgradeType.SPEED));
        assertEquals(3, UpgradeSpec.ANNIHILATION_BUS.slotOf(UpgradeType.TEMPER));
        // A type the calculator doesn't allow has no slot, shown as -1.
        assertEquals(-1, UpgradeSpec.CALCULATOR.slotOf(UpgradeType.CRAFTING));
    }

    @Test
    void redstoneModesWrapAndSkipPulseWhenNotAllowed() {
        // An id of -1 wraps around to PULSE.
        assertEquals(RedstoneMode.PULSE, RedstoneMode.byId(-1));
        // From LOW, next(false) skips PULSE and wraps to IGNORE, while next(true) goes to PULSE.
        assertEquals(RedstoneMode.IGNORE, RedstoneMode.LOW.next(false));
        assertEquals(RedstoneMode.PULSE, RedstoneMode.LOW.next(true));
    }
}
