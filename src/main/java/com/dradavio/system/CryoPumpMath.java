package com.dradavio.system;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * Pure arithmetic of the Cryogenic Pump: catalyst values, autofill target and
 * conversion batch size.
 */
public final class CryoPumpMath {

    private CryoPumpMath() {}

    // --- Cryogenic Catalyst values ---
    /** Source granted per snowball. */
    public static final int SNOWBALL_SOURCE      = 5;
    /** Source granted per snow block. */
    public static final int SNOW_BLOCK_SOURCE    = 20;
    /** Source granted per ice. */
    public static final int ICE_SOURCE           = 80;
    /** Source granted per packed ice. */
    public static final int PACKED_ICE_SOURCE    = 720;
    /** Source granted per blue ice. */
    public static final int BLUE_ICE_SOURCE      = 6480;

    // --- Cryogenic Mixer defaults ---
    /** Cryo Source per mix with a snowball. */
    public static final int DEFAULT_MIXER_SNOW_CRYO = 25;
    /** Cryo Source per mix with an ice block. */
    public static final int DEFAULT_MIXER_ICE_CRYO  = 100;

    /** Source value of a catalyst item id, or {@code 0} if not a catalyst. */
    public static int catalystSourceById(@Nullable String itemId) {
        if (itemId == null) return 0;
        // Keyed by full namespaced id strings; this must stay in step with the item-based overload
        // below.
        return switch (itemId) {
            case "minecraft:snowball"    -> SNOWBALL_SOURCE;
            case "minecraft:snow_block"  -> SNOW_BLOCK_SOURCE;
            case "minecraft:ice"         -> ICE_SOURCE;
            case "minecraft:packed_ice"  -> PACKED_ICE_SOURCE;
            case "minecraft:blue_ice"    -> BLUE_ICE_SOURCE;
            default -> 0;
        };
    }

    /** Source value of a catalyst item, or {@code 0} if not a catalyst. */
    public static int catalystSource(@Nullable Item item) {
        if (item == null) return 0;
        if (item == Items.SNOWBALL)   return SNOWBALL_SOURCE;
        if (item == Items.SNOW_BLOCK) return SNOW_BLOCK_SOURCE;
        if (item == Items.ICE)        return ICE_SOURCE;
        if (item == Items.PACKED_ICE) return PACKED_ICE_SOURCE;
        if (item == Items.BLUE_ICE)   return BLUE_ICE_SOURCE;
        return 0;
    }

    public static int catalystSource(@Nullable ItemStack stack) {
        return stack == null || stack.isEmpty() ? 0 : catalystSource(stack.getItem());
    }

    /** True if {@code stack} is a Cryogenic Catalyst. */
    public static boolean isCatalyst(@Nullable ItemStack stack) {
        return catalystSource(stack) > 0;
    }

    // --- Open-top autofill ---

    /** Autofill target: half the per-second rate, with a floor of 1. */
    public static int batchTarget(int ratePerSecond) {
        // Example: a rate of 7 gives 3; rates of 0 or 1 still give 1.
        return Math.max(1, ratePerSecond / 2);
    }

    // --- Conversion ---

    /** How many Source units to convert this cycle: capped by the batch
     *  maximum, the remaining catalyst charge and the water available. Zero
     *  when any of them is missing or there is not enough water for one unit. */
    public static int maxBatchSource(int batchMax, int catalystCharge,
                                     int waterAvailMb, int waterPerSource) {
        // Any non-positive limit returns 0, which also keeps the division below from running with
        // a zero divisor.
        if (batchMax <= 0 || catalystCharge <= 0 || waterPerSource <= 0 || waterAvailMb < waterPerSource)
            return 0;
        return Math.min(batchMax,
               Math.min(catalystCharge,
                        waterAvailMb / waterPerSource));
    }
}
