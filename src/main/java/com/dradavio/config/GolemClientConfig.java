package com.dradavio.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Client-side UI choices the player makes in the terminals: their height and
 * how terminal search links with JEI search.
 */
public final class GolemClientConfig {
    /**
     * Terminal window heights. Changed by the size button on any terminal window.
     */
    public enum TerminalSize {
        NORMAL, TALL, FULL;

        public TerminalSize next() {
            // Wraps from the last constant back to the first, so appending a constant adds it to
            // the button cycle; reordering changes the cycle order.
            return values()[(ordinal() + 1) % values().length];
        }
    }

    /**
     * How terminal search links with JEI. The default links both ways.
     */
    public enum JeiSync {
        /** Each side searches on its own. */
        OFF,
        /** Typing in a terminal fills JEI's field. */
        TO_JEI,
        /** Both directions: terminal and JEI's field follow each other. */
        TWO_WAY;

        public JeiSync next() {
            // Cycles OFF, TO_JEI, TWO_WAY, then back to OFF.
            return values()[(ordinal() + 1) % values().length];
        }

        /** Terminal search drives JEI's field. */
        public boolean sendsToJei() {
            // TO_JEI and TWO_WAY both push terminal text into JEI; only OFF keeps them apart.
            return this != OFF;
        }

        /** JEI's field drives the terminal search. */
        public boolean readsFromJei() {
            return this == TWO_WAY;
        }
    }

    /**
     * The builder fields are assigned in the static block, so SPEC is built only after both values
     * are defined on it.
     */
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.EnumValue<TerminalSize> TERMINAL_SIZE;
    public static final ModConfigSpec.EnumValue<JeiSync> JEI_SYNC;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        TERMINAL_SIZE = b.comment("Height of the terminal windows (NORMAL, TALL, FULL). "
                + "Changed by the size button in the window.")
                .defineEnum("terminalSize", TerminalSize.NORMAL);
        JEI_SYNC = b.comment("Terminal search and JEI search: OFF (independent), TO_JEI "
                        + "(typing in a terminal fills JEI), TWO_WAY (both follow each other).",
                "Changed by the JEI button in the terminal window.")
                .defineEnum("jeiSearchSync", JeiSync.TWO_WAY);
        SPEC = b.build();
    }

    private GolemClientConfig() {}
}
