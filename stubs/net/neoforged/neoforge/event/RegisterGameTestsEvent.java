// Stand-in for net.neoforged.neoforge.event.RegisterGameTestsEvent (mod bus: register game test environments and tests).
package net.neoforged.neoforge.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestInstance;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterGameTestsEvent extends Event implements IModBusEvent {
    private final Map<Identifier, GameTestInstance> tests = new LinkedHashMap<>();

    /**
     * The name is ignored in this stub, which only wraps the definitions in a direct holder;
     * NeoForge registers the environment under that name.
     */
    public Holder<TestEnvironmentDefinition> registerEnvironment(Identifier name, TestEnvironmentDefinition... definitions) {
        return Holder.direct(new TestEnvironmentDefinition.AllOf(List.of(definitions)));
    }

    public void registerTest(Identifier name, GameTestInstance test) {
        tests.put(name, test);
    }

    public Map<Identifier, GameTestInstance> tests() {
        return Collections.unmodifiableMap(tests);
    }
}
