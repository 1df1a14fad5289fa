package com.dradavio.secret;

import com.dradavio.init.ModItems;
import com.dradavio.init.ModTags;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.golem.AbstractGolem;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.animal.golem.SnowGolem;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Logic of removing minds: detecting a mind, rules, dispel, drop. */
public final class GolemMinds {
    public enum Kind {IRON, COPPER, SNOW}

    private GolemMinds() {}

    /** Mind type owned by an entity; {@code null} when an entity is not bound to any mind. */
    @Nullable
    public static Kind kind(Entity entity) {
        // Order matters only if a type matches several checks; iron and snow are decided before
        // the tag and name test.
        if (entity instanceof IronGolem) return Kind.IRON;
        if (entity instanceof SnowGolem) return Kind.SNOW;
        if (isCopperGolem(entity)) return Kind.COPPER;
        return null;
    }

    /** Tag {@link ModTags#COPPER_GOLEMS} + registry path fallback. */
    public static boolean isCopperGolem(Entity entity) {
        // The tag is checked first; the registry path is the fallback for copper golems from other
        // sources.
        if (entity.getType().builtInRegistryHolder().is(ModTags.COPPER_GOLEMS)) return true;
        String path = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getPath();
        // A bare "copper" in the path counts only for an AbstractGolem, so other entities with
        // copper in their name are not taken for golems.
        return path.contains("copper_golem") || (entity instanceof AbstractGolem && path.contains("copper"));
    }

    /**
     * The mind is taken only from a worn-down golem: health between 0.5 and 4
     * (below 3.9 for a snow golem).
     */
    public static boolean battered(LivingEntity golem, Kind kind) {
        float hp = golem.getHealth();
        // Both bounds are inclusive: 0.5 and 4.0 pass, 4.01 fails; a snow golem at 3.95 already
        // fails.
        return hp >= 0.5F && (kind == Kind.SNOW ? hp <= 3.9F : hp <= 4.0F);
    }

    public static Item rawMind(Kind kind) {
        return switch (kind) {
            case IRON -> ModItems.RAW_IRON_MIND.get();
            case COPPER -> ModItems.RAW_COPPER_MIND.get();
            case SNOW -> ModItems.RAW_SNOW_MIND.get();
        };
    }

    /** The "dispel" spell: unbind and remove the mind if the caster knows how. */
    public static boolean dispel(@Nullable ServerPlayer caster, Entity target) {
        return attempt(caster, target, caster != null && SecretKnowledge.knowsMind(caster));
    }

    /**
     * Attempt to unbind a mind. Returns {@code true} whenever the target is a living golem,
     * with a message telling the caster whether the mind is unknown, too strong or unbound.
     */
    public static boolean attempt(@Nullable ServerPlayer caster, Entity target, boolean knows) {
        Kind kind = kind(target);
        // Returns false only when the target is not a living golem of a known kind, is removed or
        // dying, or the level is not a server level; every later branch returns true so the spell
        // counts as used.
        if (kind == null || !(target instanceof LivingEntity golem) || !(target.level() instanceof ServerLevel level) || golem.isRemoved() || golem.isDeadOrDying()) return false;
        // A null caster can never unbind a mind: the call ends here with no effect, and only a
        // known caster hears that the mind is unknown.
        if (caster == null || !knows) {
            if (caster != null) {
                caster.sendOverlayMessage(Component.translatable("message.golem_logix.mind.unknown").withStyle(ChatFormatting.GRAY));
            }
            return true;
        }
        // Too healthy a golem keeps its mind; the caster sees its health rounded to a whole
        // number, so 12.6 is shown as 13.
        if (!battered(golem, kind)) {
            caster.sendOverlayMessage(Component.translatable("message.golem_logix.mind.too_strong",
                    String.format(Locale.ROOT, "%.0f", golem.getHealth())).withStyle(ChatFormatting.YELLOW));
            level.sendParticles(ParticleTypes.CRIT, golem.getX(), golem.getY() + 1, golem.getZ(), 12, 0.3, 0.4, 0.3, 0.1);
            return true;
        }
        // The name is taken before the stack goes into the world so the message still has it after
        // the drop.
        ItemStack mindStack = new ItemStack(rawMind(kind));
        Component mindName = mindStack.getHoverName();
        level.addFreshEntity(new ItemEntity(level, golem.getX(), golem.getY() + 0.5, golem.getZ(), mindStack));
        level.sendParticles(ParticleTypes.ENCHANT, golem.getX(), golem.getY() + 1, golem.getZ(), 60, 0.4, 0.7, 0.4, 0.6);
        level.sendParticles(ParticleTypes.SNOWFLAKE, golem.getX(), golem.getY() + 0.8, golem.getZ(), 30, 0.3, 0.5, 0.3, 0.04);
        level.sendParticles(ParticleTypes.SOUL, golem.getX(), golem.getY() + 1.2, golem.getZ(), 12, 0.2, 0.3, 0.2, 0.03);
        level.playSound(null, golem.getX(), golem.getY(), golem.getZ(), SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.PLAYERS, 1f, 0.8f);
        level.playSound(null, golem.getX(), golem.getY(), golem.getZ(), SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1f, 0.6f);
        caster.sendOverlayMessage(Component.translatable("message.golem_logix.mind.unbound", mindName).withStyle(ChatFormatting.AQUA));
        // The golem is discarded rather than killed, so it leaves no death drops; the raw mind
        // above is the only item it yields.
        golem.discard();
        return true;
    }
}
