package com.dradavio.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A small copper golem drawn inside block-entity renderers: placed by a position, a forward and an
 * up vector (so it can stand on walls, rings or ceilings), scaled, and posed by an {@link Anim} and
 * optional {@link Arms}.
 *
 * <p>The transform chain, which renderers that attach things to the hands rebuild on their own
 * (PrometheusCageRenderer.computeRodTip, AntigravityReactorRenderer, the archmage robe), is:
 * translate to {@code pos}; rotate into the (right, up, forward) basis; scale; flip about X (model
 * space has y down and the front at -z); move up 5 px to the hip; bow forward by {@code bow * 0.35}
 * rad; shoulders at x = -4 (right) / +4 (left), y = -6 px; each arm turned by
 * {@code rotationZYX(z, 0, x)}; the hand 1.5 px outward and 8.5 px down the arm. Keep them in step.
 */
public final class CopperGolemPuppet {

    /**
     * ensureModel bakes from this location, so createLayer's definition has to be registered under
     * it.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("golem_logix", "copper_golem_puppet"), "main");

    /** Body texture by oxidation stage: 0 fresh, 1 exposed, 2 weathered, 3 oxidized. */
    private static final Identifier[] TEXTURES = {
            Identifier.withDefaultNamespace("textures/entity/copper_golem/copper_golem.png"),
            Identifier.withDefaultNamespace("textures/entity/copper_golem/exposed_copper_golem.png"),
            Identifier.withDefaultNamespace("textures/entity/copper_golem/weathered_copper_golem.png"),
            Identifier.withDefaultNamespace("textures/entity/copper_golem/oxidized_copper_golem.png")};

    // Model proportions in pixels; the callers named in the class comment mirror these.
    private static final float HIP_Y = 5.0f;
    /**
     * Every proportion is in pixels and is divided by 16 before it goes into a translate.
     */
    private static final float SHOULDER_X = 4.0f;
    private static final float SHOULDER_Y = 6.0f;
    private static final float HAND_X = 1.5f;
    private static final float HAND_Y = 8.5f;
    private static final float LEG_X = 2.0f;
    private static final float BOW_FACTOR = 0.35f;

    /** Default arm pitch while carrying: forward and a little down, hands at chest height. */
    private static final float CARRY_ARM_X = -1.4f;
    /**
     * The right arm gets this value negated, so in the carry pose both arms roll inward toward the
     * load.
     */
    private static final float CARRY_ARM_Z = 0.22f;

    /**
     * Flips model space, which has y down and the front at -z, into the (right, up, forward)
     * basis. It is used again to stand the carried thing upright.
     */
    private static final Quaternionf ROT_X_180 = Axis.XP.rotationDegrees(180.0f);

    /**
     * Scratch objects shared by every call, so rendering must stay on one thread. The callers'
     * vectors are only read, never written.
     */
    private static final Vector3f SCRATCH_F = new Vector3f();
    private static final Vector3f SCRATCH_U = new Vector3f();
    private static final Vector3f SCRATCH_X = new Vector3f();
    private static final Vector3f SCRATCH_HAND = new Vector3f();
    private static final Vector3f SCRATCH_MID = new Vector3f();
    private static final Matrix3f SCRATCH_BASIS = new Matrix3f();
    private static final Quaternionf SCRATCH_QUAT = new Quaternionf();
    private static final Quaternionf SCRATCH_ARM = new Quaternionf();

    // baked part cache; re-baked when the entity model set is swapped
    private static EntityModelSet bakedFrom;
    private static ModelPart root;
    private static ModelPart body;
    private static ModelPart head;
    private static ModelPart rightArm;
    private static ModelPart leftArm;
    private static ModelPart rightLeg;
    private static ModelPart leftLeg;

    private CopperGolemPuppet() {}

    /**
     * @param phase    animation clock: the stride while walking, a slow idle clock otherwise
     * @param walking  swing legs (and free arms) in a walk cycle
     * @param carrying hold both arms forward and draw the carried callback between the hands
     * @param bow      forward lean of the upper body; the body turns by {@code bow * 0.35} rad
     */
    public record Anim(float phase, boolean walking, boolean carrying, float bow) {
    }

