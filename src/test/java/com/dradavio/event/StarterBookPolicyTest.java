/*
 * Checks StarterBookPolicy.evaluate on four inputs: with the first argument true and the second
 * false, the first decision flag is true and the second flag is the negation of the third
 * argument; otherwise both flags are false.
 */
package com.dradavio.event;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StarterBookPolicyTest {
    @Test
    void theGrantIsUsedOnceEvenWhenABookIsCarried() {
        assertEquals(new StarterBookPolicy.Decision(true, true), StarterBookPolicy.evaluate(true, false, false));
        assertEquals(new StarterBookPolicy.Decision(true, false), StarterBookPolicy.evaluate(true, false, true));
        assertEquals(new StarterBookPolicy.Decision(false, false), StarterBookPolicy.evaluate(true, true, false));
        assertEquals(new StarterBookPolicy.Decision(false, false), StarterBookPolicy.evaluate(false, false, false));
    }
}
