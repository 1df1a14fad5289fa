/*
 * Tests SourceDiscount, which charges whole Source units for a discounted cost kept in hundredths
 * and carries any overpayment forward as credit. It also covers how much base cost a balance can
 * afford, and how percentages and rates are turned into text.
 */
package com.dradavio.system;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SourceDiscountTest {
    @Test
    void chargeCarriesOverpaymentAsCreditToTheNextCharge() {
        SourceDiscount d = new SourceDiscount();
        // At 30% off each base unit costs 70 hundredths. The 210 owed is paid with 3 whole units,
        // and the surplus 90 is kept as credit.
        assertEquals(3, d.charge(3, 30));      // owes 210, pays 300
        assertEquals(90, d.creditHundredths());
        assertEquals(2, d.previewDrain(3, 30)); // 210 - 90 = 120 -> 2, credit untouched
        assertEquals(90, d.creditHundredths());
        // The real charge spends the credit: 120 is still owed, 2 whole units (200) are paid, and
        // 80 is left.
        assertEquals(2, d.charge(3, 30));
        assertEquals(80, d.creditHundredths());
    }

    @Test
    void noDiscountDropsCreditAndFullDiscountIsFree() {
        SourceDiscount d = new SourceDiscount();
        d.setCreditHundredths(500);
        // Stored credit is capped at 99 hundredths, just under one whole unit.
        assertEquals(99, d.creditHundredths());
        assertEquals(0, d.charge(5, 100));
        assertEquals(99, d.creditHundredths());
        // With no discount the full 5 is charged and the credit is dropped.
        assertEquals(5, d.charge(5, 0));
        assertEquals(0, d.creditHundredths());
    }

    @Test
    void affordabilityRatesAndFormatting() {
        SourceDiscount d = new SourceDiscount();
        d.setCreditHundredths(50);
        // (10 × 100 + 50 credit) / 70 = 15 with the remainder dropped.
        assertEquals(15, d.maxAffordableBase(10, 30));
        // At 100% off nothing costs anything, so any base is affordable.
        assertEquals(Long.MAX_VALUE, d.maxAffordableBase(10, 100));
        assertEquals(0, d.maxAffordableBase(-1, 30));
        assertEquals(490, SourceDiscount.effectiveCostHundredths(7, 30));
        assertEquals(0, SourceDiscount.discountPercent(false, 40));
        assertEquals(100, SourceDiscount.discountPercent(true, 140));
        assertEquals("2", SourceDiscount.formatRate(200));
        assertEquals("2.5", SourceDiscount.formatRate(250));
        assertEquals("2.55", SourceDiscount.formatRate(255));
        assertEquals("0", SourceDiscount.formatRate(-3));
    }
}
