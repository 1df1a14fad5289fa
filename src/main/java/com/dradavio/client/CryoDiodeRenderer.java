/*
 * Renders the diode's wheel: a standalone model baked into a reusable buffer and turned about the
 * vertical axis while the block entity reports flow. render advances an angle stored on the block
 * entity itself, at most once per game tick. It then orients by facing, spins around the block's
 * centre and draws. The baked buffer is rebuilt when either the brass sprite or the model's quad
 * list changes identity; clearBaked forces a rebuild.
 */
package com.dradavio.client;

import com.dradavio.blockentity.CryoDiodeBlockEntity;
import com.dradavio.blocks.CryoDiodeBlock;
import com.dradavio.client.render.BerBuffers;
import com.dradavio.client.render.LegacyBer;
import com.dradavio.client.render.Sprites;
import com.dradavio.client.render.StandaloneModels;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;

/**
 * A little wheel that turns while coolant flows through the diode,
 * oriented by the block's facing.
 */
public class CryoDiodeRenderer extends LegacyBer<CryoDiodeBlockEntity> {

    /** Degrees per tick while flowing. */
    private static final float SPEED = 2.5f;

    private record Meshes(
            TextureAtlasSprite atlasMark,
            List<BakedQuad> modelMark,
            BerBuffers.Baked wheel) {
    }

    private static Meshes meshes;

    private static BerBuffers.Baked wheelMesh() {
        TextureAtlasSprite atlasMark = Sprites.block(MachineParts.BRASS);
        List<BakedQuad> modelMark = StandaloneModels.quads(StandaloneModels.DIODE_WHEEL);
        // Comparing by identity catches both an atlas reload and a model reload.
        if (meshes == null || meshes.atlasMark() != atlasMark
                || meshes.modelMark() != modelMark) {
            meshes = new Meshes(atlasMark, modelMark, BerBuffers.bake(
                    (vc, pose) -> StandaloneModels.render(pose.last(), vc, modelMark,
                            1.0f, 1.0f, 1.0f, 0, OverlayTexture.NO_OVERLAY)));
        }
        return meshes.wheel();
    }

    public static void clearBaked() {
        meshes = null;
    }

    public CryoDiodeRenderer(BlockEntityRendererProvider.Context context) {
    }

    public int getViewDistance() {
        return 36;
    }

    @Override
    public void render(CryoDiodeBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        // Returns early when the state lacks FACING, because the facing is needed to orient the
        // wheel.
        if (be.getLevel() == null || !be.getBlockState().hasProperty(CryoDiodeBlock.FACING)) return;
        long now = be.getLevel().getGameTime();
        boolean turning = be.flowing(now);
        // Only the first frame of a tick advances the angle. A gap is capped at 3 ticks, so a
        // 10-tick gap adds 7.5°.
        if (now != be.wheelTick) {
            long delta = now - be.wheelTick;
            if (turning && delta > 0L) {
                be.wheelAngle = (be.wheelAngle + SPEED * Math.min(3L, delta)) % 360.0f;
            }
            be.wheelTick = now;
        }
        // A stopped wheel gets no partial-tick share, so it does not creep between frames.
        float angle = be.wheelAngle + (turning ? SPEED * partialTick : 0.0f);

        pose.pushPose();
        Quads.orient(pose, be.getFacing());
        // Translating to the centre and back makes the wheel turn in place rather than around a
        // corner.
        pose.translate(0.5f, 0.0f, 0.5f);
        pose.mulPose(Axis.YP.rotationDegrees(angle));
        pose.translate(-0.5f, 0.0f, -0.5f);
        wheelMesh().draw(buffers, Sheets.cutoutBlockSheet(), pose.last(), light, 0);
        pose.popPose();
    }
}
