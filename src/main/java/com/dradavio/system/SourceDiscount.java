package com.dradavio.system;

import java.util.Locale;

/**
 * Source-cost rebate state for sinks that spend whole units of a
 * sub-unit-grained mana pool. Keeping the fractional remainder makes a
 * discounted source pool behave like a discounted stream rather than rounding
 * every individual drain up.
 */
public final class SourceDiscount {

    /** Hundredths of one source unit already paid in advance; always 0..99. */
    private int creditHundredths;

    public int creditHundredths() {
        return creditHundredths;
    }

    public void setCreditHundredths(int credit) {
        // Stored credit is always a fraction of one unit; any larger value passed in is cut to 99.
        creditHundredths = Math.clamp(credit, 0, 99);
    }

    public void reset() {
        creditHundredths = 0;
    }

    /** The configured discount, clamped to 0..100, when a Giga Jar is present; otherwise none. */
    public static int discountPercent(boolean hasGigaJar, int configuredPercent) {
        return hasGigaJar ? Math.clamp(configuredPercent, 0, 100) : 0;
    }

    /** The effective per-action cost in hundredths of a source unit. */
    public static int effectiveCostHundredths(int baseAmount, int discountPercent) {
        if (baseAmount <= 0) return 0;
        int d = Math.clamp(discountPercent, 0, 100);
        // Result is in hundredths: base 7 at 30% gives 7 × 70 = 490.
        long hundredths = (long) baseAmount * (100 - d);
        return (int) Math.min(Integer.MAX_VALUE, hundredths);
    }

    /** Whole source-unit rates show as integers; other values get one or two decimals. */
    public static String formatRate(int hundredths) {
        if (hundredths <= 0) return "0";
        if (hundredths % 100 == 0) return String.valueOf(hundredths / 100);
        // Tenths are shown with one decimal: 250 gives "2.5", 255 gives "2.55".
        if (hundredths % 10 == 0) return String.format(Locale.ROOT, "%.1f", hundredths / 100.0D);
        return String.format(Locale.ROOT, "%.2f", hundredths / 100.0D);
    }

    /** The drain a charge would take now, without changing the carried credit. */
    public int previewDrain(int baseAmount, int discountPercent) {
        if (baseAmount <= 0) return 0;
        int d = Math.clamp(discountPercent, 0, 100);
        if (d == 0) return baseAmount;
        if (d == 100) return 0;
        long owed = (long) baseAmount * (100 - d) - creditHundredths;
        if (owed <= 0) return 0;
        // Rounds up to whole units with the same math as charge, but credit is left unchanged.
        return (int) Math.min(Integer.MAX_VALUE, (owed + 99) / 100);
    }

    /**
     * Charges one action at the discounted rate. Returns the whole source
     * units to drain; full discounts are free and leave the carried credit
     * untouched, no discount clears it.
     */
    public int charge(int baseAmount, int discountPercent) {
        if (baseAmount <= 0) return 0;
        int d = Math.clamp(discountPercent, 0, 100);
        // Without a discount, any leftover credit is dropped rather than carried over.
        if (d == 0) {
            creditHundredths = 0;
            return baseAmount;
        }
        if (d == 100) return 0;

        long owed = (long) baseAmount * (100 - d) - creditHundredths;
        if (owed <= 0) {
            // Credit covered the whole cost; what is left is still under 100 because credit was at
            // most 99.
            creditHundredths = (int) -owed;
            return 0;
        }

        long drain = (owed + 99) / 100;
        // Overpayment becomes credit: base 3 at 30% owes 210, drains 3 units, and keeps 90 as
        // credit for the next charge.
        creditHundredths = (int) (drain * 100 - owed);
        return (int) Math.min(Integer.MAX_VALUE, drain);
    }

    /**
     * The largest base cost affordable from an available pool, with the pool
     * clamped so the arithmetic cannot overflow.
     */
    public long maxAffordableBase(long availableSource, int discountPercent) {
        if (availableSource < 0L) return 0L;
        int d = Math.clamp(discountPercent, 0, 100);
        if (d == 0) return availableSource;
        if (d == 100) return Long.MAX_VALUE;
        int rate = 100 - d;
        // About Long.MAX_VALUE / 100, so multiplying by 100 below cannot overflow.
        long clamped = Math.min(availableSource, 92233720368547757L);
        // Credit already paid is added to what can be afforded: pool 10 at 30% with 50 credit
        // gives 1050 / 70 = 15.
        return (clamped * 100L + creditHundredths) / rate;
    }
}
