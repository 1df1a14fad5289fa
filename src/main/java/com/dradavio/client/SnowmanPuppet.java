/*
 * Draws a snow golem posed from code rather than by a living entity. It bakes the vanilla snow
 * golem layer and caches its parts in static fields, then renders them at a caller-given position,
 * yaw, scale and Pose. The arms are aimed from fixed shoulder points at hand targets. The body and
 * head are drawn in the model's flipped part space, and the head can be swapped for a carved
 * pumpkin or another block model. Two optional callbacks receive the pose stack at the hold point
 * and in head space, so callers can draw carried or worn objects with the golem. The part cache
 * and scratch objects are shared by every call, so render calls must not overlap.
 */
package com.dradavio.client;

import com.dradavio.client.render.BerBuffers;
import com.dradavio.client.render.StandaloneModels;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class SnowmanPuppet {

    public enum Head { SNOW, PUMPKIN, ATLANT }

    private static final Identifier TEXTURE =
            Identifier.withDefaultNamespace("textures/entity/snow_golem/snow_golem.png");

    private static final Quaternionf ROT_X_180 = Axis.XP.rotationDegrees(180.0f);
    private static final Quaternionf ROT_Y_180 = Axis.YP.rotationDegrees(180.0f);
    /**
     * Every arm call overwrites these, so nothing may keep a reference to them between calls.
     */
    private static final Vector3f SCRATCH_DIR = new Vector3f();
    private static final Quaternionf SCRATCH_QUAT = new Quaternionf();

    /**
     * Shoulder points are in model pixels, mirrored in X, and arm divides them by 16 to get block
     * units.
     */
    private static final Vector3f LEFT_SHOULDER = new Vector3f(5.0f, 18.0f, 0.0f);
    private static final Vector3f RIGHT_SHOULDER = new Vector3f(-5.0f, 18.0f, 0.0f);

    // Hand targets in model pixels. Held cube is rendered at HOLD_CENTER.
    public static final Vector3f HOLD_LEFT = new Vector3f(3.2f, 13.5f, 9.0f);
    public static final Vector3f HOLD_RIGHT = new Vector3f(-3.2f, 13.5f, 9.0f);
    public static final Vector3f HOLD_CENTER = new Vector3f(0.0f, 13.5f, 9.5f);

    /**
     * From the left shoulder (5,18,0), this target gives the direction (4,-9,1.5), so the arms
     * hang down and outward.
     */
    public static final Vector3f REST_LEFT = new Vector3f(9.0f, 9.0f, 1.5f);
    public static final Vector3f REST_RIGHT = new Vector3f(-9.0f, 9.0f, 1.5f);

    // baked part cache; re-baked when the entity model set is swapped
    private static EntityModelSet bakedFrom;
    private static ModelPart root;
    private static ModelPart headPart;
    private static ModelPart upperPart;
    private static ModelPart lowerPart;
    private static ModelPart leftArmPart;
    private static ModelPart rightArmPart;

    private SnowmanPuppet() {}

    /**
     * bob is in pixels, squash is a unitless stretch, head angles are in degrees, and the hands
     * are hand targets in model pixels; holding also tilts the head by 8 degrees of pitch.
     */
    public record Pose(float bob, float squash, float headYaw, float headPitch,
                       Vector3f leftHand, Vector3f rightHand) {
        public static Pose holding(float bob) {
            return new Pose(bob, 0.0f, 0.0f, 8.0f, HOLD_LEFT, HOLD_RIGHT);
        }
        public static Pose rest() {
            return new Pose(0.0f, 0.0f, 0.0f, 0.0f, REST_LEFT, REST_RIGHT);
        }
    }

    /**
     * The model set is compared by identity, so baking happens on the first call and again only
     * after Minecraft hands out a different set.
     */
    private static void ensureModel() {
        EntityModelSet current = Minecraft.getInstance().getEntityModels();
        if (root == null || bakedFrom != current) {
            bakedFrom = current;
            root = current.bakeLayer(ModelLayers.SNOW_GOLEM);
            headPart = root.getChild("head");
            upperPart = root.getChild("upper_body");
            lowerPart = root.getChild("lower_body");
            leftArmPart = root.getChild("left_arm");
            rightArmPart = root.getChild("right_arm");
        }
    }

    /**
     * The next render re-bakes even if the model set is unchanged.
     */
    public static void invalidate() {
        bakedFrom = null;
        root = null;
        headPart = null;
        upperPart = null;
        lowerPart = null;
        leftArmPart = null;
        rightArmPart = null;
    }

    public static void render(PoseStack pose, MultiBufferSource buffers, int light,
                              Vector3f pos, float yawDeg, float scale, Head head, Pose p,
                              @Nullable Consumer<PoseStack> held) {
        render(pose, buffers, light, pos, yawDeg, scale, head, p, held, null);
    }

    public static void render(PoseStack pose, MultiBufferSource buffers, int light,
                              Vector3f pos, float yawDeg, float scale, Head head, Pose p,
                              @Nullable Consumer<PoseStack> held, @Nullable Consumer<PoseStack> onHead) {
        ensureModel();
        pose.pushPose();
        pose.translate(pos.x, pos.y, pos.z);
        pose.mulPose(Axis.YP.rotationDegrees(yawDeg));
        pose.scale(scale, scale, scale);
        // This runs after the scale, so the bob is scaled too: bob 8 at scale 2 lifts the golem by
        // one block.
        pose.translate(0.0f, p.bob() / 16.0f, 0.0f);
        if (p.squash() != 0.0f) {
            // Squash 0.2 gives (1.1, 0.8, 1.1), so height drops while width grows, keeping the
            // volume near 0.97.
            pose.scale(1.0f + p.squash() * 0.5f, 1.0f - p.squash(), 1.0f + p.squash() * 0.5f);
        }

        VertexConsumer vc = buffers.getBuffer(RenderTypes.entityCutout(TEXTURE));

        // The arms are drawn before the flip below, in upright space, because their shoulders and
        // targets are given with Y up.
        arm(pose, vc, light, leftArmPart, LEFT_SHOULDER, p.leftHand());
        arm(pose, vc, light, rightArmPart, RIGHT_SHOULDER, p.rightHand());

        pose.pushPose();
        // Part geometry is authored Y-down, and the X flip turns it upright. In flipped space,
        // -1.5 is a rise of 1.5 blocks.
        pose.mulPose(ROT_X_180);
        pose.translate(0.0f, -1.5f, 0.0f);
        // The angles are negated because of the flip. The upper body follows at a quarter of the
        // head yaw, so a headYaw of 40 turns it 10 degrees. These values stay on the shared parts
        // until the next render.
        headPart.yRot = -p.headYaw() * Mth.DEG_TO_RAD;
        headPart.xRot = -p.headPitch() * Mth.DEG_TO_RAD;
        upperPart.yRot = headPart.yRot * 0.25f;
        lowerPart.render(pose, vc, light, OverlayTexture.NO_OVERLAY);
        upperPart.render(pose, vc, light, OverlayTexture.NO_OVERLAY);
        if (head == Head.SNOW) {
            headPart.render(pose, vc, light, OverlayTexture.NO_OVERLAY);
        } else {
            pose.pushPose();
            // Applying the head's pivot and rotation lets a replacement head follow headYaw and
            // headPitch.
            headPart.translateAndRotate(pose);
            pose.translate(0.0f, -0.25f, 0.0f);
            // turn the flipped part space back so the block-model head renders upright
            pose.mulPose(ROT_X_180);
            pose.mulPose(ROT_Y_180);
            if (head == Head.PUMPKIN) {
                // 0.625 is 10 pixels; the -0.5 shift centres the 0..1 block model on the head
                // pivot.
                pose.scale(0.625f, 0.625f, 0.625f);
                pose.translate(-0.5f, -0.5f, -0.5f);
                BerBuffers.block(buffers, Blocks.CARVED_PUMPKIN.defaultBlockState(), pose, light);
            } else {
                pose.scale(1.2f, 1.2f, 1.2f);
                pose.translate(-0.5f, -0.59375f, -0.375f);
                StandaloneModels.render(pose.last(), buffers.getBuffer(Sheets.cutoutBlockSheet()),
                        AtlantHeadRenderer.HEAD, 1.0f, 1.0f, 1.0f, light, OverlayTexture.NO_OVERLAY);
            }
            pose.popPose();
        }
        if (onHead != null) {
            pose.pushPose();
            // onHead receives head space still flipped, not the upright space the replacement
            // heads use.
            headPart.translateAndRotate(pose);
            onHead.accept(pose);
            pose.popPose();
        }
        pose.popPose();

        if (held != null) {
            pose.pushPose();
            // The held object is drawn after the flip is popped, so it is upright but still under
            // the yaw, scale, bob and squash.
            pose.translate(HOLD_CENTER.x / 16.0f, HOLD_CENTER.y / 16.0f, HOLD_CENTER.z / 16.0f);
            held.accept(pose);
            pose.popPose();
        }

        pose.popPose();
    }

    // points the arm cube's +X axis from the shoulder toward the hand target
    private static void arm(PoseStack pose, VertexConsumer vc, int light, ModelPart arm,
                            Vector3f shoulder, Vector3f hand) {
        Vector3f d = SCRATCH_DIR.set(hand).sub(shoulder);
        // When the hand equals the shoulder, there is no direction, so +X is used to keep
        // normalize away from zero length.
        if (d.lengthSquared() < 1.0e-4f) d.set(1.0f, 0.0f, 0.0f);
        d.normalize();

        pose.pushPose();
        pose.translate(shoulder.x / 16.0f, shoulder.y / 16.0f, shoulder.z / 16.0f);
        // This rotates the arm's +X onto d. For HOLD_LEFT, d before normalizing is (-1.8,-4.5,9),
        // which points forward and down.
        pose.mulPose(SCRATCH_QUAT.rotationTo(1.0f, 0.0f, 0.0f, d.x, d.y, d.z));
        // clear the baked pivot and rotation; the pose stack supplies both
        arm.z = 0.0f;
        arm.y = 0.0f;
        arm.x = 0.0f;
        arm.zRot = 0.0f;
        arm.yRot = 0.0f;
        arm.xRot = 0.0f;
        arm.render(pose, vc, light, OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }
}
