// Stand-in for net.neoforged.neoforge.event.OnDatapackSyncEvent (game bus: data sent to a joining player or all): only what the mod calls.
package net.neoforged.neoforge.event;

import java.util.LinkedHashSet;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.bus.api.Event;

public class OnDatapackSyncEvent extends Event {
    @Nullable
    private final ServerPlayer player;
    private final Set<RecipeType<?>> recipeTypes = new LinkedHashSet<>();

    /** player null: the sync goes to every player (after a reload). */
    public OnDatapackSyncEvent(@Nullable ServerPlayer player) {
        this.player = player;
    }

    @Nullable
    public ServerPlayer getPlayer() {
        return player;
    }

    public void sendRecipes(RecipeType<?>... types) {
        recipeTypes.addAll(java.util.List.of(types));
    }

    /** The recipe types listeners asked to sync to clients. */
    public Set<RecipeType<?>> getRecipeTypes() {
        return recipeTypes;
    }
}
