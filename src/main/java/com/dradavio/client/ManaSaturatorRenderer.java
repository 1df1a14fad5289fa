package com.dradavio.client;

import com.dradavio.blockentity.ManaSaturatorBlockEntity;
import com.dradavio.blocks.ManaSaturatorBlock;
import com.dradavio.client.render.BerBuffers;
import com.dradavio.client.render.LegacyBer;
import com.dradavio.client.render.PixelMesh;
import com.dradavio.client.render.Sprites;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Renderer for the mana saturator. When formed it draws the two liquid columns, the smith golem, the item on the
 * anvil, the carrier, the cooler fans and the lamp golem. When not formed it only draws the item on the manual
 * anvil, including the end rod ritual with its orbiting reagents.
 */
public class ManaSaturatorRenderer extends LegacyBer<ManaSaturatorBlockEntity> {

    private static final Identifier LIQUID =
            Identifier.fromNamespaceAndPath("golem_logix", "textures/entity/saturator_liquid.png");
    private static final Identifier PRESS =
            Identifier.fromNamespaceAndPath("golem_logix", "textures/entity/saturator_press.png");
    /** Vanilla iron golem texture. */
    private static final Identifier GOLEM =
            Identifier.withDefaultNamespace("textures/entity/iron_golem/iron_golem.png");

    private static final float GOLEM_SCALE = 0.20F;

    /** Top surface of the anvil, in renderer-local pixels. */
    static final float ANVIL_TOP = 29.5F;

    /** The smith's depth in front of the controller face, in renderer-local pixels. */
    private static final float GOLEM_Z = 11.2F;

    /** Depth in front of the face at which the held item sits on the anvil. */
    static final float ITEM_Z = 6.2F;

    private final ModelPart golem, head, rightArm, leftArm, rightLeg, leftLeg;

    /** Pre-allocated fan-rotation scratch, reused for every fan. */
    private static final org.joml.Quaternionf SCRATCH_FAN_QUAT = new org.joml.Quaternionf();
    private static final com.mojang.blaze3d.vertex.PoseStack SCRATCH_FAN_POSE =
            new com.mojang.blaze3d.vertex.PoseStack();

    /** Cached orbiting-reagent stacks, allocated once and reused instead of per frame. */
    private static net.minecraft.world.item.ItemStack orbitEye, orbitTear, orbitNetherite;
    /** Cached baked fan mesh. Fan rotation is applied per instance through a pose offset, not baked into the vertices. */
    private static BerBuffers.Baked fanMesh;

    /** Cached poppy mesh held by the idle golem; rebaked when the block atlas sprite changes. */
    private static net.minecraft.client.renderer.texture.TextureAtlasSprite poppyAtlasMark;
    private static BerBuffers.Baked poppyMesh;

    private static BerBuffers.Baked poppyMesh() {
        var mark = Sprites.block(MachineParts.BRASS);
        // The sprite identity serves as an atlas marker: after a resource reload the atlas hands
        // out a new sprite object, which forces a rebake of the poppy mesh.
        if (poppyMesh == null || poppyAtlasMark != mark) {
            poppyAtlasMark = mark;
            var state = net.minecraft.world.level.block.Blocks.POPPY.defaultBlockState();
            poppyMesh = BerBuffers.bake((vc, pose) -> com.dradavio.client.render.BlockQuads.draw(
                    pose.last(), vc, state, 0, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY));
        }
        return poppyMesh;
    }

    /** Drops the cached meshes so they are rebaked on next use. */
    public static void clearBaked() {
        fanMesh = null;
        poppyAtlasMark = null;
        poppyMesh = null;
    }

    /** Four tilted blades plus a hub, baked once. */
    private static BerBuffers.Baked fanMesh() {
        if (fanMesh == null) {
            fanMesh = BerBuffers.bake((vc, pose) -> {
                for (int b = 0; b < 4; b++) {
                    pose.pushPose();
                    pose.mulPose(Axis.YP.rotationDegrees(b * 90f));
                    pose.mulPose(Axis.XP.rotationDegrees(14f));
                    Quads.box(vc, pose.last(), -0.03f, -0.006f, 0.04f, 0.03f, 0.006f, 0.19f,
                            0.10f, 0.10f, 0.40f, 0.90f, 0xFFFFFFFF, 0);
                    pose.popPose();
                }
                Quads.box(vc, pose.last(), -0.045f, -0.010f, -0.045f, 0.045f, 0.020f, 0.045f,
                        0.60f, 0.60f, 0.90f, 0.90f, 0xFFFFE6A0, 0);
            });
        }
        return fanMesh;
    }

