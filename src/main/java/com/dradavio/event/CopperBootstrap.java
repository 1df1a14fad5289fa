package com.dradavio.event;

import com.dradavio.init.ModItems;
import com.dradavio.recipe.AnvilCrushingRecipe;

import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Warns players on login when the first flattened copper matrix cannot be
 * obtained: the chilled copper golem recipe is missing and no other recipe
 * (apart from those in {@code NOT_A_START}) produces the matrix. Anvil
 * crushing recipes only count when they list entity types.
 */
@EventBusSubscriber(modid = "golem_logix", bus = EventBusSubscriber.Bus.GAME)
public final class CopperBootstrap {

    private CopperBootstrap() {
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("golem_logix", path);
    }

    // Matrix sources that are not counted as a way to obtain the first matrix.
    private static final Set<ResourceLocation> NOT_A_START = Set.of(
            id("saturator/flattened_copper_matrix"),
            id("ars/raw_copper_mind"),
            id("create/pressing_torn_copper_mind"));

    public static boolean firstMatrixImpossible(MinecraftServer server) {
        // If the golem recipe exists, the matrix is treated as obtainable, and the other recipes
        // are not scanned.
        if (server.getRecipeManager().byKey(id("chilled_copper_golem")).isPresent())
            return false;
        for (RecipeHolder<?> holder : server.getRecipeManager().getRecipes()) {
            if (NOT_A_START.contains(holder.id()))
                continue;
            if (holder.value() instanceof AnvilCrushingRecipe anvil) {
                // An anvil recipe with no entity types does not count as a start, even when it
                // produces the matrix.
                if (anvil.result().is((Item) ModItems.FLATTENED_COPPER_MATRIX.get()) && !anvil.entityTypes().isEmpty())
                    return false;
            } else {
                // Other recipe types are judged only by the stack returned from getResultItem; the
                // null check guards types that return nothing.
                ItemStack result = holder.value().getResultItem(server.registryAccess());
                if (result != null && result.is((Item) ModItems.FLATTENED_COPPER_MATRIX.get()))
                    return false;
            }
        }
        return true;
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // The recipe scan runs on every login, on the server side only.
        if (event.getEntity() instanceof ServerPlayer player && firstMatrixImpossible(player.server)) {
            player.sendSystemMessage(Component.translatable("message.golem_logix.no_copper_golem")
                    .withStyle(ChatFormatting.GOLD));
        }
    }
}
