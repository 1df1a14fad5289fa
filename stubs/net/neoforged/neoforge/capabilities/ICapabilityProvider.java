// Stand-in for net.neoforged.neoforge.capabilities.ICapabilityProvider (capability from an object and a context): only what the mod calls.
package net.neoforged.neoforge.capabilities;

import javax.annotation.Nullable;

@FunctionalInterface
public interface ICapabilityProvider<O, C, T> {
    @Nullable
    T getCapability(O object, C context);
}
