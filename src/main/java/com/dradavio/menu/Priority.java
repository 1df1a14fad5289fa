package com.dradavio.menu;

import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.util.Mth;
import net.minecraft.world.inventory.ContainerData;

/**
 * Shared priority-stepper logic: a synced int in -999..999 with ±1/±10 buttons and a reset, so the
 * arithmetic, clamping and button IDs live in one place.
 */
public final class Priority {

    public static final int MAX = 999;

    // The stepper button ids.
    public static final int BUTTON_MINUS_1 = 0;
    public static final int BUTTON_PLUS_1 = 1;
    public static final int BUTTON_MINUS_10 = 2;
    public static final int BUTTON_PLUS_10 = 3;
    public static final int BUTTON_RESET = 4;

    private Priority() {}

    /** A one-slot ContainerData wrapping a priority value through the given getter/setter. */
    public static ContainerData data(IntSupplier getter, IntConsumer setter) {
        // The slot index is ignored because the data always has one value.
        return new ContainerData() {
            @Override public int get(int i) { return getter.getAsInt(); }
            @Override public void set(int i, int v) { setter.accept(v); }
            @Override public int getCount() { return 1; }
        };
    }

    /** Handles a stepper button at ContainerData index 0; returns false if the id isn't a priority button. */
    public static boolean handle(ContainerData data, int id) {
        int v = data.get(0);
        switch (id) {
            case BUTTON_MINUS_1 -> v -= 1;
            case BUTTON_PLUS_1 -> v += 1;
            case BUTTON_MINUS_10 -> v -= 10;
            case BUTTON_PLUS_10 -> v += 10;
            case BUTTON_RESET -> v = 0;
            default -> { return false; }
        }
        // Clamped after the step, so +10 from 995 stops at 999 and -10 from -995 stops at -999.
        data.set(0, Mth.clamp(v, -MAX, MAX));
        return true;
    }
}
