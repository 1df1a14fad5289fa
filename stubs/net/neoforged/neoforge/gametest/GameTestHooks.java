// Stand-in for net.neoforged.neoforge.gametest.GameTestHooks: game tests are on with -Dneoforge.enableGameTest=true.
package net.neoforged.neoforge.gametest;

public final class GameTestHooks {
    private GameTestHooks() {
    }

    public static boolean isGametestEnabled() {
        return Boolean.getBoolean("neoforge.enableGameTest");
    }
}
