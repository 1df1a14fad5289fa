/*
 * Holds a redstone mode and the last seen power level, and latches a pulse flag whenever power
 * rises from off to on. allows records the current power, then answers by mode. The pulse flag is
 * cleared by a mode change, by a check while control is not installed, by loading, or by a
 * consuming PULSE check, and it is never saved.
 */
package com.dradavio.upgrade;

import net.minecraft.nbt.CompoundTag;

/** Redstone mode and rising-edge memory. */
public final class RedstoneControl {
    private RedstoneMode mode = RedstoneMode.HIGH;
    private boolean lastPowered;
    private boolean pulse;

    public RedstoneMode mode() { return mode; }
    public void setMode(RedstoneMode mode) { this.mode = mode; pulse = false; }
    public void observe(boolean powered) {
        if (powered && !lastPowered) pulse = true;
        lastPowered = powered;
    }

    /**
     * With consume false, a PULSE check only peeks, so a later consuming call can still use the
     * same edge.
     */
    public boolean allows(boolean installed, boolean powered, boolean consume) {
        observe(powered);
        if (!installed) { pulse = false; return true; }
        return switch (mode) {
            case IGNORE -> true;
            case HIGH -> powered;
            case LOW -> !powered;
            case PULSE -> {
                boolean ready = pulse;
                if (ready && consume) pulse = false;
                yield ready;
            }
        };
    }

    public void save(CompoundTag tag) { tag.putInt("RedstoneMode", mode.ordinal()); tag.putBoolean("RedstoneLast", lastPowered); }
    public void load(CompoundTag tag) {
        mode = tag.contains("RedstoneMode") ? RedstoneMode.byId(tag.getIntOr("RedstoneMode", 0)) : RedstoneMode.HIGH;
        lastPowered = tag.getBooleanOr("RedstoneLast", false);
        pulse = false;
    }
}
