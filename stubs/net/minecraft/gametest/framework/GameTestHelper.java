// Stand-in for net.minecraft.gametest.framework.GameTestHelper (what a game test checks with): only what the mod calls.
package net.minecraft.gametest.framework;

public class GameTestHelper {
    private boolean succeeded;

    public void assertTrue(boolean condition, String message) {
        // The game throws GameTestAssertException.
        if (!condition) throw new AssertionError(message);
    }

    public void succeed() {
        succeeded = true;
    }

    public boolean hasSucceeded() {
        return succeeded;
    }
}
