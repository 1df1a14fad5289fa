// Stand-in for com.klikli_dev.occultism.crafting.recipe.OccultismRecipeManager (Occultism's recipe lookup on either side):
// only what the mod calls. Answers from the server's recipe manager (the level's own, else the running server's).
package com.klikli_dev.occultism.crafting.recipe;

import java.util.Collection;
import java.util.List;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class OccultismRecipeManager {
    private static final OccultismRecipeManager INSTANCE = new OccultismRecipeManager();

    private OccultismRecipeManager() {
    }

    public static OccultismRecipeManager get() {
        return INSTANCE;
    }

    public <T extends Recipe<?>> Collection<RecipeHolder<T>> getRecipesByType(RecipeType<T> type, Level level) {
        MinecraftServer server = level instanceof ServerLevel sl ? sl.getServer() : ServerLifecycleHooks.getCurrentServer();
        return server == null ? List.of() : server.getRecipeManager().recipeMap().byType(type);
    }
}
