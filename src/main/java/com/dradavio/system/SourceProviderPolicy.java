/*
 * Decides whether the cryo pump and the cryo source jar are enabled, using only the pump mode and
 * per-provider flags passed in; SourceHelper derives those flags from mod presence and config and
 * calls these rules.
 */
package com.dradavio.system;

/**
 * Pure decision rules for the cryo pump and the cryo source jar, free of
 * ModList and config access.
 */
public final class SourceProviderPolicy {

    public enum CryoPumpMode {
        AUTO,
        ALWAYS,
        NEVER
    }

    private SourceProviderPolicy() {}

    public static boolean isCryoPumpEnabled(CryoPumpMode mode,
                                            boolean arsEnabled,
                                            boolean distillationEnabled,
                                            boolean thaumaturgeEnabled,
                                            boolean occultismEnabled) {
        return switch (mode) {
            case ALWAYS -> true;
            case NEVER -> false;
            // AUTO turns the pump on only when all four providers are off; for example, Ars alone
            // being on gives false.
            case AUTO -> !arsEnabled
                && !distillationEnabled
                && !thaumaturgeEnabled
                && !occultismEnabled;
        };
    }

    public static boolean isCryoSourceJarEnabled(boolean distillationEnabled,
                                                 boolean thaumaturgeEnabled,
                                                 boolean occultismEnabled,
                                                 boolean cryoPumpEnabled) {
        // Ars Nouveau is not among these inputs, so with AUTO and only Ars on, the pump is off and
        // the jar is off too.
        return distillationEnabled || thaumaturgeEnabled || occultismEnabled || cryoPumpEnabled;
    }
}
