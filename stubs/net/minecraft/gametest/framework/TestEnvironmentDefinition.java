// Stand-in for net.minecraft.gametest.framework.TestEnvironmentDefinition (the world set-up a game test runs in).
package net.minecraft.gametest.framework;

import java.util.List;

public interface TestEnvironmentDefinition {
    /** All of the given set-ups (none: the world as it is). */
    record AllOf(List<TestEnvironmentDefinition> definitions) implements TestEnvironmentDefinition {
    }
}