    public ManaSaturatorRenderer(BlockEntityRendererProvider.Context context) {
        this.golem = context.bakeLayer(ModelLayers.IRON_GOLEM);
        this.head = golem.getChild("head");
        this.rightArm = golem.getChild("right_arm");
        this.leftArm = golem.getChild("left_arm");
        this.rightLeg = golem.getChild("right_leg");
        this.leftLeg = golem.getChild("left_leg");
    }

    // ---- renderer-local pixel mapping to block units (x mirrored around 32, y offset by 32) ----
    static float lx(float localX) {
        // Local X runs in the opposite direction to block X, so pixel 32 maps to 0 and pixel 16
        // maps to 1.
        return (32 - localX) / 16;
    }

    static float ly(float localY) {
        return (localY - 32) / 16;
    }

    static float lz(float s) {
        return s / 16;
    }

    @Override
    public AABB getRenderBoundingBox(ManaSaturatorBlockEntity be) {
        BlockPos origin = be.getBlockPos();
        var state = be.getBlockState();
        // The render box grows to the whole structure only when the block is formed and has a
        // facing. In every other case it covers the controller block alone.
        if (!state.hasProperty(ManaSaturatorBlock.FORMED) || !state.getValue(ManaSaturatorBlock.FORMED)
                || !state.hasProperty(ManaSaturatorBlock.FACING)) {
            return new AABB(origin);
        }
        AABB box = new AABB(origin);
        for (BlockPos cell : com.dradavio.system.SaturatorStructure.cells(
                origin, state.getValue(ManaSaturatorBlock.FACING))) {
            box = box.minmax(new AABB(cell));
        }
        // The half-block inflate gives room for geometry that pokes past the cells, such as the
        // fans and the lamp golem.
        return box.inflate(0.5);
    }

    public int getViewDistance() {
        return 96;
    }

    @Override
    public void render(ManaSaturatorBlockEntity be, float pt, PoseStack stack,
                       MultiBufferSource buffers, int light, int overlay) {
        Level level = be.getLevel();
        if (level == null) return;
        var state = be.getBlockState();
        if (!state.hasProperty(ManaSaturatorBlock.FORMED)) return;
        boolean formed = state.getValue(ManaSaturatorBlock.FORMED);
        if (!formed) {
            renderManualAnvilItem(be, pt, stack, buffers, level);
            return;
        }
        if (!state.hasProperty(ManaSaturatorBlock.FACING)) return;
        Direction facing = state.getValue(ManaSaturatorBlock.FACING);

        // modulo keeps the float time small so the animations stay precise
        float time = (level.getGameTime() % 72000L) + pt;
        int light2 = net.minecraft.client.renderer.LevelRenderer.getLightCoords(level, be.getBlockPos().above());
        // Block light is floored at 10 and sky light at 6 so the machine parts stay readable in
        // darkness.
        light2 = net.minecraft.util.LightCoordsUtil.pack(
                Math.max(net.minecraft.util.LightCoordsUtil.block(light2), 10),
                Math.max(net.minecraft.util.LightCoordsUtil.sky(light2), 6));
        float progress = be.isCrafting()
                ? Math.min(1f, be.getProgressFraction() + pt * be.speed() / be.currentWork())
                : 0;

        stack.pushPose();
        Quads.faceModel(stack, facing); // now +Z = controller outward, +X = local right, +Y = up

        renderColumns(be, buffers, stack.last(), time);
        renderSmithGolem(be, stack, buffers, light2, time, progress);
        renderAnvilBlank(be, stack, buffers, light2, time, progress);
        SaturatorCarrierRenderer.render(be, stack, buffers, light2, time, pt);
        renderFans(be, level, facing, stack, buffers, light2, time);

        LampGolem.render(stack, buffers, light2, be.walker, pt, be.lampState(), time, 32f, 12f);
        stack.popPose();
    }

