package com.dradavio.client;

import com.dradavio.system.Recipes;

import net.minecraft.world.item.crafting.RecipeMap;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RecipesReceivedEvent;

/**
 * Keeps the client-side recipe copy in {@link Recipes} current: set whenever the server
 * sends its recipes, cleared on logout.
 */
@EventBusSubscriber(modid = "golem_logix", value = Dist.CLIENT)
public final class ClientRecipes {

    private ClientRecipes() {}

    /**
     * Highest priority so the client copy is replaced before other listeners of the same event
     * read recipes.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRecipes(RecipesReceivedEvent event) {
        Recipes.setClient(event.getRecipeMap());
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Reset to the empty map rather than leaving the last server's recipes behind for the next
        // connection.
        Recipes.setClient(RecipeMap.EMPTY);
    }
}
