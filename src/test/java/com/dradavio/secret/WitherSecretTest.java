package com.dradavio.secret;

import static org.junit.jupiter.api.Assertions.*;

import com.dradavio.Play;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

/** secret_revealed's killed_wither criterion: minecraft:player_killed_entity on a wither. */
class WitherSecretTest {
    @Test
    void killingAWitherRevealsTheWitherHalfAndAGolemDoesNot() {
        ServerLevel level = Play.server().overworld();
        // The player and victims sit near x 21000, apart from the other tests' areas. The player
        // is taken off the player list in finally, even when an assertion fails.
        ServerPlayer slayer = StandInLauncher.newPlayer("Slayer21000", 0);
        slayer.setPos(21000.5, 64, 0.5);
        try {
            kill(slayer, level, EntityType.IRON_GOLEM.create(level, EntitySpawnReason.COMMAND));
            assertFalse(SecretKnowledge.state(slayer)[0], "an iron golem is not a wither");
            kill(slayer, level, EntityType.WITHER.create(level, EntitySpawnReason.COMMAND));
            assertTrue(SecretKnowledge.state(slayer)[0], "the wither kill is the killed_wither criterion");
            assertFalse(SecretKnowledge.state(slayer)[1]);
        } finally {
            level.getServer().getPlayerList().remove(slayer);
        }
    }

    private static void kill(ServerPlayer player, ServerLevel level, LivingEntity victim) {
        victim.setPos(21002.5, 64, 0.5);
        // At 0.1 health a single hit is enough, so the isRemoved check shows this one attack
        // killed the victim.
        victim.setHealth(0.1F);
        level.addFreshEntity(victim);
        player.attack(victim);
        assertTrue(victim.isRemoved(), "the hit killed it");
    }
}