    /**
     * Two full-bright liquid columns whose height follows getSourceFraction(); nothing is drawn without source.
     * The surface wobbles more strongly while crafting.
     */
    private void renderColumns(ManaSaturatorBlockEntity be, MultiBufferSource buffers, PoseStack.Pose p, float time) {
        if (be.getSource() <= 0) return;
        // The columns never drop below 10% height while any source remains. Example: a fraction of
        // 0.5 gives a fill of 0.55 and a height of 5.5 pixels.
        float fill = 0.10F + 0.90F * be.getSourceFraction();
        float height = 10.0F * fill;
        // A slow UV scroll animates the texture without growing the UVs.
        float scroll = (time * 0.006F) % 1f;
        float wob = (be.isCrafting()
                ? 0.040F * (float) Math.sin(time * 0.70F)
                : 0.010F * (float) Math.sin(time * 0.15F)) / 16.0F;
        VertexConsumer vc = buffers.getBuffer(RenderTypes.entityCutout(LIQUID));
        // Both columns share one top height, so they always show the same fill level.
        float topY = ly(29.0F + height) + wob;
        // first column: x4..12
        Quads.box(vc, p, lx(12), ly(29), lz(4), lx(4), topY, lz(12),
                scroll, scroll, scroll + 0.8f, scroll + 0.8f, 0xFFFFFFFF, LightTexture.FULL_BRIGHT);
        // second column: x36..44
        Quads.box(vc, p, lx(44), ly(29), lz(4), lx(36), topY, lz(12),
                scroll, scroll, scroll + 0.8f, scroll + 0.8f, 0xFFFFFFFF, LightTexture.FULL_BRIGHT);
    }

    /** Phase within the current hammer blow; a full craft takes five blows. */
    private static float strikePhase(float progress) {
        // Example: progress 0.46 gives 2.3 blows done, so the phase is 0.3. At progress 1.0 the
        // phase wraps to 0.
        float blows = progress * 5;
        return blows - (int) blows;
    }

    // ---- iron golem: legs still; arms hold the flower / carry the stock / hammer the anvil ----
    private void renderSmithGolem(ManaSaturatorBlockEntity be, PoseStack stack,
                                  MultiBufferSource buffers, int light, float time, float progress) {
        rightLeg.xRot = 0;
        leftLeg.xRot = 0;
        boolean carry = !be.getHeldItem().isEmpty() || !be.bringer.hands.isEmpty();
        boolean idle = false;
        if (be.isCrafting()) {
            float ph = strikePhase(progress);
            float arm;
            // The arm winds up over the first 65% of a blow from -1.15 to -1.75 rad, then swings
            // down quadratically by 0.6 rad over the next 10% back to -1.15, and holds there for
            // the rest.
            if (ph < 0.65F) arm = -1.15F - 0.6F * PixelMesh.smoothstep(ph / 0.65F);
            else if (ph < 0.75F) { float k = (ph - 0.65F) / 0.1F; arm = -1.75F + 0.6F * k * k; }
            else arm = -1.15F;
            rightArm.xRot = arm;
            leftArm.xRot = arm;
            head.xRot = 0.45F;
            head.yRot = 0;
        } else if (carry) {
            rightArm.xRot = -0.35F; // steady carry/wait pose
            leftArm.xRot = -0.35F;
            head.xRot = 0.4F;
            head.yRot = Mth.sin(time * 0.04F) * 0.25F;
        } else {
            // Idle: right arm raised holding a poppy, head slowly looking around.
            idle = true;
            rightArm.xRot = -0.8F + 0.025F * Mth.sin(time * 0.09F);
            leftArm.xRot = 0;
            head.xRot = 0.1F;
            head.yRot = Mth.sin(time * 0.03F) * 0.35F;
        }
        rightArm.yRot = 0;
        leftArm.yRot = 0;

        stack.pushPose();
        stack.translate(lx(24), ly(29.5f), lz(GOLEM_Z));
        // The negative X and Y scale flips the entity model, which is authored upside down, into
        // this local frame.
        stack.scale(-GOLEM_SCALE, -GOLEM_SCALE, GOLEM_SCALE);
        // This shift by the model's height places the golem's feet on the anvil floor.
        stack.translate(0, -1.501f, 0); // feet at entity origin
        VertexConsumer vc = buffers.getBuffer(RenderTypes.entityCutout(GOLEM));
        golem.render(stack, vc, light, OverlayTexture.NO_OVERLAY);
        // Poppy held in the raised right arm.
        if (idle) {
            stack.pushPose();
            rightArm.translateAndRotate(stack);
            // These offsets move the poppy from the arm pivot down to the hand. The following
            // translate, scale, rotate and translate steps rotate the block about its own centre.
            stack.translate(-1.1875F, 1.0625F, -0.9375F);
            stack.translate(0.5F, 0.5F, 0.5F);
            stack.scale(0.5F, 0.5F, 0.5F);
            stack.mulPose(Axis.XP.rotationDegrees(-90.0F));
            stack.translate(-0.5F, -0.5F, -0.5F);
            poppyMesh().draw(buffers, net.minecraft.client.renderer.Sheets.cutoutBlockSheet(),
                    stack.last(), light, 0);
            stack.popPose();
        }
        stack.popPose();
    }

