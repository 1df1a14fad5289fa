// Stand-in for net.minecraft.advancements.criterion.ContextAwarePredicate (conditions on the player of a criterion): only what the mod calls.
package net.minecraft.advancements.criterion;

import net.minecraft.server.level.ServerPlayer;

/** Entity conditions are not stood in for: every predicate accepts every player. */
public final class ContextAwarePredicate {
    public static final ContextAwarePredicate ANY = new ContextAwarePredicate();

    private ContextAwarePredicate() {}

    public boolean matches(ServerPlayer player) {
        return true;
    }
}
