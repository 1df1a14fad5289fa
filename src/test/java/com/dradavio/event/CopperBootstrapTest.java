package com.dradavio.event;

import static org.junit.jupiter.api.Assertions.*;

import com.dradavio.Play;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.common.conditions.ICondition;
import org.junit.jupiter.api.Test;

/** The login warning when no recipe can make the first flattened copper matrix. */
class CopperBootstrapTest {
    @Test
    void warnsOnLoginOnlyWhileNoRecipeStartsTheMatrix() {
        MinecraftServer server = StandInLauncher.load();
        RecipeManager recipes = server.getRecipeManager();
        // A copy of the loaded recipes, put back in the finally block so later tests see the
        // shipped set.
        List<RecipeHolder<?>> shipped = new ArrayList<>(recipes.recipeMap().values());
        // Each call logs in under a new name, so each warning is matched to its own login.
        assertFalse(warned("CopperA"), "the shipped chilled_copper_golem recipe starts the matrix");
        try {
            // Without chilled_copper_golem only the saturator's matrix recipe (which needs a matrix mind) is left.
            List<RecipeHolder<?>> rest = new ArrayList<>(shipped);
            // Matched by path only, whatever the namespace.
            rest.removeIf(h -> h.id().identifier().getPath().equals("chilled_copper_golem"));
            recipes.replaceRecipes(rest);
            assertTrue(warned("CopperB"), "no start recipe: the player is warned");

            // another anvil recipe yielding the matrix counts only when it lists entity types
            recipes.add(anvil("test_no_entity", "[]"));
            assertTrue(warned("CopperC"), "an anvil recipe crushing no entity is no start");
            recipes.add(anvil("test_iron", "\"minecraft:iron_golem\""));
            assertFalse(warned("CopperD"), "an anvil recipe crushing a golem is a start");
        } finally {
            // Runs even when an assertion fails.
            recipes.replaceRecipes(shipped);
        }
    }

    /** Logs a new player in (PlayerLoggedInEvent) and tells whether it was sent the warning; the player leaves again. */
    private static boolean warned(String name) {
        // A one-slot array lets the lambda hand the new player out.
        ServerPlayer[] player = new ServerPlayer[1];
        String out = Play.console(() -> player[0] = StandInLauncher.newPlayer(name, 0));
        // The player is removed again so the next login starts fresh.
        player[0].level().getServer().getPlayerList().remove(player[0]);
        String warning = Component.translatable("message.golem_logix.no_copper_golem").getString();
        // The warning must follow this player's name in brackets, so output from another login
        // cannot match.
        return out.contains("[" + name + "] " + warning);
    }

    /** An anvil crushing recipe for the matrix, decoded by the mod's serializer. */
    private static RecipeHolder<?> anvil(String path, String entity) {
        // entity is spliced in as raw JSON: an array or a quoted id.
        String json = "{\"type\":\"golem_logix:anvil_crushing\",\"entity\":" + entity
                + ",\"max_health\":4.0,\"result\":{\"id\":\"golem_logix:flattened_copper_matrix\"}}";
        MinecraftServer server = StandInLauncher.load();
        return RecipeManager.decode(Identifier.fromNamespaceAndPath("golem_logix", path), JsonParser.parseString(json),
                        server.registryAccess().createSerializationContext(JsonOps.INSTANCE),
                        id -> BuiltInRegistries.RECIPE_SERIALIZER.getOptional(id).orElse(null), id -> null,
                        ICondition.IContext.EMPTY)
                .getOrThrow().orElseThrow();
    }
}