    // ---- item on the anvil: swings and squashes with each hammer blow ----
    private void renderAnvilBlank(ManaSaturatorBlockEntity be, PoseStack stack,
                                  MultiBufferSource buffers, int light, float time, float progress) {
        ItemStack item = be.getHeldItem();
        if (item.isEmpty()) return;
        boolean block = item.getItem() instanceof net.minecraft.world.item.BlockItem;
        float squash = 1.0F, swing = 0;
        if (be.isCrafting()) {
            float ph = strikePhase(progress);
            // The squash pulse peaks at phase 0.76, just after the arm lands at 0.75. For example,
            // phase 0.81 gives 0.5. The pulse is zero outside 0.73 to 0.86.
            float hit = (ph >= 0.73F && ph < 0.86F) ? 1.0F - Math.abs(ph - 0.76F) / 0.1F : 0.0F;
            // Overall squash falls to 0.55 at full progress, and a hit takes a further 30% off.
            // Example: progress 1 with a full hit gives 0.55 × 0.7 = 0.385.
            squash = (1.0F - 0.45F * progress) * (1.0F - 0.30F * Math.max(0.0F, hit));
        }
        stack.pushPose();
        if (block) {
            float size = 0.56F;
            // The lift is scaled by squash so the squashed block stays seated on the anvil top
            // rather than sinking into it.
            stack.translate(lx(24), ly(ANVIL_TOP) + size * 0.25F * squash, lz(ITEM_Z));
            stack.scale(1, squash, 1);
            swing = be.isCrafting() ? 0.0F : 18 + Mth.sin(time * 0.05F) * 6.0F;
            stack.mulPose(Axis.YP.rotationDegrees(swing));
            stack.scale(size, size, size);
        } else {
            // Non-block items lie flat on the anvil instead of being sized like blocks.
            stack.translate(lx(24), ly(ANVIL_TOP) + 0.02F, lz(ITEM_Z));
            stack.mulPose(Axis.XP.rotationDegrees(90));
            stack.mulPose(Axis.ZP.rotationDegrees(15));
            stack.scale(0.30F, 0.30F, 0.30F);
        }
        com.dradavio.client.render.BerBuffers.item(buffers, item, ItemDisplayContext.FIXED,
                light, stack, be.getLevel(), 0);
        stack.popPose();
    }

    /**
     * Spinning fans on every vent cell that holds a cooler part. They turn slowly when idle and fast while crafting.
     */
    private void renderFans(ManaSaturatorBlockEntity be, Level level, Direction facing,
                            PoseStack stack, MultiBufferSource buffers, int light, float time) {
        BlockPos controller = be.getBlockPos();
        float speed = be.isCrafting() ? 22f : 3f;
        RenderType pressType = RenderTypes.entityCutout(PRESS);
        BerBuffers.Baked fan = null;
        com.mojang.blaze3d.vertex.PoseStack.Pose basePose = stack.last();
        com.mojang.blaze3d.vertex.PoseStack.Pose fp = SCRATCH_FAN_POSE.last();
        for (int vent : com.dradavio.system.SaturatorStructure.VENTS) {
            BlockState s = level.getBlockState(
                    com.dradavio.system.SaturatorStructure.cellPos(controller, facing, vent));
            if (!(s.getBlock() instanceof com.dradavio.blocks.SaturatorPartBlock)
                    || !s.getValue(com.dradavio.blocks.SaturatorPartBlock.COOLER)) continue;
            // The fan mesh is fetched only once a cooler is found, so a structure without coolers
            // never bakes it.
            if (fan == null) fan = fanMesh();
            float cx = 16 * com.dradavio.system.SaturatorStructure.col(vent) + 8f;
            float cz = 16 * com.dradavio.system.SaturatorStructure.dep(vent) + 8f;
            // The vent index times 37 degrees offsets each fan's phase so neighbouring fans never
            // turn in lockstep. The modulo keeps the angle within one turn before it is converted
            // to radians.
            float angle = (time * speed + vent * 37f) % 360f * Mth.DEG_TO_RAD;
            SCRATCH_FAN_QUAT.rotationY(angle);
            // Each fan starts from a fresh copy of the caller's pose because the scratch pose is
            // shared across fans and frames; skipping this would stack every earlier fan's
            // transform.
            fp.set(basePose);
            fp.pose().translate(lx(cx), ly(47.15F), lz(cz)).rotate(SCRATCH_FAN_QUAT);
            // The normal matrix is rotated by the same quaternion as the pose so lighting follows
            // the spin; the translate only affects positions, so it is not applied here.
            fp.normal().rotate(SCRATCH_FAN_QUAT); // keep the lighting normals in step with the rotation
            fan.draw(buffers, pressType, fp, light, 0);
        }
    }

