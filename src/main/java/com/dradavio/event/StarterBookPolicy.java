/*
 * Pure decision of whether to mark a player and whether to give the starter guide book.
 */
package com.dradavio.event;

public final class StarterBookPolicy {

    public static final String GIVEN_GUIDE_BOOK_KEY = "golem_logix:given_guide_book";

    public record Decision(boolean markPersistedFlag, boolean grantBook) { }

    private StarterBookPolicy() {
    }

    public static Decision evaluate(boolean configEnabled,
                                    boolean alreadyFlagged,
                                    boolean alreadyHasBook) {
        // When the config is on and the player is unflagged, the flag is always set, but the book
        // is given only if the player lacks it: enabled, unflagged and holding the book gives
        // (true, false).
        if (!configEnabled || alreadyFlagged) {
            return new Decision(false, false);
        }
        return new Decision(true, !alreadyHasBook);
    }
}
