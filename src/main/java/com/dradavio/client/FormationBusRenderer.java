/*
 * Animates a copper golem that pushes a carried block forward while a push cycle runs, and idles
 * with swaying arms and head otherwise. render gives up when the level is null or the block state
 * has no FACING property. It orients the pose to that facing and derives one eased progress value,
 * out, from be.push(partialTick). The golem's arm reach and bow and the carried block's position
 * and size all interpolate on out, so they stay in step.
 */
package com.dradavio.client;

import com.dradavio.blockentity.FormationBusBlockEntity;
import com.dradavio.client.render.BerBuffers;
import com.dradavio.client.render.LegacyBer;
import com.dradavio.client.render.PixelMesh;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

/**
 * Procedural dynamics for {@link FormationBusBlockEntity}: a copper golem that
 * shoves the carried block item forward while a push cycle runs, and idles with
 * swaying arms and head otherwise.
 */
public class FormationBusRenderer extends LegacyBer<FormationBusBlockEntity> {

    private static final float GOLEM_SCALE = 0.34f;
    private static final float GOLEM_Y = 3.2f;
    private static final float GOLEM_Z = 6.3f;
    /** Start position of the carried block, in pixels. */
    private static final float MOUTH_Y = 8.2f;
    private static final float MOUTH_Z = 2.8f;

    // Puppet placement: position, forward and up in block space.
    private static final org.joml.Vector3f GOLEM_POS =
            new org.joml.Vector3f(0.5f, 0.2f, GOLEM_Z / 16f);
    private static final org.joml.Vector3f FWD_NORTH = new org.joml.Vector3f(0f, 0f, -1f);
    private static final org.joml.Vector3f UP = new org.joml.Vector3f(0f, 1f, 0f);

    public FormationBusRenderer(BlockEntityRendererProvider.Context context) {
    }

    public int getViewDistance() {
        return 32;
    }

    @Override
    public void render(FormationBusBlockEntity be, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        if (be.getLevel() == null) return;
        if (!be.getBlockState().hasProperty(DirectionalBlock.FACING)) return;
        Direction facing = be.getBlockState().getValue(DirectionalBlock.FACING);
        int front = MachineParts.frontLight(be.getLevel(), be.getBlockPos(), facing);
        float time = (be.getLevel().getGameTime() % 72000L) + partialTick;

        ItemStack carrying = be.carrying();
        float push = be.push(partialTick);                               // 0..1 over the cycle
        // drive maps push 0.2–0.85 onto 0–1; before 0.2 nothing moves and after 0.85 the block
        // stays fully out. Example: push 0.525 gives drive 0.5, and smoothstep gives out 0.5.
        float drive = Mth.clamp((push - 0.2f) / 0.65f, 0f, 1f);          // shove 0.2→0.85
        float out = PixelMesh.smoothstep(drive);
        boolean holding = !carrying.isEmpty();

        pose.pushPose();
        Quads.orient(pose, facing);

        // Arms reach from -0.90 to -1.65 as out rises. Past push 0.85 they pull back by up to
        // 0.60, ending at -1.05 when push is 1.
        float armX = holding
                ? -0.90f - 0.75f * out + (push > 0.85f ? 0.60f * (push - 0.85f) / 0.15f : 0f) // shove deep, retract
                : -0.25f + 0.05f * Mth.sin(time * 0.08f);                                      // idle: arms down at sides
        float headYaw = holding ? 0f : Mth.sin(time * 0.03f) * 0.4f;                            // attend while waiting
        // Both arms share the same X; the ±0.18 values place them on either side.
        CopperGolemPuppet.Arms arms = new CopperGolemPuppet.Arms(armX, 0.18f, armX, -0.18f, headYaw);
        CopperGolemPuppet.Anim anim = new CopperGolemPuppet.Anim(time * 0.1f, false, false,
                holding ? 0.15f + 0.35f * out : 0f);

        CopperGolemPuppet.render(pose, buffers, front, GOLEM_POS, FWD_NORTH, UP,
                GOLEM_SCALE, anim, 0, null, arms);

        // the carried block: moved from (y 8.2, z 2.8) to (y 8, z −8), growing as it's pushed
        if (holding && carrying.getItem() instanceof BlockItem blockItem) {
            BlockState state = blockItem.getBlock().defaultBlockState();
            float size = Mth.lerp(out, 0.45f, 1.0f);
            // At out 1 the block centre reaches z = -0.5 blocks, half a block past the front face,
            // at full size.
            float cy = Mth.lerp(out, MOUTH_Y, 8.0f) / 16f;
            float cz = Mth.lerp(out, MOUTH_Z, -8.0f) / 16f;
            pose.pushPose();
            pose.translate(0.5f, cy, cz);
            pose.scale(size, size, size);
            // Translating back by half a block after scaling keeps the shrunken block centred on
            // (0.5, cy, cz).
            pose.translate(-0.5f, -0.5f, -0.5f);
            BerBuffers.block(buffers, state, pose, front);
            pose.popPose();
        }

        pose.popPose();
    }

    @Override
    public AABB getRenderBoundingBox(FormationBusBlockEntity be) {
        // One block of margin covers the carried block, which reaches as far as z = -1 at full
        // push.
        return new AABB(be.getBlockPos()).inflate(1.0);
    }
}