    /**
     * Explicit arm pose, in radians: {@code x} pitches the arm (negative raises it forward),
     * {@code z} rolls it outward (positive for the right arm, negative for the left).
     * {@code headYaw} turns the head, positive clockwise seen from above. A hand callback draws
     * in that hand's pose (model space, y down along the arm).
     */
    public record Arms(float rightX, float rightZ, float leftX, float leftZ, float headYaw,
                       @Nullable Consumer<PoseStack> rightHand, @Nullable Consumer<PoseStack> leftHand) {
        /**
         * For a pose with no hand callbacks.
         */
        public Arms(float rightX, float rightZ, float leftX, float leftZ, float headYaw) {
            this(rightX, rightZ, leftX, leftZ, headYaw, null, null);
        }
    }

    /**
     * The texOffs values index a 64 by 64 texture, so they must stay within the size passed to
     * LayerDefinition.create.
     */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition parts = mesh.getRoot();
        // Every part sits at its own pivot (hip, neck, shoulder); render places them, so all
        // part poses are zero.
        parts.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(0, 15).addBox(-4.0f, -6.0f, -3.0f, 8.0f, 6.0f, 6.0f), PartPose.ZERO);
        parts.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-4.0f, -5.0f, -5.0f, 8.0f, 5.0f, 10.0f)
                .texOffs(56, 0).addBox(-1.0f, -2.0f, -7.0f, 2.0f, 3.0f, 2.0f)
                .texOffs(37, 8).addBox(-1.0f, -8.0f, -1.0f, 2.0f, 3.0f, 2.0f)
                .texOffs(37, 0).addBox(-2.0f, -12.0f, -2.0f, 4.0f, 4.0f, 4.0f), PartPose.ZERO);
        parts.addOrReplaceChild("right_arm", CubeListBuilder.create()
                .texOffs(36, 16).addBox(-3.0f, -1.0f, -2.0f, 3.0f, 10.0f, 4.0f), PartPose.ZERO);
        parts.addOrReplaceChild("left_arm", CubeListBuilder.create()
                .texOffs(50, 16).addBox(0.0f, -1.0f, -2.0f, 3.0f, 10.0f, 4.0f), PartPose.ZERO);
        parts.addOrReplaceChild("right_leg", CubeListBuilder.create()
                .texOffs(0, 27).addBox(-2.0f, 0.0f, -2.0f, 4.0f, 5.0f, 4.0f), PartPose.ZERO);
        parts.addOrReplaceChild("left_leg", CubeListBuilder.create()
                .texOffs(16, 27).addBox(-2.0f, 0.0f, -2.0f, 4.0f, 5.0f, 4.0f), PartPose.ZERO);
        return LayerDefinition.create(mesh, 64, 64);
    }

    /**
     * This has to run before any part field is read, because invalidate leaves all of them null.
     */
    private static void ensureModel() {
        EntityModelSet current = Minecraft.getInstance().getEntityModels();
        // The parts are baked again whenever the client swaps in a different EntityModelSet
        // instance, not only on the first call.
        if (root == null || bakedFrom != current) {
            bakedFrom = current;
            root = current.bakeLayer(LAYER);
            body = root.getChild("body");
            head = root.getChild("head");
            rightArm = root.getChild("right_arm");
            leftArm = root.getChild("left_arm");
            rightLeg = root.getChild("right_leg");
            leftLeg = root.getChild("left_leg");
        }
    }

    /** Clearing root forces ensureModel to bake on the next render. */
    public static void invalidate() {
        bakedFrom = null;
        root = null;
        body = null;
        head = null;
        rightArm = null;
        leftArm = null;
        rightLeg = null;
        leftLeg = null;
    }

    public static void render(PoseStack pose, MultiBufferSource buffers, int light,
                              Vector3f pos, Vector3f fwd, Vector3f up, float scale,
                              float phase, boolean walking, boolean carrying, float bow, int variant) {
        // These overloads only fill in defaults: no carried callback, the arm pose taken from the
        // Anim, and nothing on the head.
        render(pose, buffers, light, pos, fwd, up, scale, new Anim(phase, walking, carrying, bow), variant, null, null, null);
    }

    public static void render(PoseStack pose, MultiBufferSource buffers, int light,
                              Vector3f pos, Vector3f fwd, Vector3f up, float scale,
                              Anim anim, int variant, @Nullable Consumer<PoseStack> carried) {
        render(pose, buffers, light, pos, fwd, up, scale, anim, variant, carried, null, null);
    }

    public static void render(PoseStack pose, MultiBufferSource buffers, int light,
                              Vector3f pos, Vector3f fwd, Vector3f up, float scale,
                              Anim anim, int variant, @Nullable Consumer<PoseStack> carried,
                              @Nullable Arms arms) {
        render(pose, buffers, light, pos, fwd, up, scale, anim, variant, carried, arms, null);
    }

    /**
     * @param carried drawn between the hands, upright, while {@code anim.carrying()}; ignored otherwise
     * @param arms    explicit arm pose, or null for the pose {@code anim} implies
     * @param onHead  drawn in the head's pose (model space: y down, front at -z, the neck at the
     *                origin, the head spanning x -4..4, y -5..0, z -5..5 px)
     */
    public static void render(PoseStack pose, MultiBufferSource buffers, int light,
                              Vector3f pos, Vector3f fwd, Vector3f up, float scale,
                              Anim anim, int variant, @Nullable Consumer<PoseStack> carried,
                              @Nullable Arms arms, @Nullable Consumer<PoseStack> onHead) {
        ensureModel();
        if (arms == null) arms = defaultArms(anim);
        // Out-of-range variants are clamped to the nearest stage, so -1 draws fresh copper and 7
        // draws oxidized.
        VertexConsumer vc = buffers.getBuffer(RenderTypes.entityCutout(TEXTURES[Mth.clamp(variant, 0, TEXTURES.length - 1)]));
        // While walking, stride runs from -1 to 1, so the legs swing up to 0.8 rad each way in
        // opposite directions.
        float stride = anim.walking() ? Mth.sin(anim.phase()) : 0.0f;

        pose.pushPose();
        pose.translate(pos.x, pos.y, pos.z);
        pose.mulPose(basis(fwd, up));
        pose.scale(scale, scale, scale);
        pose.mulPose(ROT_X_180);
        // Up to the hip pivot; a walking golem bobs half a pixel on each step.
        float bob = anim.walking() ? Math.abs(Mth.cos(anim.phase())) * 0.5f : 0.0f;
        // After the flip y points down, so the hip is reached with a negative offset. That is 5/16
        // = 0.3125 blocks, plus up to half a pixel of bob.
        pose.translate(0.0f, -(HIP_Y + bob) / 16.0f, 0.0f);

        // The legs are drawn before the bow is applied, so only the upper body leans.
        leg(pose, vc, light, rightLeg, -LEG_X, 0.8f * stride);
        leg(pose, vc, light, leftLeg, LEG_X, -0.8f * stride);

        // For example, a bow of 1 leans the body 0.35 rad, about 20 degrees.
        pose.mulPose(Axis.XP.rotation(anim.bow() * BOW_FACTOR));
        body.render(pose, vc, light, OverlayTexture.NO_OVERLAY);

        // The head gets its own push, so headYaw does not reach the arms.
        pose.pushPose();
        pose.translate(0.0f, -SHOULDER_Y / 16.0f, 0.0f);
        pose.mulPose(Axis.YP.rotation(arms.headYaw()));
        head.render(pose, vc, light, OverlayTexture.NO_OVERLAY);
        if (onHead != null) {
            pose.pushPose();
            onHead.accept(pose);
            pose.popPose();
        }
        pose.popPose();

        arm(pose, vc, light, rightArm, true, arms.rightX(), arms.rightZ(), arms.rightHand());
        arm(pose, vc, light, leftArm, false, arms.leftX(), arms.leftZ(), arms.leftHand());

        if (anim.carrying() && carried != null) {
            // Midway between the two hands, turned upright again so items and blocks stand up.
            handPoint(true, arms.rightX(), arms.rightZ(), SCRATCH_MID);
            handPoint(false, arms.leftX(), arms.leftZ(), SCRATCH_HAND);
            // This is the average of the two hands, converted from pixels to blocks in the same
            // step.
            SCRATCH_MID.add(SCRATCH_HAND).mul(0.5f / 16.0f);
            pose.pushPose();
            pose.translate(SCRATCH_MID.x, SCRATCH_MID.y, SCRATCH_MID.z);
            pose.mulPose(ROT_X_180);
            carried.accept(pose);
            pose.popPose();
        }
        pose.popPose();
    }

    /** The arm pose an {@link Anim} implies when no {@link Arms} are given. */
    private static Arms defaultArms(Anim anim) {
        if (anim.carrying()) {
            // Carrying takes priority over walking, so a walking carrier keeps its arms still.
            return new Arms(CARRY_ARM_X, -CARRY_ARM_Z, CARRY_ARM_X, CARRY_ARM_Z, 0.0f);
        }
        if (anim.walking()) {
            float swing = 0.6f * Mth.sin(anim.phase());
            // Each arm swings against the leg on its own side. The right leg gets +0.8 times
            // stride and the right arm -0.6 times stride.
            return new Arms(-swing, 0.08f, swing, -0.08f, 0.0f);
        }
        // Idle: arms hang with a slow sway, the head looks about a little.
        float sway = 0.05f * Mth.sin(anim.phase() * 0.5f);
        return new Arms(sway, 0.08f, -sway, -0.08f, 0.1f * Mth.sin(anim.phase() * 0.3f));
    }

    /** Rotation taking model +x/+y/+z to right/up/forward, with up made perpendicular to forward. */
    private static Quaternionf basis(Vector3f fwd, Vector3f up) {
        // The caller's vector is copied into scratch, so normalising does not touch it.
        Vector3f f = SCRATCH_F.set(fwd);
        // A zero forward would normalise to NaN; fall back to facing south.
        if (f.lengthSquared() < 1.0e-8f) f.set(0.0f, 0.0f, 1.0f);
        f.normalize();
        // This removes up's component along forward, so the two axes are perpendicular.
        float dot = up.dot(f);
        Vector3f u = SCRATCH_U.set(up.x - f.x * dot, up.y - f.y * dot, up.z - f.z * dot);
        if (u.lengthSquared() < 1.0e-8f) {
            // Forward along up: any perpendicular will do.
            u.set(Math.abs(f.y) < 0.9f ? 0.0f : 1.0f, Math.abs(f.y) < 0.9f ? 1.0f : 0.0f, 0.0f);
            dot = u.dot(f);
            u.sub(f.x * dot, f.y * dot, f.z * dot);
        }
        u.normalize();
        // Taking u × f keeps the basis right-handed, so the matrix is a pure rotation. For
        // example, up (0,1,0) and forward (0,0,1) give x = (1,0,0).
        Vector3f x = SCRATCH_X.set(u).cross(f).normalize();
        // JOML fills these nine values column by column, so the matrix columns are x, u and f.
        return SCRATCH_QUAT.setFromNormalized(SCRATCH_BASIS.set(
                x.x, x.y, x.z,
                u.x, u.y, u.z,
                f.x, f.y, f.z));
    }

    private static void leg(PoseStack pose, VertexConsumer vc, int light, ModelPart leg, float x, float pitch) {
        pose.pushPose();
        pose.translate(x / 16.0f, 0.0f, 0.0f);
        // A zero pitch is skipped rather than multiplying by an identity rotation.
        if (pitch != 0.0f) pose.mulPose(Axis.XP.rotation(pitch));
        leg.render(pose, vc, light, OverlayTexture.NO_OVERLAY);
        pose.popPose();
    }

    private static void arm(PoseStack pose, VertexConsumer vc, int light, ModelPart arm, boolean right,
                            float x, float z, @Nullable Consumer<PoseStack> hand) {
        // The right side is -x in model space, matching the shoulder offsets in the class comment.
        float side = right ? -1.0f : 1.0f;
        pose.pushPose();
        pose.translate(side * SHOULDER_X / 16.0f, -SHOULDER_Y / 16.0f, 0.0f);
        // mulPose consumes SCRATCH_ARM at once, so handPoint can reuse it afterwards.
        pose.mulPose(SCRATCH_ARM.rotationZYX(z, 0.0f, x));
        arm.render(pose, vc, light, OverlayTexture.NO_OVERLAY);
        if (hand != null) {
            pose.pushPose();
            // The hand offset is applied after the arm rotation, so the callback moves with the
            // arm.
            pose.translate(side * HAND_X / 16.0f, HAND_Y / 16.0f, 0.0f);
            hand.accept(pose);
            pose.popPose();
        }
        pose.popPose();
    }

    /** The hand's position in the bowed body space (pixels, y down), as arm() places it. */
    private static void handPoint(boolean right, float x, float z, Vector3f out) {
        float side = right ? -1.0f : 1.0f;
        // This mirrors arm(): the hand offset is rotated by the arm pose, then the shoulder offset
        // is added.
        out.set(side * HAND_X, HAND_Y, 0.0f)
                .rotate(SCRATCH_ARM.rotationZYX(z, 0.0f, x))
                .add(side * SHOULDER_X, -SHOULDER_Y, 0.0f);
    }
}
