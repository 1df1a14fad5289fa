package com.dradavio.event;

import com.dradavio.init.ModItems;
import com.dradavio.recipe.AnvilCrushingRecipe;
import com.dradavio.system.RecipeItems;
import com.dradavio.system.Recipes;

import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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
@EventBusSubscriber(modid = "golem_logix")
public final class CopperBootstrap {

    private CopperBootstrap() {
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("golem_logix", path);
    }

    // Matrix sources that are not counted as a way to obtain the first matrix.
    private static final Set<Identifier> NOT_A_START = Set.of(
            id("saturator/flattened_copper_matrix"),
            id("ars/raw_copper_mind"),
            id("create/pressing_torn_copper_mind"));

    public static boolean firstMatrixImpossible(MinecraftServer server) {
        // If the golem recipe exists, the matrix is treated as obtainable, and the other recipes
        // are not scanned.
        ServerLevel level = server.overworld();
        if (Recipes.byId(level, id("chilled_copper_golem")).isPresent())
            return false;
        for (RecipeHolder<?> holder : Recipes.map(level).values()) {
            if (NOT_A_START.contains(holder.id().identifier()))
                continue;
            if (holder.value() instanceof AnvilCrushingRecipe anvil) {
                // An anvil recipe with no entity types does not count as a start, even when it
                // produces the matrix.
                if (anvil.result().is(ModItems.FLATTENED_COPPER_MATRIX.get()) && !anvil.entityTypes().isEmpty())
                    return false;
            } else {
                // Other recipe types are judged only by the stack RecipeItems.result resolves.
                ItemStack result = RecipeItems.result(holder.value(), level);
                if (result.is(ModItems.FLATTENED_COPPER_MATRIX.get()))
                    return false;
            }
        }
        return true;
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // The recipe scan runs on every login, on the server side only.
        if (event.getEntity() instanceof ServerPlayer player && firstMatrixImpossible(player.level().getServer())) {
            player.sendSystemMessage(Component.translatable("message.golem_logix.no_copper_golem")
                    .withStyle(ChatFormatting.GOLD));
        }
    }
}
