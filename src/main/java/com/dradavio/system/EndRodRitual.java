/*
 * Encodes the ritual as plain integer stages and counters and computes each transition without
 * holding state, so the caller stores the stage, hit count and reagent counts and passes them back
 * in. Hammer stages advance one strike at a time through stepStrike. The first two hammer stages
 * end on a wait stage that only insertReagent can leave, once its reagent totals are met. The
 * required ice tier falls from blue to packed to normal across the three hammer stages.
 */
package com.dradavio.system;

/** The End Rod ritual: hammer phases, ice baths and reagent waits. */
public final class EndRodRitual {

    /**
     * Values follow ritual order, and requiresSneakToCancel compares them numerically, so the
     * order must be kept.
     */
    public static final int NONE = 0;
    public static final int PHASE_1_DIAMOND = 1;
    public static final int WAIT_EYES = 2;
    public static final int PHASE_2_VOID = 3;
    public static final int WAIT_TEMPER = 4;
    public static final int PHASE_3_QUENCH = 5;

    public static final int HITS_PHASE_1 = 15;
    public static final int HITS_PHASE_2 = 15;
    public static final int HITS_PHASE_3 = 10;
    /**
     * Sums to 40, the denominator of overallProgress.
     */
    public static final int TOTAL_HITS = HITS_PHASE_1 + HITS_PHASE_2 + HITS_PHASE_3;
    public static final int EYES_REQUIRED = 2;
    public static final int TEARS_REQUIRED = 2;
    public static final int NETHERITE_REQUIRED = 1;

    /**
     * Tiers are ordered so that a higher tier also satisfies any lower requirement in
     * hasSurroundingIce.
     */
    public static final int ICE_NONE = 0;
    public static final int ICE_NORMAL = 1;
    public static final int ICE_PACKED = 2;
    public static final int ICE_BLUE = 3;

    public static final int REAGENT_NONE = 0;
    public static final int REAGENT_EYE = 1;
    public static final int REAGENT_TEAR = 2;
    public static final int REAGENT_NETHERITE = 3;

    private EndRodRitual() {
    }

    public static boolean isHammerStage(int stage) {
        return stage == PHASE_1_DIAMOND || stage == PHASE_2_VOID || stage == PHASE_3_QUENCH;
    }

    public static boolean isWaitStage(int stage) {
        return stage == WAIT_EYES || stage == WAIT_TEMPER;
    }

    public static int hitsForStage(int stage) {
        return switch (stage) {
            case PHASE_1_DIAMOND -> HITS_PHASE_1;
            case PHASE_2_VOID -> HITS_PHASE_2;
            case PHASE_3_QUENCH -> HITS_PHASE_3;
            default -> 0;
        };
    }

    /**
     * A wait stage counts its preceding hammer phase as done, so WAIT_TEMPER gives 30. NONE and
     * unknown stages fall to the default of all 40 hits.
     */
    public static int completedHitsBefore(int stage) {
        return switch (stage) {
            case PHASE_1_DIAMOND -> 0;
            case WAIT_EYES, PHASE_2_VOID -> HITS_PHASE_1;
            case WAIT_TEMPER, PHASE_3_QUENCH -> HITS_PHASE_1 + HITS_PHASE_2;
            default -> TOTAL_HITS;
        };
    }

    /**
     * Hits are clamped to the stage's target, so wait stages, whose target is 0, add nothing. For
     * example, PHASE_2_VOID with 5 hits gives (15+5)/40 = 0.5. NONE returns early because
     * completedHitsBefore would report 40 for it.
     */
    public static float overallProgress(int stage, int hits) {
        if (stage == NONE) return 0f;
        int total = completedHitsBefore(stage) + Math.max(0, Math.min(hitsForStage(stage), hits));
        return Math.max(0f, Math.min(1f, (float) total / TOTAL_HITS));
    }

    public static int requiredIceTier(int stage) {
        return switch (stage) {
            case PHASE_1_DIAMOND -> ICE_BLUE;
            case PHASE_2_VOID -> ICE_PACKED;
            case PHASE_3_QUENCH -> ICE_NORMAL;
            default -> ICE_NONE;
        };
    }

