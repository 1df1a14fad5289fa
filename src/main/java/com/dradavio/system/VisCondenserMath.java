package com.dradavio.system;

/**
 * Pure threshold, hysteresis, carry, and flux bookkeeping for the vis condenser.
 */
public final class VisCondenserMath {
    public static final int MODE_PERCENT = 0;
    public static final int MODE_EXACT = 1;

    public static final int MAX_PERCENT = 95;
    public static final int MAX_EXACT = 500;

    public record CarryStep(int wholeSource, double nextCarry) {
    }

    private VisCondenserMath() {
    }

    public static int clampThreshold(int mode, int threshold) {
        int max = mode == MODE_PERCENT ? MAX_PERCENT : MAX_EXACT;
        // Percent mode is capped at 95 and exact mode at 500; negative thresholds become 0. Any
        // mode other than percent uses the exact cap.
        return Math.max(0, Math.min(max, threshold));
    }

    /**
     * Vis level at or below which draining pauses: a percentage of {@code base}
     * in percent mode, the clamped threshold itself in exact mode.
     */
    public static double floorVis(int mode, int threshold, int base) {
        int clamped = clampThreshold(mode, threshold);
        if (mode == MODE_PERCENT) {
            return Math.max(0, base) * (clamped / 100.0);
        }
        return clamped;
    }

    /** Vis level a paused condenser must reach again before draining resumes. */
    public static double resumeVis(int mode, int threshold, int base, int hysteresisPercent, int hysteresisExact) {
        int clamped = clampThreshold(mode, threshold);
        if (mode == MODE_PERCENT) {
            // The resume level is capped at 100%: threshold 95 with hysteresis 10 resumes at 100%
            // of base.
            int resumePct = Math.min(100, clamped + Math.max(0, hysteresisPercent));
            return Math.max(0, base) * (resumePct / 100.0);
        }
        return clamped + Math.max(0, hysteresisExact);
    }

    public static boolean nextPausedState(boolean wasPaused, double currentVis, double floor, double resume) {
        // Reaching the floor always pauses, even when the resume level is lower than the floor.
        if (currentVis <= floor) {
            return true;
        }
        if (wasPaused) {
            // The gap between floor and resume keeps the condenser from switching on and off
            // around a single level.
            return currentVis < resume;
        }
        return false;
    }

    public static boolean shouldClearPauseOnThresholdChange(double currentVis, double newFloor) {
        return currentVis > newFloor;
    }

    /** True when vis is below {@code lowVisPercent} of {@code base}. */
    public static boolean isLowVis(double vis, int base, int lowVisPercent) {
        // The 0.001 margin stops rounding noise from flagging vis that sits exactly on the
        // boundary as low.
        return base > 0 && lowVisPercent > 0 && vis < base * (lowVisPercent / 100.0) - 0.001;
    }

    /** Flux produced by a drain; only charged when the drain leaves vis low. */
    public static double fluxForDrain(double drainedVis, double visAfterDrain, int base, int lowVisPercent, double fluxPerVis) {
        if (drainedVis <= 0 || fluxPerVis <= 0) {
            return 0;
        }
        return isLowVis(visAfterDrain, base, lowVisPercent) ? drainedVis * fluxPerVis : 0.0;
    }

    /** Converts drained vis to whole source units, carrying the fraction forward. */
    public static CarryStep stepCarry(double drainedVis, double sourcePerVis, double carry) {
        double total = Math.max(0, carry) + Math.max(0, drainedVis) * Math.max(0, sourcePerVis);
        // The epsilon keeps totals like 2.9999999999 from rounding down to 2. Carry 0.4 plus 1.7
        // gives 2 whole units and carries 0.1.
        int whole = (int) Math.floor(total + 1.0e-9);
        // The clamp stops the epsilon from producing a tiny negative carry.
        double nextCarry = Math.max(0, total - whole);
        return new CarryStep(whole, nextCarry);
    }
}
