/*
 * Server-side effects of falling anvils on entities. Each tick, a Wither still inside its spawn
 * window with a falling anvil within 0.4 blocks of its box is imploded: it drops an imploded
 * plasma item, plays particles and sounds, and is removed together with the anvil. Anvil damage is
 * recognized in the damage event. A Wither in the window is imploded there too; any other victim
 * is matched against an AnvilCrushingRecipe and, if its health passes the recipe's checks, is
 * replaced by a rolled reward while the damage is zeroed. Players within 12 blocks get overlay
 * messages, and after a crush each server player there is reported to SecretKnowledge.plateMade.
 */
package com.dradavio.event;

import com.dradavio.init.ModItems;
import com.dradavio.init.ModSounds;
import com.dradavio.recipe.AnvilCrushingRecipe;
import com.dradavio.secret.SecretKnowledge;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.golem.SnowGolem;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "golem_logix")
public class AnvilCrushingHandler {

    /**
     * Upper bound of the Wither's invulnerable-tick counter that the window accepts.
     */
    public static final int WITHER_SPAWN_TICKS = 220;

    public static final int WITHER_WINDOW_TICKS = 80;

    /**
     * With 220 and 80 the window covers counter values 140 to 220 inclusive; outside that range
     * anvils have no special effect.
     */
    private static boolean isInWitherWindow(WitherBoss wither) {
        int invul = wither.getInvulnerableTicks();
        return invul >= WITHER_SPAWN_TICKS - WITHER_WINDOW_TICKS
                && invul <= WITHER_SPAWN_TICKS;
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Pre event) {
        // Only living, server-side Withers inside the window are checked, so other entities return
        // at once.
        if (!(event.getEntity() instanceof WitherBoss wither)) return;
        if (!(wither.level() instanceof ServerLevel serverLevel)) return;
        if (wither.isRemoved() || !isInWitherWindow(wither)) return;

        // The box grows by 0.4 on every side, so an anvil just short of touching the Wither
        // already counts.
        for (FallingBlockEntity fb : serverLevel.getEntitiesOfClass(FallingBlockEntity.class,
                wither.getBoundingBox().inflate(0.4))) {
            if (fb.getBlockState().getBlock() instanceof AnvilBlock) {
                // The falling anvil entity is removed along with the Wither, and the return means
                // at most one implosion per tick.
                implodeWither(serverLevel, wither);
                fb.discard();
                return;
            }
        }
    }

    private static void implodeWither(ServerLevel serverLevel, WitherBoss wither) {
        // The plasma item spawns half a block above the Wither's feet.
        ItemEntity drop = new ItemEntity(
                serverLevel,
                wither.getX(), wither.getY() + 0.5, wither.getZ(),
                new ItemStack(ModItems.IMPLODED_WITHER_PLASMA.get())
        );
        serverLevel.addFreshEntity(drop);

        serverLevel.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                wither.getX(), wither.getY() + 1.0, wither.getZ(),
                60, 0.4, 0.4, 0.4, 0.08);
        serverLevel.sendParticles(ParticleTypes.ENCHANTED_HIT,
                wither.getX(), wither.getY() + 1.0, wither.getZ(),
                40, 0.5, 0.5, 0.5, 0.1);
        serverLevel.playSound(null, wither.getX(), wither.getY(), wither.getZ(),
                ModSounds.ANVIL_CRUSH.get(), SoundSource.BLOCKS, 1.5F, 0.7F);
        serverLevel.playSound(null, wither.getX(), wither.getY(), wither.getZ(),
                SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 1.0F, 1.8F);