    public static int degradeIceTier(int tier) {
        return switch (tier) {
            case ICE_BLUE -> ICE_PACKED;
            case ICE_PACKED -> ICE_NORMAL;
            case ICE_NORMAL -> ICE_NONE;
            default -> ICE_NONE;
        };
    }

    /**
     * Outside hammer stages the requirement is ICE_NONE, and the req > ICE_NONE test makes the
     * result false.
     */
    public static boolean hasSurroundingIce(int stage, int northTier, int southTier, int eastTier, int westTier) {
        int req = requiredIceTier(stage);
        return req > ICE_NONE && northTier >= req && southTier >= req && eastTier >= req && westTier >= req;
    }

    public record StrikeStep(int newStage, int newHits, boolean phaseCompleted, boolean finished) {
    }

    /**
     * Non-hammer stages come back unchanged with both flags false. The strike that reaches the
     * target resets hits to 0 and moves to the next stage, so hits 14 in phase 1 yields WAIT_EYES.
     * Only phase 3 sets finished, and it returns to NONE.
     */
    public static StrikeStep stepStrike(int stage, int hits) {
        int target = hitsForStage(stage);
        if (target <= 0) return new StrikeStep(stage, hits, false, false);
        int nextHits = hits + 1;
        if (nextHits < target) return new StrikeStep(stage, nextHits, false, false);
        return switch (stage) {
            case PHASE_1_DIAMOND -> new StrikeStep(WAIT_EYES, 0, true, false);
            case PHASE_2_VOID -> new StrikeStep(WAIT_TEMPER, 0, true, false);
            case PHASE_3_QUENCH -> new StrikeStep(NONE, 0, true, true);
            default -> new StrikeStep(stage, nextHits, false, false);
        };
    }

    public record ReagentStep(boolean accepted, int taken, int newStage, int newEyes, int newTears, int newNetherite) {
    }

    /**
     * Takes at most the shortfall, so 5 eyes offered with 1 held takes 1 and moves to
     * PHASE_2_VOID. In WAIT_TEMPER, whichever of tears or netherite completes last triggers
     * PHASE_3_QUENCH. A wrong stage or an already full reagent is rejected with the counts
     * unchanged.
     */
    public static ReagentStep insertReagent(int stage, int eyes, int tears, int netherite, int reagentKind, int count) {
        if (count <= 0 || reagentKind == REAGENT_NONE) {
            return new ReagentStep(false, 0, stage, eyes, tears, netherite);
        }
        if (stage == WAIT_EYES && reagentKind == REAGENT_EYE && eyes < EYES_REQUIRED) {
            int take = Math.min(count, EYES_REQUIRED - eyes);
            int nextEyes = eyes + take;
            int nextStage = nextEyes >= EYES_REQUIRED ? PHASE_2_VOID : WAIT_EYES;
            return new ReagentStep(true, take, nextStage, nextEyes, tears, netherite);
        }
        if (stage == WAIT_TEMPER) {
            if (reagentKind == REAGENT_TEAR && tears < TEARS_REQUIRED) {
                int take = Math.min(count, TEARS_REQUIRED - tears);
                int nextTears = tears + take;
                int nextStage = nextTears >= TEARS_REQUIRED && netherite >= NETHERITE_REQUIRED
                        ? PHASE_3_QUENCH : WAIT_TEMPER;
                return new ReagentStep(true, take, nextStage, eyes, nextTears, netherite);
            }
            if (reagentKind == REAGENT_NETHERITE && netherite < NETHERITE_REQUIRED) {
                int take = Math.min(count, NETHERITE_REQUIRED - netherite);
                int nextNeth = netherite + take;
                int nextStage = tears >= TEARS_REQUIRED && nextNeth >= NETHERITE_REQUIRED
                        ? PHASE_3_QUENCH : WAIT_TEMPER;
                return new ReagentStep(true, take, nextStage, eyes, tears, nextNeth);
            }
        }
        return new ReagentStep(false, 0, stage, eyes, tears, netherite);
    }

    /**
     * Every stage numbered above phase 1 needs sneaking, and phase 1 needs it only after a hit has
     * landed.
     */
    public static boolean requiresSneakToCancel(int stage, int hits) {
        return stage > PHASE_1_DIAMOND || (stage == PHASE_1_DIAMOND && hits > 0);
    }
}
