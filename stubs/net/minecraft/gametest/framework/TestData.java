// Stand-in for net.minecraft.gametest.framework.TestData (a game test's environment, structure and timing).
package net.minecraft.gametest.framework;

import net.minecraft.resources.Identifier;

public record TestData<EnvironmentType>(EnvironmentType environment, Identifier structure, int maxTicks, int setupTicks,
        boolean required) {
}
