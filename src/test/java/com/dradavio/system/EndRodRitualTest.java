/*
 * Unit tests that call the EndRodRitual step functions with literal stages and counts and compare
 * whole result records. They cover strikes advancing through the phases, reagents inserted between
 * phases, and the ice and sneak rules for each stage.
 */
package com.dradavio.system;

import static com.dradavio.system.EndRodRitual.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class EndRodRitualTest {
    @Test
    void strikesWalkThePhasesAndOnlyPhaseThreeFinishes() {
        // Phase 1 needs 14 strikes: at 13 the count only rises to 14, while at 14 the stage moves
        // to WAIT_EYES with the count reset and the third field true.
        assertEquals(new StrikeStep(PHASE_1_DIAMOND, 14, false, false), stepStrike(PHASE_1_DIAMOND, 13));
        assertEquals(new StrikeStep(WAIT_EYES, 0, true, false), stepStrike(PHASE_1_DIAMOND, 14));
        // In a waiting stage a strike returns the count unchanged and sets neither flag.
        assertEquals(new StrikeStep(WAIT_EYES, 3, false, false), stepStrike(WAIT_EYES, 3));
        assertEquals(new StrikeStep(NONE, 0, true, true), stepStrike(PHASE_3_QUENCH, 9));
        assertEquals(0.55f, overallProgress(PHASE_2_VOID, 7), 1e-6);
        // Progress in a waiting stage is fixed: WAIT_TEMPER gives 0.75 whatever the count.
        assertEquals(0.75f, overallProgress(WAIT_TEMPER, 99), 1e-6);
    }

    @Test
    void reagentsTakeOnlyWhatIsMissingAndNeedBothForPhaseThree() {
        // One eye is missing, so only 1 of the 5 offered is taken and the stage moves to
        // PHASE_2_VOID with 2 eyes.
        ReagentStep eyes = insertReagent(WAIT_EYES, 1, 0, 0, REAGENT_EYE, 5);
        assertEquals(new ReagentStep(true, 1, PHASE_2_VOID, 2, 0, 0), eyes);
        ReagentStep tears = insertReagent(WAIT_TEMPER, 2, 0, 0, REAGENT_TEAR, 2);
        assertEquals(WAIT_TEMPER, tears.newStage());
        // With 2 tears already present, one netherite completes WAIT_TEMPER, where the 2 tears
        // alone left the stage in place.
        ReagentStep neth = insertReagent(WAIT_TEMPER, 2, 2, 0, REAGENT_NETHERITE, 3);
        assertEquals(new ReagentStep(true, 1, PHASE_3_QUENCH, 2, 2, 1), neth);
        assertFalse(insertReagent(WAIT_EYES, 0, 0, 0, REAGENT_TEAR, 1).accepted());
    }

    @Test
    void iceRequirementWeakensPerPhase() {
        // Phase 1 needs blue ice on all four sides, phase 3 accepts normal and packed ice, and a
        // waiting stage never counts as surrounded.
        assertTrue(hasSurroundingIce(PHASE_1_DIAMOND, ICE_BLUE, ICE_BLUE, ICE_BLUE, ICE_BLUE));
        assertFalse(hasSurroundingIce(PHASE_1_DIAMOND, ICE_BLUE, ICE_PACKED, ICE_BLUE, ICE_BLUE));
        assertTrue(hasSurroundingIce(PHASE_3_QUENCH, ICE_NORMAL, ICE_PACKED, ICE_BLUE, ICE_NORMAL));
        assertFalse(hasSurroundingIce(WAIT_EYES, ICE_BLUE, ICE_BLUE, ICE_BLUE, ICE_BLUE));
        assertEquals(ICE_PACKED, degradeIceTier(ICE_BLUE));
        assertFalse(requiresSneakToCancel(PHASE_1_DIAMOND, 0));
        assertTrue(requiresSneakToCancel(WAIT_EYES, 0));
    }
}
