package com.dradavio.client;

import com.dradavio.blockentity.AtlantHeadBlockEntity;
import com.dradavio.blocks.AtlantBlock;
import com.dradavio.client.render.BerBuffers;
import com.dradavio.client.render.LegacyBer;
import com.dradavio.client.render.StandaloneModels;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * The atlant's head on the upper half of the block, turned on its neck to follow the local player
 * as {@link AtlantHeadBlockEntity} eases it.
 */
public class AtlantHeadRenderer extends LegacyBer<AtlantHeadBlockEntity> {

    /** The head's standalone model, also worn by snowmen and the mainframe's embedded atlants. */
    public static final Identifier HEAD = StandaloneModels.ATLANT_HEAD;

    /** The neck pivot in the head model, in blocks: centred, 6 px up. */
    private static final float PIVOT_Y = 0.375f;

    /** The model list is identity-compared, so a model reload rebakes the head. */
    private record Meshes(List<BakedQuad> modelMark, BerBuffers.Baked head) {
    }

    /**
     * One cache shared by every atlant head; clearBaked empties it and headMesh refills it on the
     * next draw.
     */
    private static Meshes meshes;

    private static BerBuffers.Baked headMesh() {
        List<BakedQuad> modelMark = StandaloneModels.quads(HEAD);
        // A model reload hands back a new quad list, so the reference check alone is enough to
        // notice it and bake again.
        if (meshes == null || meshes.modelMark() != modelMark) {
            meshes = new Meshes(modelMark, BerBuffers.bake(
                    (vc, pose) -> StandaloneModels.render(pose.last(), vc, modelMark,
                            1.0f, 1.0f, 1.0f, 0, OverlayTexture.NO_OVERLAY)));
        }
        return meshes.head();
    }

    /**
     * Drops the baked head so the next render bakes it again from the current model.
     */
    public static void clearBaked() {
        meshes = null;
    }

    public AtlantHeadRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public int getViewDistance() {
        // Heads farther than 48 blocks from the camera are not drawn.
        return 48;
    }

    @Override
    public void render(AtlantHeadBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        // A state without FACING (a block swapped out mid-frame) is skipped.
        if (be.getLevel() == null || !be.getBlockState().hasProperty(AtlantBlock.FACING)) return;
        Direction facing = be.getBlockState().getValue(AtlantBlock.FACING);
        // Yaw goes through wrapDegrees so a turn across +-180 takes the short way.
        float yaw = be.yawPrev + Mth.wrapDegrees(be.yaw - be.yawPrev) * partialTick;
        float pitch = Mth.lerp(partialTick, be.pitchPrev, be.pitch);

        pose.pushPose();
        // The facing turn comes first, so the neck yaw and pitch below act in the frame of the way
        // the block faces.
        Quads.faceModel(pose, facing);
        // Turn about the neck: yaw is Minecraft's (clockwise from above), so it is negated for
        // the Y rotation; a positive pitch looks up.
        pose.translate(0.5f, PIVOT_Y, 0.5f);
        // Yaw is multiplied before pitch, so the head nods about its own X axis first and is then
        // turned about the vertical.
        pose.mulPose(Axis.YP.rotationDegrees(-yaw));
        pose.mulPose(Axis.XP.rotationDegrees(pitch));
        // Moving back after the rotations makes the neck pivot the fixed point of the turn.
        pose.translate(-0.5f, -PIVOT_Y, -0.5f);
        headMesh().draw(buffers, Sheets.cutoutBlockSheet(), pose.last(), light, 0);
        pose.popPose();
    }
}
