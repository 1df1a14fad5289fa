package com.dradavio.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Base of the mod's block-entity renderers, written in the old immediate style: subclasses draw in
 * {@link #render} into a {@link MultiBufferSource}. The render state only carries the block entity
 * and the partial tick across to {@link #submit}, which hands the drawing a {@link BerBuffers}
 * bound to the frame's collector and flushes it afterwards.
 */
public abstract class LegacyBer<T extends BlockEntity> implements BlockEntityRenderer<T, LegacyBer.State<T>> {

    /**
     * Camera position of the frame being drawn, in world coordinates. Published on every submit;
     * {@link Vec3#ZERO} until the first frame.
     */
    public static Vec3 camera = Vec3.ZERO;

    /** What submit needs from the extract step besides the block's light: the block entity itself and the partial tick. */
    public static class State<T extends BlockEntity> extends BlockEntityRenderState {
        @Nullable
        public T blockEntity;
        public float partialTick;
    }

    @Override
    public State<T> createRenderState() {
        // A fresh state has a null blockEntity until extractRenderState fills it, which is why
        // submit checks for null.
        return new State<>();
    }

    @Override
    public void extractRenderState(T blockEntity, State<T> state, float partialTick, Vec3 cameraPosition) {
        // The default fills in the position, state and light.
        BlockEntityRenderer.super.extractRenderState(blockEntity, state, partialTick, cameraPosition);
        // Kept because submit passes the block entity itself to the old-style render.
        state.blockEntity = blockEntity;
        state.partialTick = partialTick;
    }

    @Override
    public void submit(State<T> state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        // Without a block entity there is nothing to draw, and the return comes before the camera
        // update, so such a state leaves the published camera as it was.
        if (state.blockEntity == null) return;
        // Only an initialized camera with a position replaces the published one; otherwise the
        // last frame's position stays.
        if (camera != null && camera.initialized && camera.pos != null) {
            LegacyBer.camera = camera.pos;
        }
        // The buffers are released even if the renderer throws, so a pooled instance is never lost.
        BerBuffers buffers = BerBuffers.acquire(collector);
        try {
            // The light comes from the default extract. The overlay is always NO_OVERLAY, so
            // subclasses never get an overlay tint here.
            render(state.blockEntity, state.partialTick, poseStack, buffers, state.lightCoords, OverlayTexture.NO_OVERLAY);
        } finally {
            buffers.flushAndRelease();
        }
    }

    // getRenderBoundingBox, getViewDistance and shouldRender keep BlockEntityRenderer's defaults
    // (the block's cube, 64 blocks) unless a renderer overrides them.

    /** Draws the block entity in block-local space (the origin at the block's lower north-west corner). */
    public abstract void render(T be, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay);
}
