/*
 * Tests several small rule helpers: inline link parsing for the book, when the cryo pump and cryo
 * source jar run, drive bay light, tier and fill values, and when a formation bus may place.
 */
package com.dradavio.system;

import static org.junit.jupiter.api.Assertions.*;

import com.dradavio.system.SourceProviderPolicy.CryoPumpMode;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The short pure rule classes of system/, one group each. */
class SmallRulesTest {
    @Test
    void bookInlineLinksSplitTextAndLinksInOrder() {
        assertEquals(List.of(new BookInlineLinks.Span("See ", null), new BookInlineLinks.Span("gears", "st_gear"),
                new BookInlineLinks.Span(" now", null)), BookInlineLinks.split("See [gears](st_gear) now"));
        // A target that contains a space is not read as a link, so the whole bracket text stays
        // one plain span.
        assertEquals(List.of(new BookInlineLinks.Span("[a](b c)", null)), BookInlineLinks.split("[a](b c)"));
    }

    @Test
    void cryoPumpAutoRunsOnlyWithoutOtherProviders() {
        assertTrue(SourceProviderPolicy.isCryoPumpEnabled(CryoPumpMode.AUTO, false, false, false, false));
        // AUTO runs the pump with all four flags false but stops once the third flag is set, while
        // ALWAYS runs with every flag set.
        assertFalse(SourceProviderPolicy.isCryoPumpEnabled(CryoPumpMode.AUTO, false, false, true, false));
        assertTrue(SourceProviderPolicy.isCryoPumpEnabled(CryoPumpMode.ALWAYS, true, true, true, true));
        // Here the jar turns on with the fourth flag alone.
        assertFalse(SourceProviderPolicy.isCryoSourceJarEnabled(false, false, false, false));
        assertTrue(SourceProviderPolicy.isCryoSourceJarEnabled(false, false, false, true));
    }

    @Test
    void driveBayLightsAndTiers() {
        assertEquals(0, ClientRenderMath.driveBayLit(0, 1000));
        // Any nonzero content lights at least one light, and full content lights all four.
        assertEquals(1, ClientRenderMath.driveBayLit(1, 1000));
        assertEquals(4, ClientRenderMath.driveBayLit(1000, 1000));
        assertEquals(2, ClientRenderMath.driveBayTier(16_000));
        // A first argument above the second still caps the fill at 1f.
        assertEquals(1f, ClientRenderMath.driveBayFill(5, 1));
        // Even with Integer.MIN_VALUE as the third argument, the expiry lands no more than 127
        // ticks past 100 + 20.
        assertTrue(ClientRenderMath.staggeredRunnerExpiry(100, 20, Integer.MIN_VALUE) - 120 <= 127);
    }

    @Test
    void formationBusRefusesFluidUnlessAllowed() {
        // Placement is refused with the first flag false, allowed for true, true, false, and
        // refused for true, false, true.
        assertFalse(FormationBusMath.canPlaceInto(false, true, false));
        assertTrue(FormationBusMath.canPlaceInto(true, true, false));
        assertFalse(FormationBusMath.canPlaceInto(true, false, true));
    }
}
