package com.dradavio.client.ghost;

import com.dradavio.client.render.BlockQuads;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import org.lwjgl.glfw.GLFW;

/**
 * Client hooks that drive the blueprint ghost overlay:
 * <ul>
 *   <li>{@link ClientTickEvent.Post} — drains unowned confirm/cancel presses and advances
 *       {@link GhostProjection#tick(Minecraft)}.</li>
 *   <li>{@link RenderLevelStageEvent.AfterTranslucentBlocks} — draws the missing cells through
 *       {@link BlockQuads} so blocks match real geometry.</li>
 * </ul>
 * The confirm and cancel keys are handled here at priority {@code HIGHEST} so other bindings on the
 * same key never receive them while a projection is active.
 */
@EventBusSubscriber(modid = "golem_logix", value = Dist.CLIENT)
public class GhostEvents {

    /**
     * Runs at HIGHEST so the drain below happens before any other listener on the same key event
     * sees the press; held repeats and releases pass through untouched.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onKey(InputEvent.Key event) {
        Minecraft mc = Minecraft.getInstance();
        // Only on the press edge, only when the game owns the keyboard and a blueprint wants it.
        if (event.getAction() != GLFW.GLFW_PRESS || mc.screen != null || mc.level == null
                || !GhostProjection.isActive()) {
            return;
        }
        // Match manually so the binding's key modifier is honoured.
        KeyMapping hit = null;
        if (GolemKeys.GHOST_CONFIRM.matches(event.getKeyEvent())) {
            hit = GolemKeys.GHOST_CONFIRM;
        } else if (GolemKeys.GHOST_CANCEL.matches(event.getKeyEvent())) {
            hit = GolemKeys.GHOST_CANCEL;
        }
        // A binding that matches the key but whose modifier is not held (or not active in its
        // conflict context) is ignored, so plain Y never fires a Ctrl+Y confirm.
        if (hit == null || !hit.getKeyModifier().isActive(hit.getKeyConflictContext())) {
            return;
        }
        // Un-key every other binding on this physical key so it can't fire while a blueprint
        // is held.
        for (KeyMapping other : mc.options.keyMappings) {
            // Both ghost bindings are skipped so binding confirm and cancel to the same key cannot
            // make one drain the other.
            if (other != hit && other != GolemKeys.GHOST_CONFIRM
                    && other != GolemKeys.GHOST_CANCEL && other.getKey().equals(hit.getKey())) {
                while (other.consumeClick()) {
                    // drain queued presses so the owner can't act this frame either
                }
                // Clearing the held flag as well as the click queue stops bindings that poll
                // isDown, not just consumeClick, from acting on this key.
                other.setDown(false);
            }
        }
        while (hit.consumeClick()) {
            // drain so we act once
        }
        // Confirm only toggles the lock; toggleLock does nothing until an anchor exists.
        if (hit == GolemKeys.GHOST_CONFIRM) {
            GhostProjection.toggleLock();
        } else {
            GhostProjection.clear();
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // A confirm/cancel press that lands while no blueprint is active would otherwise sit in
        // the queue and fire later — an unowned press.
        if (mc.screen == null && !GhostProjection.isActive()) {
            while (GolemKeys.GHOST_CONFIRM.consumeClick()) {
            }
            while (GolemKeys.GHOST_CANCEL.consumeClick()) {
            }
        }
        // Runs after the drain every tick; tick itself returns early when nothing is active.
        GhostProjection.tick(mc);
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent.AfterTranslucentBlocks event) {
        if (!GhostProjection.isActive()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || GhostProjection.anchor() == null) return;

        // Reads the diff computed on the client tick; it is only recomputed here when the cache is
        // dirty, e.g. on the first frame after start.
        List<GhostProjection.GhostCell> cells = GhostProjection.cachedMissing(mc.level);
        if (cells.isEmpty()) return;

        PoseStack pose = event.getPoseStack();
        // Camera position comes from the render state the level is being drawn with.
        Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // One shared pulse so the ghost stays a single "alive" object.
        float pulse = 0.50F + 0.12F * (float) Math.sin(
                (mc.level.getGameTime() + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false)) * 0.12);

        VertexConsumer base = buffers.getBuffer(Sheets.translucentBlockSheet());
        GhostVertexConsumer normalGhost = null, wrongGhost = null;

        for (GhostProjection.GhostCell cell : cells) {
            // Two wrappers built lazily since a region holds correct and wrong cells in general.
            GhostVertexConsumer ghost;
            if (cell.wrong()) {
                if (wrongGhost == null) {
                    // Wrong cells skip the pulse and use a fixed alpha so occupied cells stay
                    // readable against the block in the way.
                    wrongGhost = new GhostVertexConsumer(base, 0.60F, 1.6F, 0.45F, 0.45F);
                }
                ghost = wrongGhost;
            } else {
                if (normalGhost == null) {
                    normalGhost = new GhostVertexConsumer(base, pulse, 0.75F, 1.15F, 1.25F);
                }
                ghost = normalGhost;
            }

            // Each cell gets its own push/pop so translations never accumulate across cells.
            pose.pushPose();
            pose.translate(
                    cell.pos().getX() - cam.x,
                    cell.pos().getY() - cam.y,
                    cell.pos().getZ() - cam.z);
            // 15728880: full-bright packed light
            BlockQuads.draw(pose.last(), ghost, cell.state(),
                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
            pose.popPose();
        }

        // Flushes the translucent sheet now so the ghost quads are drawn in this stage rather than
        // at some later batch end.
        buffers.endBatch(Sheets.translucentBlockSheet());
    }
}
