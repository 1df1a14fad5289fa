// Stand-in for net.minecraft.world.flag.FeatureFlagSet (experimental feature flags; here no item needs one, so every item is enabled): only what callers need.
package net.minecraft.world.flag;

import java.util.Set;

public final class FeatureFlagSet {
    private static final FeatureFlagSet EMPTY = new FeatureFlagSet(Set.of());
    private final Set<String> flags;

    private FeatureFlagSet(Set<String> flags) {
        this.flags = flags;
    }

    public static FeatureFlagSet of() {
        return EMPTY;
    }

    public boolean isSubsetOf(FeatureFlagSet other) {
        return other.flags.containsAll(flags);
    }
}
