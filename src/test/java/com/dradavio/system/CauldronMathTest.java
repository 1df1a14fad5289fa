/*
 * Unit tests that call the pure CauldronMath functions with literal arguments and compare whole
 * result records, so no game world is needed. Each test pins one rule: ice tiers melting down and
 * the charge left over, when boil-off emits, and per-second throughput.
 */
package com.dradavio.system;

import static com.dradavio.system.CauldronMath.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CauldronMathTest {
    @Test
    void iceMeltsThroughTiersAndIsToppedUp() {
        // packed with 3 left, 5 produced: melts to normal (charge 10), which loses 2
        assertEquals(new IceStep(ICE_NORMAL, 8, 1), consumeIce(ICE_PACKED, 3, 5, 10, 20, 40));
        // exact charge still steps down
        assertEquals(new IceStep(ICE_NONE, 0, 1), consumeIce(ICE_NORMAL, 4, 4, 10, 20, 40));
        // With 0 produced, blue ice keeps its tier and its 7 left, and the last field is 0, where
        // the two tier changes above give 1.
        assertEquals(new IceStep(ICE_BLUE, 7, 0), consumeIce(ICE_BLUE, 7, 0, 10, 20, 40));
    }

    @Test
    void boilOffEmitsAfterGraceThenEveryIntervalUnlessBalanced() {
        // With a grace of 20 and an interval of 10, each call raises the counter by one; both
        // flags are set at 20 and at 30, but at 21 only the first is.
        assertEquals(new BoilStep(20, false, false), stepBoilOff(false, 5, 0, 1, ICE_NONE, 19, 20, 10));
        assertEquals(new BoilStep(21, true, true), stepBoilOff(false, 5, 0, 1, ICE_NONE, 20, 20, 10));
        assertEquals(new BoilStep(22, true, false), stepBoilOff(false, 5, 0, 1, ICE_NONE, 21, 20, 10));
        assertEquals(new BoilStep(31, true, true), stepBoilOff(false, 5, 0, 1, ICE_NONE, 30, 20, 10));
        // With the third and fourth arguments both 2 and normal ice, the counter drops to 0 and
        // nothing is set; a true first argument resets it the same way.
        assertEquals(new BoilStep(0, false, false), stepBoilOff(false, 5, 2, 2, ICE_NORMAL, 30, 20, 10));
        assertEquals(new BoilStep(0, false, false), stepBoilOff(true, 5, 0, 1, ICE_NONE, 30, 20, 10));
    }

    @Test
    void throughputCountsCoprocessorsAndIgnoresNegatives() {
        // These inputs give 4.0, and sourcePerSecond with a fourth argument of 3 gives three times
        // that, 12.0.
        assertEquals(4.0, reactionsPerSecond(2, 0.5, 4));
        assertEquals(0.0, reactionsPerSecond(-1, -1, 3));
        assertEquals(12.0, sourcePerSecond(2, 0.5, 4, 3));
    }
}
