package com.dradavio.system;

import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/**
 * Pure recent-list math for the terminal: deduplicated, newest-first.
 *
 * <p>Entries are normalized to a count of 1 so recents do not remember quantity.
 */
public final class TerminalRecentMath {
    /** Maximum remembered recent entries. */
    public static final int MAX_RECENT = 3;
    /** 3x3 crafting grid slot count. */
    public static final int CRAFT_GRID_SIZE = 9;

    private TerminalRecentMath() {
    }

    /**
     * Inserts {@code incoming} at the front of {@code recent} (index 0 = newest).
     *
     * <p>If an equal entry already exists, the entries before it shift down by one
     * and it is replaced; otherwise everything shifts down and the oldest falls off.
     *
     * @return true when {@code recent} changed; false when the list is missing or
     *     {@code incoming} is null or empty before or after normalization.
     */
    public static <T> boolean insertRecent(
            T[] recent,
            T incoming,
            Predicate<T> isEmpty,
            BiPredicate<T, T> isSameCountOne,
            UnaryOperator<T> normalizeCountOne) {
        if (recent == null || recent.length == 0) {
            return false;
        }
        if (incoming == null || isEmpty.test(incoming)) {
            return false;
        }
        // Duplicate matching and storage both use the count-1 form, so two stacks that differ only
        // in count count as the same entry.
        T kind = normalizeCountOne.apply(incoming);
        if (kind == null || isEmpty.test(kind)) {
            return false;
        }
        // Null or empty slots are skipped, so a gap is never treated as a duplicate of the
        // incoming entry.
        int dup = -1;
        for (int i = 0; i < recent.length; i++) {
            T a = recent[i];
            if (a == null || isEmpty.test(a)) {
                continue;
            }
            if (isSameCountOne.test(a, kind)) {
                dup = i;
                break;
            }
        }
        // With a duplicate at index d, only slots 0..d-1 move down and overwrite it; otherwise the
        // last slot is overwritten, so the list length never changes.
        int shiftTo = dup >= 0 ? dup : recent.length - 1;
        // Copies from the back so each slot is read before it is overwritten.
        for (int i = shiftTo; i > 0; i--) {
            recent[i] = recent[i - 1];
        }
        recent[0] = kind;
        return true;
    }

    /**
     * Writes the normalized craft result into {@code recent[0]} and fills the
     * grid with count-1 copies of {@code incomingGrid}, or {@code emptyValue}
     * where there is nothing.
     *
     * @return true when a non-empty result snapshot was written to {@code recent[0]}.
     */
    public static <T> boolean applyCraftSnapshot(
            T[] craftGrid,
            T[] recent,
            T[] incomingGrid,
            T result,
            Predicate<T> isEmpty,
            UnaryOperator<T> normalizeCountOne,
            T emptyValue) {
        if (craftGrid == null || recent == null || recent.length == 0) {
            return false;
        }
        if (result == null || isEmpty.test(result)) {
            return false;
        }
        T out = normalizeCountOne.apply(result);
        if (out == null || isEmpty.test(out)) {
            return false;
        }
        // Every grid slot is rewritten, so a shorter or null incoming grid clears the remaining
        // slots to emptyValue.
        for (int i = 0; i < craftGrid.length; i++) {
            T in = incomingGrid != null && i < incomingGrid.length ? incomingGrid[i] : null;
            if (in == null || isEmpty.test(in)) {
                craftGrid[i] = emptyValue;
                continue;
            }
            T norm = normalizeCountOne.apply(in);
            craftGrid[i] = norm == null || isEmpty.test(norm) ? emptyValue : norm;
        }
        // Only recent[0] is replaced here; older entries are not shifted.
        recent[0] = out;
        return true;
    }
}
