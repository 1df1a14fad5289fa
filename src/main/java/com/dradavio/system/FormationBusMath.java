package com.dradavio.system;

/** Pure placement decisions used by the formation bus. */
public final class FormationBusMath {
    private FormationBusMath() {
    }

    /**
     * @param replaceFluids true to place regardless of any fluid in the target cell
     * @param canBeReplaced whether the target block state can be replaced
     * @param fluidEmpty    no fluid occupies the target cell
     */
    public static boolean canPlaceInto(boolean replaceFluids, boolean canBeReplaced, boolean fluidEmpty) {
        // A replaceable block is still refused when fluid occupies the cell, unless fluids may be
        // replaced.
        return canBeReplaced && (replaceFluids || fluidEmpty);
    }
}
