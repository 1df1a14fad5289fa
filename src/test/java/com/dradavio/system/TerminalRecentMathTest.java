/*
 * Tests TerminalRecentMath on plain strings of the form "name:count". Through the supplied
 * functions, "" counts as an empty entry, String.equals is the match, and one() reduces a count to
 * 1. The tests cover both inserting into the recent list and applying a craft snapshot to the grid
 * and the recent list.
 */
package com.dradavio.system;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TerminalRecentMathTest {
    // entries are "name:count"; "" is empty
    private static boolean empty(String s) { return s.isEmpty(); }
    /**
     * Keeps the name and sets the count to 1; the empty string is returned as it is.
     */
    private static String one(String s) { return s.isEmpty() ? s : s.split(":")[0] + ":1"; }

    @Test
    void insertMovesADuplicateToTheFrontAndDropsTheOldest() {
        String[] recent = {"a:1", "b:1", "c:1"};
        // The match is plain String.equals, so "b:5" can only match "b:1" in its one() form. b
        // moves to the front with count 1 and no duplicate is left.
        assertTrue(TerminalRecentMath.insertRecent(recent, "b:5", TerminalRecentMathTest::empty, String::equals, TerminalRecentMathTest::one));
        assertArrayEquals(new String[]{"b:1", "a:1", "c:1"}, recent);
        // The new d goes in front and the others move down, so c, the oldest, is dropped.
        assertTrue(TerminalRecentMath.insertRecent(recent, "d:2", TerminalRecentMathTest::empty, String::equals, TerminalRecentMathTest::one));
        assertArrayEquals(new String[]{"d:1", "b:1", "a:1"}, recent);
        // An empty entry is refused and the list is unchanged.
        assertFalse(TerminalRecentMath.insertRecent(recent, "", TerminalRecentMathTest::empty, String::equals, TerminalRecentMathTest::one));
    }

    @Test
    void craftSnapshotRewritesTheWholeGrid() {
        String[] grid = {"x:1", "x:1", "x:1"};
        String[] recent = {"a:1", "b:1"};
        assertTrue(TerminalRecentMath.applyCraftSnapshot(grid, recent, new String[]{"p:4"}, "q:3",
                TerminalRecentMathTest::empty, TerminalRecentMathTest::one, ""));
        // Grid slots past the one-entry snapshot are filled with the given empty value "", and the
        // snapshot entry is reduced to count 1.
        assertArrayEquals(new String[]{"p:1", "", ""}, grid);
        // The front entry a:1 is replaced by q:1 while b:1 stays put. insertRecent would have
        // moved a down instead.
        assertArrayEquals(new String[]{"q:1", "b:1"}, recent);
    }
}
