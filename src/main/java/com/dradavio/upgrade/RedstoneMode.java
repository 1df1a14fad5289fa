/*
 * Four redstone modes in ordinal order. byId wraps any int with floorMod, so -1 gives PULSE and 4
 * gives IGNORE, and next skips PULSE when it is not allowed.
 */
package com.dradavio.upgrade;

import java.util.Locale;

public enum RedstoneMode {
    IGNORE, HIGH, LOW, PULSE;

    public static RedstoneMode byId(int id) {
        RedstoneMode[] all = values();
        return all[Math.floorMod(id, all.length)];
    }

    public RedstoneMode next(boolean allowPulse) {
        RedstoneMode n = byId(ordinal() + 1);
        return !allowPulse && n == PULSE ? IGNORE : n;
    }

    public String key() { return "gui.golem_logix.redstone." + name().toLowerCase(Locale.ROOT); }
}
