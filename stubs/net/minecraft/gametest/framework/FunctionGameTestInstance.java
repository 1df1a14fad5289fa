// Stand-in for net.minecraft.gametest.framework.FunctionGameTestInstance (a game test that runs a registered test function).
package net.minecraft.gametest.framework;

import java.util.function.Consumer;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;

public class FunctionGameTestInstance extends GameTestInstance {
    private final ResourceKey<Consumer<GameTestHelper>> function;

    public FunctionGameTestInstance(ResourceKey<Consumer<GameTestHelper>> function, TestData<Holder<TestEnvironmentDefinition>> info) {
        super(info);
        this.function = function;
    }

    /** The key of the test function in the TEST_FUNCTION registry. */
    public ResourceKey<Consumer<GameTestHelper>> function() {
        return function;
    }
}
