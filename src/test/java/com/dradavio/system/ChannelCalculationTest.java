/*
 * Unit tests for ChannelCalculation on small hand-built graphs, with no game world. Each graph is
 * an adjacency array indexed by node, with parallel arrays of capacities, tiers and device flags,
 * then the root nodes and a root channel limit. The asserts read per-node grants, parents, loads,
 * bottlenecks and the reason a device has no channel.
 */
package com.dradavio.system;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ChannelCalculationTest {
    private static final int D = ChannelCalculation.TIER_DEVICE;

    @Test
    void grantsInDiscoveryOrderUntilTheRootIsFull() {
        // 0 controller; 1,2,3 devices hanging directly from it; root serves two
        int[][] links = {{1, 2, 3}, {0}, {0}, {0}};
        // Node 0 is the only root and its limit is 2, so devices 1 and 2, met first, take both
        // channels and device 3 is refused.
        ChannelCalculation calc = new ChannelCalculation(links, new int[]{9, 9, 9, 9}, new int[]{0, D, D, D},
                new boolean[]{false, true, true, true}, new int[]{0}, 2);
        assertTrue(calc.granted(1));
        assertTrue(calc.granted(2));
        assertEquals(ChannelCalculation.Missing.NETWORK_FULL, calc.missing(3));
        assertEquals(2, calc.used());
        assertEquals(ChannelCalculation.ROOT, calc.parent(1));
    }

    @Test
    void aFullPipeIsReportedAsTheBottleneckAndUnlinkedDevicesHaveNoRoute() {
        // 0 controller - 1 pipe (capacity 1) - 2,3 devices; 4 is alone
        int[][] links = {{1}, {0, 2, 3}, {1}, {1}, {}};
        // Pipe 1 has capacity 1 and the root is UNLIMITED, so device 2 fills the pipe and device 3
        // is blocked at node 1; node 4 has no links at all.
        ChannelCalculation calc = new ChannelCalculation(links, new int[]{9, 1, 9, 9, 9},
                new int[]{0, ChannelCalculation.TIER_PIPE, D, D, D},
                new boolean[]{false, false, true, true, true}, new int[]{0}, ChannelCalculation.UNLIMITED);
        assertTrue(calc.granted(2));
        assertEquals(1, calc.load(1));
        assertEquals(ChannelCalculation.Missing.BOTTLENECK, calc.missing(3));
        assertEquals(1, calc.bottleneck(3));
        assertEquals(ChannelCalculation.Missing.NO_ROUTE, calc.missing(4));
        assertFalse(calc.reached(4));
    }

    @Test
    void reactorBonusScalesCapacityWithoutOverflow() {
        assertEquals(0, ChannelCalculation.bonusPercent(false, 25));
        assertEquals(0, ChannelCalculation.bonusPercent(true, -5));
        // 32 raised by 25 percent is 32 * 125 / 100 = 40; UNLIMITED passes through unchanged, and
        // a result past Integer.MAX_VALUE is held at it.
        assertEquals(40, ChannelCalculation.scale(32, 25));
        assertEquals(ChannelCalculation.UNLIMITED, ChannelCalculation.scale(ChannelCalculation.UNLIMITED, 25));
        assertEquals(Integer.MAX_VALUE, ChannelCalculation.scale(Integer.MAX_VALUE - 1, 50));
    }
}