        notifyNearbyPlayers(serverLevel, wither.blockPosition(),
                Component.translatable("message.golem_logix.wither_imploded")
                        .withStyle(ChatFormatting.DARK_PURPLE));
        // The Wither is removed with discard after the effects rather than killed.
        wither.discard();
    }


    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        Entity victim = event.getEntity();
        Level level = victim.level();
        // Client copies and already removed victims are ignored, so the crush logic runs once on
        // the server.
        if (level.isClientSide() || victim.isRemoved()) return;

        if (!isAnvilDamage(level, victim, event.getSource())) return;

        // The level here is not client-side, so it is treated as the server level.
        ServerLevel serverLevel = (ServerLevel) level;

        // Wither doğarken örsle vurulursa: hasar yerine patlat
        if (victim instanceof WitherBoss wither && isInWitherWindow(wither)) {
            implodeWither(serverLevel, wither);
            // Zeroing the damage keeps the anvil strike from hurting the Wither as it is replaced
            // by the drop.
            event.setNewDamage(0F);
            return;
        }

        AnvilCrushingRecipe ritual = AnvilCrushingRecipe.find(serverLevel, victim);
        // With no matching recipe the anvil damage applies normally.
        if (ritual == null) return;

        // Health is read before the damage is applied, since this is the Pre event.
        float currentHealth = event.getEntity().getHealth();
        // For example, with maxHealth 10 and health 12 the players are warned and the damage goes
        // through unchanged.
        if (currentHealth > ritual.maxHealth()) {
            warnHealthTooHigh(serverLevel, victim, currentHealth);
            return;
        }
        // If the victim is not battered enough, or the roll yields an empty stack, nothing is
        // crushed and the damage applies normally.
        ItemStack reward = ritual.battered(currentHealth)
                ? ritual.rollResult(serverLevel.getRandom()) : ItemStack.EMPTY;
        if (!reward.isEmpty()) {
            completeCrush(serverLevel, victim, reward);
            event.setNewDamage(0F);
        }
    }

    private static void warnHealthTooHigh(ServerLevel serverLevel, Entity victim,
                                          float currentHealth) {
        // Snow golems get their own message; other victims see their health as a whole number,
        // e.g. 12.6 shows as "13", formatted with Locale.ROOT so the output does not depend on the
        // server locale.
        Component warning = victim instanceof SnowGolem
                ? Component.translatable("message.golem_logix.snow_golem_full_hp")
                .withStyle(ChatFormatting.YELLOW)
                : Component.translatable("message.golem_logix.golem_hp_too_high",
                        String.format(Locale.ROOT, "%.0f", currentHealth))
                .withStyle(ChatFormatting.YELLOW);
        notifyNearbyPlayers(serverLevel, victim.blockPosition(), warning);

        serverLevel.sendParticles(ParticleTypes.CRIT,
                victim.getX(), victim.getY() + 1.0, victim.getZ(),
                15, 0.3, 0.3, 0.3, 0.1);
    }

    private static void completeCrush(ServerLevel serverLevel, Entity victim, ItemStack reward) {
        // A count above 1 adds a prefix, e.g. a stack of 3 reads "3x " followed by the item name.
        Component rewardName = reward.getCount() > 1
                ? Component.literal(reward.getCount() + "x ").append(reward.getHoverName())
                : reward.getHoverName();

        serverLevel.addFreshEntity(new ItemEntity(serverLevel,
                victim.getX(), victim.getY() + 0.2, victim.getZ(),
                reward));
        serverLevel.sendParticles(ParticleTypes.SNOWFLAKE,
                victim.getX(), victim.getY() + 0.5, victim.getZ(),
                35, 0.3, 0.3, 0.3, 0.05);
        serverLevel.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                victim.getX(), victim.getY() + 0.5, victim.getZ(),
                25, 0.2, 0.2, 0.2, 0.03);
        serverLevel.playSound(null, victim.getX(), victim.getY(), victim.getZ(),
                ModSounds.ANVIL_CRUSH.get(), SoundSource.BLOCKS, 1.2F, 1.0F);
        serverLevel.playSound(null, victim.getX(), victim.getY(), victim.getZ(),
                SoundEvents.ANVIL_LAND, SoundSource.BLOCKS, 1.0F, 0.9F);
        notifyNearbyPlayers(serverLevel, victim.blockPosition(),
                Component.translatable("message.golem_logix.crush_success", rewardName)
                        .withStyle(ChatFormatting.AQUA));

        // Each server player within 12 blocks of the victim's block is credited with the crush.
        for (Player p : serverLevel.getEntitiesOfClass(Player.class,
                new AABB(victim.blockPosition()).inflate(12))) {
            if (p instanceof ServerPlayer sp) SecretKnowledge.plateMade(sp);
        }

        victim.discard();
    }

    private static boolean isAnvilDamage(Level level, Entity victim,
                                         DamageSource source) {

        // A falling-block direct source decides alone: a non-anvil block returns false without
        // checking the damage type.
        Entity directSource = source.getDirectEntity();
        if (directSource instanceof FallingBlockEntity fallingBlock) {
            return fallingBlock.getBlockState().getBlock() instanceof AnvilBlock;
        }
        if (source.is(DamageTypes.FALLING_ANVIL)) {
            return true;
        }

        // Damage that is neither an anvil type nor a falling-block type is never anvil damage.
        if (!source.is(DamageTypes.FALLING_BLOCK)) return false;

        // The fallback checks for an anvil block in the victim's own block or up to two blocks
        // above it.
        BlockPos pos = victim.blockPosition();
        if (level.getBlockState(pos).getBlock() instanceof AnvilBlock) return true;
        if (level.getBlockState(pos.above()).getBlock() instanceof AnvilBlock) return true;
        if (level.getBlockState(pos.above(2)).getBlock() instanceof AnvilBlock) return true;

        // The last fallback looks for a falling anvil entity within 1 block horizontally and 2
        // blocks vertically of the victim's box.
        AABB box = victim.getBoundingBox().inflate(1.0, 2.0, 1.0);
        for (FallingBlockEntity fb : level.getEntitiesOfClass(FallingBlockEntity.class, box)) {
            if (fb.getBlockState().getBlock() instanceof AnvilBlock) return true;
        }
        return false;
    }

    /**
     * Sends the message as an overlay to every player in the block's box grown by 12 on each side.
     */
    private static void notifyNearbyPlayers(ServerLevel level, BlockPos pos, Component message) {
        List<Player> players = level.getEntitiesOfClass(Player.class,
                new AABB(pos).inflate(12));
        for (Player p : players) {
            p.sendOverlayMessage(message);
        }
    }
}
