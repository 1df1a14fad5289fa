/*
 * Animates five stacked fins on a cooling block. Each frame it blends the block entity's speed and
 * phase between ticks, then moves each fin by a squeeze toward the middle fin plus a per-fin wave
 * lag. It draws one shared pre-baked fin mesh at each shifted height. finMesh builds that mesh
 * lazily and keeps it in a static cache keyed on the brass sprite and fin quads it was baked from,
 * and clearBaked drops the cache so the next frame rebuilds it.
 */
package com.dradavio.client;

import com.dradavio.blockentity.CoolingCoprocessorBlockEntity;
import com.dradavio.client.render.BerBuffers;
import com.dradavio.client.render.LegacyBer;
import com.dradavio.client.render.Sprites;
import com.dradavio.client.render.StandaloneModels;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

public class CoolingCoprocessorRenderer extends LegacyBer<CoolingCoprocessorBlockEntity> {
    public static final Identifier FIN = StandaloneModels.FIN;

    /**
     * Resting fin heights in pixels (sixteenths of a block), 2 px apart; CENTER is the middle one,
     * so that fin never moves with the squeeze.
     */
    private static final float[] REST   = { 3.5f, 5.5f, 7.5f, 9.5f, 11.5f };
    private static final float    CENTER = 7.5f;
    /**
     * Shared by every instance of this renderer; null until the first frame and again after
     * clearBaked.
     */
    private static Meshes meshes;

    // Cached fin mesh, rebaked whenever the atlas sprite or model quads change.
    private record Meshes(TextureAtlasSprite atlasMark, List<BakedQuad> modelMark, BerBuffers.Baked fin) {
    }

    private static BerBuffers.Baked finMesh() {
        TextureAtlasSprite atlasMark = Sprites.block(MachineParts.BRASS);
        List<BakedQuad> modelMark = StandaloneModels.quads(FIN);
        // Compares by reference, so a different sprite object or quad list forces a rebake even if
        // its contents are equal.
        if (meshes == null || meshes.atlasMark() != atlasMark || meshes.modelMark() != modelMark) {
            meshes = new Meshes(
                    atlasMark, modelMark,
                    BerBuffers.bake((vc, p) -> StandaloneModels.render(p.last(), vc, modelMark, 1f, 1f, 1f,
                            0, OverlayTexture.NO_OVERLAY)));
        }
        return meshes.fin();
    }

    public static void clearBaked() {
        meshes = null;
    }

    public CoolingCoprocessorRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public int getViewDistance() {
        return 36;
    }

    @Override
    public void render(CoolingCoprocessorBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        // Blending the previous and current tick values by partialTick keeps the motion smooth
        // between ticks.
        float speed = Mth.lerp(partialTick, be.speedPrev, be.speed);
        float phase = Mth.lerp(partialTick, be.phasePrev, be.phase);

        // How far the fins are pulled toward the center this frame.
        float squeeze = (1f - Mth.cos(phase)) * 0.5f * speed;

        BerBuffers.Baked fin = finMesh();
        RenderType cutout = Sheets.cutoutBlockSheet();
        for (int i = 0; i < REST.length; i++) {
            // Moves each fin up to 70% of its distance toward CENTER. At phase π and speed 1,
            // squeeze is 1, so the bottom fin goes from 3.5 to 3.5 + 4 × 0.7 = 6.3 px.
            float y = REST[i] + (CENTER - REST[i]) * 0.70f * squeeze;
            // A sine wave shifted 0.35 rad per fin, so the fins ripple one after another; its
            // amplitude is 0.35 px at speed 1.
            float lag = Mth.sin(phase - i * 0.35f) * 0.35f * speed;

            // Push and pop keep each fin's translation from adding onto the next one.
            pose.pushPose();
            // Divides by 16 to turn pixels into block units.
            pose.translate(0, (y + lag) / 16f, 0);
            fin.draw(buffers, cutout, pose.last(), light, 0);
            pose.popPose();
        }
    }
}
