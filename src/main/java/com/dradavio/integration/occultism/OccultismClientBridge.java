/*
 * Draws an Occultism spirit, one kind per tier 1 to 4, at a block-relative pose on the client. One
 * living entity per tier is created lazily in the current level and cached until a different level
 * is passed in. Each call freezes that entity's rotation and extracts a render state. It then
 * submits the state with a tier-specific scale, base height, bob and sway. Any throwable is
 * caught, logged once for the session and reported as false.
 */
package com.dradavio.integration.occultism;

import com.dradavio.DradaVioMod;
import com.klikli_dev.occultism.registry.OccultismEntities;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

final class OccultismClientBridge {

    /**
     * Indexed by tierId - 1. Every entry belongs to cachedLevel.
     */
    private static final LivingEntity[] SPIRIT_CACHE = new LivingEntity[4];
    /**
     * Both arrays are also indexed by tierId - 1; tier 1, for example, draws at scale 0.54 with
     * its base 0.52 up.
     */
    private static final float[] TIER_SCALE = {0.54f, 0.44f, 0.40f, 0.30f};
    private static final float[] TIER_BASE_Y = {0.52f, 0.46f, 0.48f, 0.55f};

    /**
     * The level the cached entities were created in, compared by identity.
     */
    private static Level cachedLevel;
    /**
     * Once set it is never cleared, so later failures are not logged.
     */
    private static boolean loggedFailure;

    private OccultismClientBridge() {}

    /**
     * Returns false for a tierId outside 1..4, when no spirit can be created, or when extraction
     * yields no state.
     */
    static boolean submitSpirit(
            final int tierId,
            final Level level,
            final boolean working,
            final float time,
            final float partialTick,
            final int light,
            final PoseStack poseStack,
            final SubmitNodeCollector collector,
            final CameraRenderState camera) {
        if (tierId < 1 || tierId > 4) return false;
        try {
            final LivingEntity entity = getOrCreateSpirit(tierId - 1, level);
            if (entity == null) return false;

            // Ties the animation clock to world time and keeps it bounded before the int cast.
            // Example: game time 150000 gives tickCount 6000.
            entity.tickCount = (int) (level.getGameTime() % 72000L);
            // Current and previous rotations are both zeroed so interpolation by partialTick adds
            // no turn. Facing then comes only from the pose stack.
            entity.yBodyRot = 0f;
            entity.yBodyRotO = 0f;
            entity.yHeadRot = 0f;
            entity.yHeadRotO = 0f;
            entity.setYRot(0f);
            entity.yRotO = 0f;

            final EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
            final EntityRenderState state = dispatcher.extractEntity(entity, partialTick);
            if (state == null) return false;
            // Removes the shadow and name tag and forces the light value supplied by the caller.
            state.shadowRadius = 0f;
            state.shadowPieces.clear();
            state.lightCoords = light;
            state.nameTag = null;

            final int idx = tierId - 1;
            final float scale = TIER_SCALE[idx];
            // Working spirits bob faster and twice as far. Example: working at time 10 gives
            // sin(1.4) × 0.03 ≈ 0.0296 blocks.
            final float bob = Mth.sin(time * (working ? 0.14f : 0.06f)) * (working ? 0.03f : 0.015f);
            // Sway is in degrees, up to ±8 for tier 1 and ±4 for the others.
            final float sway = Mth.sin(time * (working ? 0.11f : 0.045f)) * (tierId == 1 ? 8f : 4f);
            // Push and pop bracket every transform, so the caller's pose is unchanged after a
            // successful submit.
            poseStack.pushPose();
            poseStack.translate(0.5f, TIER_BASE_Y[idx] + bob, 0.5f);
            poseStack.mulPose(Axis.YP.rotationDegrees(180f + sway));
            poseStack.scale(scale, scale, scale);
            dispatcher.submit(state, camera, 0.0, 0.0, 0.0, poseStack, collector);
            poseStack.popPose();
            return true;
        } catch (final Throwable t) {
            if (!loggedFailure) {
                loggedFailure = true;
                DradaVioMod.LOGGER.warn("Failed to render Occultism spirit model for tier {}: {}",
                        tierId, t.toString());
            }
            return false;
        }
    }

    /**
     * When create returns null or a non-living entity, nothing is cached and null is returned. The
     * next call tries again.
     */
    private static LivingEntity getOrCreateSpirit(final int idx, final Level level) {
        // A level change empties all four slots, not just the requested one.
        if (cachedLevel != level) {
            Arrays.fill(SPIRIT_CACHE, null);
            cachedLevel = level;
        }
        LivingEntity entity = SPIRIT_CACHE[idx];
        if (entity == null) {
            // Index 0..2 map to foliot, djinni and afrit, and every other index falls to marid.
            final Entity spawned = switch (idx) {
                case 0 -> OccultismEntities.FOLIOT.get().create(level, EntitySpawnReason.LOAD);
                case 1 -> OccultismEntities.DJINNI.get().create(level, EntitySpawnReason.LOAD);
                case 2 -> OccultismEntities.AFRIT.get().create(level, EntitySpawnReason.LOAD);
                default -> OccultismEntities.MARID.get().create(level, EntitySpawnReason.LOAD);
            };
            if (spawned instanceof LivingEntity living) {
                entity = living;
                SPIRIT_CACHE[idx] = living;
            }
        }
        return entity;
    }
}
