/*
 * Tests the vis condenser rules: threshold limits in each mode, the floor and resume vis levels,
 * pausing with hysteresis, flux from draining, and carrying fractional Source from one step to the
 * next.
 */
package com.dradavio.system;

import static com.dradavio.system.VisCondenserMath.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class VisCondenserMathTest {
    @Test
    void thresholdsClampPerModeAndResumeIsCapped() {
        // A percent threshold is capped at 95 and an exact one at 500 in these cases.
        assertEquals(95, clampThreshold(MODE_PERCENT, 120));
        assertEquals(500, clampThreshold(MODE_EXACT, 900));
        assertEquals(50.0, floorVis(MODE_PERCENT, 50, 100));
        assertEquals(30.0, floorVis(MODE_EXACT, 30, 100));
        // In percent mode the resume level is capped at the capacity of 100. In exact mode the
        // expected 45.0 sits between the floor of 30 and the capacity.
        assertEquals(100.0, resumeVis(MODE_PERCENT, 95, 100, 10, 0));
        assertEquals(45.0, resumeVis(MODE_EXACT, 30, 100, 10, 15));
    }

    @Test
    void hysteresisKeepsAPausedCondenserPausedUntilResume() {
        // A running condenser pauses once vis falls to the floor of 50 itself.
        assertTrue(nextPausedState(false, 50, 50, 60));
        // A paused condenser stays paused at 55, between the floor and the resume level, and only
        // resumes at 60.
        assertTrue(nextPausedState(true, 55, 50, 60));
        assertFalse(nextPausedState(true, 60, 50, 60));
        assertFalse(nextPausedState(false, 55, 50, 60));
    }

    @Test
    void fluxOnlyWhenLowAndCarryKeepsFractions() {
        // Draining 5 at vis 80, above 50, gives no flux; at 40 the same drain gives 1.0.
        assertEquals(0.0, fluxForDrain(5, 80, 100, 50, 0.2));
        assertEquals(1.0, fluxForDrain(5, 40, 100, 50, 0.2), 1e-9);
        CarryStep step = stepCarry(1.7, 1.0, 0.4);
        // 2 whole units and a 0.1 carry together make 2.1, the sum of 1.7 and 0.4.
        assertEquals(2, step.wholeSource());
        assertEquals(0.1, step.nextCarry(), 1e-9);
        // A value just below 3 from floating-point error still counts as 3 whole units.
        assertEquals(3, stepCarry(2.9999999999, 1.0, 0).wholeSource());
    }
}
