/*
 * Public client entry point for the spirit model. It returns false unless Occultism is loaded and
 * level, collector and camera are present. Only then does it call into the bridge that references
 * Occultism classes.
 */
package com.dradavio.integration.occultism;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class OccultismClientCompat {

    private OccultismClientCompat() {}

    public static boolean submitSpirit(
            final int tierId,
            final Level level,
            final boolean working,
            final float time,
            final float partialTick,
            final int light,
            final PoseStack poseStack,
            final SubmitNodeCollector collector,
            @Nullable final CameraRenderState camera) {
        // poseStack is passed through unchecked; the tier range is checked in the bridge.
        if (!OccultismCompat.isLoaded() || level == null || collector == null || camera == null) {
            return false;
        }
        return OccultismClientBridge.submitSpirit(tierId, level, working, time, partialTick,
                light, poseStack, collector, camera);
    }
}
