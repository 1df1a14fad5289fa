package com.dradavio.client;

import com.dradavio.blockentity.AnnihilationBusBlockEntity;
import com.dradavio.client.render.BerBuffers;
import com.dradavio.client.render.LegacyBer;
import com.dradavio.client.render.PixelMesh;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.function.Consumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.phys.AABB;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Procedural dynamics for {@link AnnihilationBusBlockEntity}: a copper golem on the bus holding the
 * tool from its tool slot. It chops while the bus is mining, pokes forward after a use and lunges
 * after an attack, and idles otherwise; the temper upgrade shows as a brass belt.
 */
public class AnnihilationBusRenderer extends LegacyBer<AnnihilationBusBlockEntity> {

    private static final float GOLEM_SCALE = 0.34f;

    // Puppet placement: position, forward and up in block space (the same station as the
    // formation bus golem).
    private static final Vector3f GOLEM_POS = new Vector3f(0.5f, 0.2f, 6.3f / 16f);
    private static final Vector3f FWD_NORTH = new Vector3f(0f, 0f, -1f);
    private static final Vector3f UP = new Vector3f(0f, 1f, 0f);

    /** Ticks a use or attack motion lasts after lastUse. */
    private static final float USE_TICKS = 8f;

    /** Turns a held item so its top points out of the fist and it is seen side-on. */
    private static final Quaternionf TOOL_X = Axis.XP.rotationDegrees(-90f);
    private static final Quaternionf TOOL_Y = Axis.YP.rotationDegrees(90f);
    private static final float TOOL_SCALE = 0.6f;

    /** The puppet basis for FWD_NORTH/UP is a half turn about Y; the belt rebuilds that chain. */
    private static final Quaternionf ROT_Y_180 = Axis.YP.rotationDegrees(180f);
    private static final Quaternionf ROT_X_180 = Axis.XP.rotationDegrees(180f);

    public AnnihilationBusRenderer(BlockEntityRendererProvider.Context context) {
    }

    public int getViewDistance() {
        // The golem is drawn out to 32 blocks.
        return 32;
    }

    @Override
    public void render(AnnihilationBusBlockEntity be, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        Level level = be.getLevel();
        if (level == null) return;
        // This returns early when the state has no FACING property, for example during a block
        // swap.
        if (!be.getBlockState().hasProperty(DirectionalBlock.FACING)) return;
        Direction facing = be.getBlockState().getValue(DirectionalBlock.FACING);
        int front = MachineParts.frontLight(level, be.getBlockPos(), facing);
        // Game time wraps every 72000 ticks so the float time keeps its precision.
        float time = (level.getGameTime() % 72000L) + partialTick;

        // 1 just after a use or attack, fading to 0 over USE_TICKS; a lastUse in the future (a
        // time reset) counts as long ago.
        float since = (level.getGameTime() - be.lastUse()) + partialTick;
        // E.g. since = 2 ticks gives use = 1 - 2/8 = 0.75.
        float use = since >= 0f && since < USE_TICKS ? 1f - since / USE_TICKS : 0f;

        float rightX;
        float bow;
        float headYaw = 0f;
        if (be.swinging()) {
            // Mining: the tool arm chops from raised to level, about twice a second.
            float chop = 0.5f + 0.5f * Mth.sin(time * 0.6f);
            // chop lies in 0..1, so the arm swings between -1.2 and -2.3 and the bow between 0.35
            // and 0.15.
            rightX = -1.2f - 1.1f * chop;
            bow = 0.15f + 0.2f * (1f - chop);
        } else if (use > 0f && be.mode() == AnnihilationBusBlockEntity.ATTACK) {
            // A lunge: the arm thrusts out and the body leans in.
            rightX = -1.1f - 0.6f * use;
            bow = 0.1f + 0.35f * use;
        } else if (use > 0f) {
            // A use: a short poke forward.
            rightX = -1.1f - 0.35f * use;
            bow = 0.1f + 0.1f * use;
        } else {
            // Idle: the tool held low, head looking about.
            rightX = -0.45f + 0.05f * Mth.sin(time * 0.08f);
            bow = 0f;
            headYaw = Mth.sin(time * 0.03f) * 0.4f;
        }
        // The left arm shares the idle sway but is 1.3 rad out of phase, so the arms never move in
        // step.
        float leftX = -0.25f + 0.05f * Mth.sin(time * 0.08f + 1.3f);

        ItemStack tool = be.getTool().getItem(0);
        // No tool means no hand callback, so the golem holds nothing.
        Consumer<PoseStack> toolHand = tool.isEmpty() ? null : hp -> {
            hp.mulPose(TOOL_X);
            hp.mulPose(TOOL_Y);
            hp.scale(TOOL_SCALE, TOOL_SCALE, TOOL_SCALE);
            // The tool is lit with the same front light as the golem, so both shade alike.
            BerBuffers.item(buffers, tool, ItemDisplayContext.FIXED, front, hp, level, 0);
        };
        CopperGolemPuppet.Arms arms = new CopperGolemPuppet.Arms(rightX, 0.14f, leftX, -0.14f, headYaw, toolHand, null);
        CopperGolemPuppet.Anim anim = new CopperGolemPuppet.Anim(time * 0.1f, false, false, bow);

        // The push/pop pair keeps the facing rotation from leaking into later renders.
        pose.pushPose();
        // Every offset below is in the oriented frame, where local north points along the facing.
        Quads.orient(pose, facing);
        CopperGolemPuppet.render(pose, buffers, front, GOLEM_POS, FWD_NORTH, UP, GOLEM_SCALE, anim, 0, null, arms);
        if (be.belted()) renderBelt(pose, buffers, front, bow);
        pose.popPose();
    }

    /** A brass belt with a buckle round the golem's waist, following the puppet's bow. */
    private static void renderBelt(PoseStack pose, MultiBufferSource buffers, int light, float bow) {
        VertexConsumer vc = buffers.getBuffer(RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS));
        pose.pushPose();
        pose.translate(GOLEM_POS.x, GOLEM_POS.y, GOLEM_POS.z);
        // These steps must stay in the puppet's order (translate, half turn Y, scale, half turn
        // X), or the belt leaves the waist.
        pose.mulPose(ROT_Y_180);
        pose.scale(GOLEM_SCALE, GOLEM_SCALE, GOLEM_SCALE);
        pose.mulPose(ROT_X_180);
        pose.translate(0f, -0.3125f, 0f);
        // The belt tilts by 0.35 of the bow, so it follows the lean without matching it fully.
        pose.mulPose(Axis.XP.rotation(bow * 0.35f));
        PoseStack.Pose p = pose.last();
        // Belt 8.6 wide and 6.6 deep; the buckle's z range -3.7..-3.2 sits just outside the -3.3
        // front face.
        PixelMesh.box(vc, p, -4.3f, -1.7f, -3.3f, 4.3f, -0.5f, 3.3f, MachineParts.BRASS, 0xFFD8B060, light);
        PixelMesh.box(vc, p, -1.1f, -2.0f, -3.7f, 1.1f, -0.2f, -3.2f, MachineParts.BRASS, MachineParts.LIGHT_BRASS, light);
        pose.popPose();
    }

    @Override
    public AABB getRenderBoundingBox(AnnihilationBusBlockEntity be) {
        // The raised tool can reach past the block, so the bounds are inflated by one block.
        return new AABB(be.getBlockPos()).inflate(1.0);
    }
}