    /**
     * Item on the manual anvil. During the end rod ritual the rod grows thinner and taller with progress and the
     * added reagents orbit it. Otherwise a manual input squashes with each hit, and any other item lies flat.
     */
    private static void renderManualAnvilItem(ManaSaturatorBlockEntity be, float pt, PoseStack stack,
                                              MultiBufferSource buffers, Level level) {
        ItemStack item = be.anvilItem();
        if (item.isEmpty()) return;
        int light = net.minecraft.client.renderer.LevelRenderer.getLightCoords(level, be.getBlockPos().above());
        float time = (level.getGameTime() % 72000L) + pt;
        // A nonzero rod stage means the end rod ritual is running. That replaces the normal manual
        // display, so the method returns early.
        if (be.rodStage() != 0) {
            float stage = com.dradavio.system.EndRodRitual.overallProgress(
                    be.rodStage(), be.manualHits());
            float diameter = Mth.lerp(stage, 0.34F, 0.14F);
            float length = Mth.lerp(stage, 0.34F, 0.54F);
            stack.pushPose();
            // The rod is lifted by half its length so its base stays at the anvil top, at 15/16 of
            // a block, while it grows.
            stack.translate(0.5, 0.9375F + length * 0.5F, 0.5);
            stack.mulPose(Axis.YP.rotationDegrees(time * 0.8F));
            stack.scale(diameter, length, diameter);
            BerBuffers.item(buffers, item, ItemDisplayContext.FIXED, light, stack, level, 0);
            stack.popPose();
            int orbits = be.rodEyes() + be.rodTears() + be.rodNetherite();
            if (orbits > 0) {
                if (orbitEye == null) {
                    orbitEye = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.ENDER_EYE);
                    orbitTear = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.GHAST_TEAR);
                    orbitNetherite = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.NETHERITE_INGOT);
                }
                int idx = 0;
                // Eyes, tears and netherite are drawn in that order using one running index, so
                // all reagents are evenly spaced on a single ring.
                for (int i = 0; i < be.rodEyes(); i++, idx++)
                    renderOrbitReagent(stack, buffers, level, light, time, idx, orbits, orbitEye);
                for (int i = 0; i < be.rodTears(); i++, idx++)
                    renderOrbitReagent(stack, buffers, level, light, time, idx, orbits, orbitTear);
                for (int i = 0; i < be.rodNetherite(); i++, idx++)
                    renderOrbitReagent(stack, buffers, level, light, time, idx, orbits, orbitNetherite);
            }
            return;
        }
        stack.pushPose();
        if (ManaSaturatorBlockEntity.isManualInput(level, item)) {
            // Each manual hit flattens the item by 0.1375. After four hits the squash is 0.45, and
            // the width is scaled up by a factor of 1.1925 at that point.
            float squash = 1f - 0.55f * be.manualHits() / ManaSaturatorBlockEntity.MANUAL_HITS;
            float size = 0.36f;
            stack.translate(0.5, 0.9375F + size * squash * 0.5f, 0.5);
            stack.scale(size * (1f + (1f - squash) * 0.35f), size * squash,
                    size * (1f + (1f - squash) * 0.35f));
            BerBuffers.item(buffers, item, ItemDisplayContext.FIXED, light, stack, level, 0);
        } else {
            stack.translate(0.5, 0.95F, 0.5);
            stack.mulPose(Axis.YP.rotationDegrees(15 * Mth.sin(time * 0.05F)));
            stack.mulPose(Axis.XP.rotationDegrees(90));
            stack.scale(0.45F, 0.45F, 0.45F);
            BerBuffers.item(buffers, item, ItemDisplayContext.FIXED, light, stack, level, 0);
        }
        stack.popPose();
    }

    /** One orbiting reagent (small, 0.2 scale, drifting slowly around the anvil). */
    private static void renderOrbitReagent(PoseStack stack, MultiBufferSource buffers, Level level,
                                           int light, float time, int idx, int total, ItemStack gem) {
        // Each reagent gets its own slice of the full circle, 2π times idx over total. The caller
        // only calls this when total is above 0, so the division never sees zero.
        float ang = time * 0.06F + (float) (Math.TAU * idx / total);
        double r = 0.34;
        double y = 1.18 + 0.04 * Mth.sin(time * 0.08F + idx);
        stack.pushPose();
        stack.translate(0.5 + r * Math.cos(ang), y, 0.5 + r * Math.sin(ang));
        stack.mulPose(Axis.YP.rotation(-ang));
        stack.scale(0.2F, 0.2F, 0.2F);
        BerBuffers.item(buffers, gem, ItemDisplayContext.FIXED, light, stack, level, 0);
        stack.popPose();
    }
}
