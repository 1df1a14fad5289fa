/*
 * Draws an animated hand pump each frame. The shell, golem bracket and lever are baked once into
 * cached meshes. The piston rod, lever pose, frost crystals, water, sight tube, jar feeder pipes
 * and an optional golem puppet are built anew on every call. render interpolates the block
 * entity's work, water and phase values and turns them into one stroke value, which drives the rod
 * lift, the lever angle and the golem's arm angle together so all three stay in step. The helpers
 * share a static scratch PoseStack, quaternion and two mutable positions, so calls must not
 * overlap.
 */
package com.dradavio.client;

import com.dradavio.blockentity.CryoPumpBlockEntity;
import com.dradavio.blocks.CryoJarBlock;
import com.dradavio.blocks.CryoPumpBlock;
import com.dradavio.client.render.BerBuffers;
import com.dradavio.client.render.GlowTypes;
import com.dradavio.client.render.LegacyBer;
import com.dradavio.client.render.PixelMesh;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Renders the Cryo Pump: cast body, hand-pump lever and piston, water chamber, frost crystals,
    pipes to neighbouring Cryo Jars and a Copper Golem working the lever when there is room beside it. */
public class CryoPumpRenderer extends LegacyBer<CryoPumpBlockEntity> {
    /**
     * Sprite for the water column; GLOW below textures every odd-indexed frost crystal.
     */
    private static final Identifier WATER = PixelMesh.mcBlock("water_still");
    private static final Identifier GLOW = PixelMesh.mcBlock("white_concrete");

    public CryoPumpRenderer(BlockEntityRendererProvider.Context context) {}

    /**
     * Range, in blocks, within which this renderer is drawn.
     */
    public int getViewDistance() { return 48; }
    /**
     * The box reaches 1.1 blocks past the pump on X and Z and 2.3 blocks up, so the golem platform
     * beside the pump and the pipes up to 34.3px (about 2.14 blocks) are not culled.
     */
    @Override public AABB getRenderBoundingBox(CryoPumpBlockEntity be) {
        BlockPos p = be.getBlockPos();
        return new AABB(p.getX() - 1.1, p.getY(), p.getZ() - 1.1, p.getX() + 2.1, p.getY() + 2.3, p.getZ() + 2.1);
    }

    /**
     * WATER_BOTTOM and WATER_TOP bound the water column in model pixels; a waterLevel of 1 fills
     * it to 13.5.
     */
    private static final float WATER_BOTTOM = 6.1F;
    private static final float WATER_TOP = 13.5F;
    private static final float CHAMBER_CX = 11.2F; // pump chamber centre X (px, model space)
    private static final float CHAMBER_CZ = 7.3F;  // pump chamber centre Z (px, model space)
    /**
     * A squared distance, so the golem and the sight-tube detail show within 36 blocks of the
     * camera.
     */
    private static final double CREW_SIGHT_SQ = 1296.0;

    @Override
    public void render(CryoPumpBlockEntity be, float partial, PoseStack pose, MultiBufferSource buffers, int packedLight, int overlay) {
        Level level = be.getLevel();
        BlockState state = be.getBlockState();
        // Bails out with no level, or when the state lacks FACING, because every later step needs
        // the facing.
        if (level == null || !state.hasProperty(CryoPumpBlock.FACING)) return;
        BlockPos pos = be.getBlockPos();
        Direction facing = state.getValue(CryoPumpBlock.FACING);
        int light = MachineParts.frontLight(level, pos, facing);

        // All three tick values are blended by the partial tick, so motion stays smooth between
        // server updates.
        float work = Mth.lerp(partial, be.workPrev, be.work);
        float waterLevel = Mth.lerp(partial, be.waterPrev, be.waterLevel);
        float phase = Mth.lerp(partial, be.phasePrev, be.phase);
        // Adding the position hash mod 53 puts neighbouring pumps out of phase. The modulo by
        // 72000 keeps the value small enough for float precision before partial is added.
        float time = (level.getGameTime() + Math.floorMod(pos.asLong(), 53L)) % 72000L + partial;
        boolean priming = be.clientStatus == CryoPumpBlockEntity.STATUS_WORKING;
        // Example: with work 1 and sin of 1, stroke is 1, lift is 0.72, rodTop is 14.72 and
        // leverAngle is -atan2(0.72, 2.55), about -0.275 rad.
        float stroke = work * Mth.sin(phase * 1.4F); // hand-pump cycle: negative during retract
        float lift = stroke * 0.72F;                 // piston rod rise
        // Chosen so the clevis, PISTON_ARM pixels from the fulcrum, rises by exactly lift and
        // stays on top of the piston rod.
        float leverAngle = -(float) Math.atan2(lift, PISTON_ARM);
        double crewDistSq = MachineParts.cameraDistSq(pose, 0.5F, 0.7F, 0.5F);
        // The golem stands on the counter-clockwise side, so it appears only when the camera is
        // within 36 blocks and the block on that side has an empty collision shape.
        boolean crewVisible = crewDistSq < CREW_SIGHT_SQ && sideClear(level, pos, facing.getCounterClockWise());

        Meshes m = meshes();
        RenderType cutout = RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS);
        VertexConsumer out = buffers.getBuffer(cutout);
        // Light is sampled one block up for the intake stack and two blocks up for the pipe runs,
        // which sit at 32px and above.
        int aboveLight = LevelRenderer.getLightCoords(level, pos.above());
        int twoUpLight = LevelRenderer.getLightCoords(level, pos.above(2));
        // Pipes to neighbouring jars replace the intake stack on top.
        boolean feedsJars = renderJarPipes(out, pose.last(), level, pos, facing, twoUpLight);
        pose.pushPose();
        // From here on, coordinates are model-space pixels that turn with the pump's facing.
        Quads.faceModel(pose, facing);
        PoseStack.Pose p = pose.last();

        // --- Cast shell ---------------------------------------------------------------
        m.body().draw(buffers, cutout, p, light, 0);
        // Intake stack on top — skipped when jar pipes are drawn or the block above is full
        if (!feedsJars && !level.getBlockState(pos.above()).isCollisionShapeFullBlock(level, pos.above())) {
            PixelMesh.box(out, p, 10.2F, 16.2F, 6.3F, 12.2F, 17.6F, 8.3F, MachineParts.BRASS, MachineParts.LIGHT_BRASS, aboveLight);
            PixelMesh.box(out, p, 9.9F, 17.5F, 6.0F, 12.5F, 18.2F, 8.6F, MachineParts.ICE, 0xFFFFFFFF, aboveLight);
        }

        // --- Sight tube on the plinth -------------------------------------------------
        int tint = MachineParts.cyanRuneColor(time, priming);
        // Measured from the block centre, unlike crewDistSq, which is taken from slightly higher.
        boolean nearCam = MachineParts.cameraDistSq(pose, 0.5F, 0.5F, 0.5F) < CREW_SIGHT_SQ;
        MachineParts.plinthSightTube(out, p, 5.4F, 1.5F, 14.0F, 3.9F, 0.9F, tint, priming,
            phase * 2.5F + time * 0.35F, priming ? stroke : 0.0F, light, nearCam);

        // --- Piston rod + clevis ------------------------------------------------------
        float rodTop = 14.0F + lift;
        PixelMesh.box(out, p, 3.3500001F, 11.4F, 7.0499997F, 4.4500003F, rodTop, 8.15F, MachineParts.BRASS, MachineParts.LIGHT_BRASS, light);
        PixelMesh.box(out, p, 3.0500002F, rodTop - 0.55F, 6.75F, 4.75F, rodTop + 0.45F, 8.45F, MachineParts.DARK, 0xFFFFFFFF, light);

        // The lever pose copies the current model pose, moves to the fulcrum (pixels times 0.0625
        // gives blocks) and rotates about Z by leverAngle. The normal matrix gets the same
        // rotation so the lever is shaded correctly. The lever mesh is baked with its origin at
        // the fulcrum.
        PoseStack.Pose lp = SCRATCH_POSE.last();
        lp.set(p);
        SCRATCH_QUAT.rotationZ(leverAngle);
        lp.pose().translate(FULCRUM_X * 0.0625F, FULCRUM_Y * 0.0625F, FULCRUM_Z * 0.0625F).rotate(SCRATCH_QUAT);
        lp.normal().rotate(SCRATCH_QUAT);
        m.lever().draw(buffers, cutout, lp, light, 0);

        // With no catalyst charge, no crystals are drawn.
        if (be.clientCatalystCharge > 0) {
            renderFrostCrystals(out, p, waterLevel, be.clientCatalystCharge, be.clientCatalystMax, priming, time);
        }

        // --- Copper Golem on its bracket, working the lever ---------------------------
        if (crewVisible) {
            m.bracket().draw(buffers, cutout, p, light, 0);
            // Gets the full PoseStack rather than p, so the puppet is placed inside the pushed
            // faceModel transform.
            renderGolem(pose, buffers, light, stroke, leverAngle, phase, time, priming);
        }
        // Drawn last through the translucent buffer, after every cutout part.
        renderWaterAndGlass(p, buffers, waterLevel, light);

        pose.popPose();
    }

    /**
     * Shared scratch state: the lever, the crystals and each crystal in turn overwrite it before
     * use.
     */
    private static final PoseStack SCRATCH_POSE = new PoseStack();
    private static final Quaternionf SCRATCH_QUAT = new Quaternionf();

    /** Whether the block beside the pump on the given side has no collision shape. */
    private static boolean sideClear(Level level, BlockPos pos, Direction side) {
        // Probes the horizontal neighbour at the pump's own height.
        SIDE_PROBE.set(pos.getX() + side.getStepX(), pos.getY(), pos.getZ() + side.getStepZ());
        return level.getBlockState(SIDE_PROBE).getCollisionShape(level, SIDE_PROBE).isEmpty();
    }

    private static final BlockPos.MutableBlockPos SIDE_PROBE = new BlockPos.MutableBlockPos();

    /** Frost crystals drifting in the water chamber, sized by catalyst charge. */
    private static void renderFrostCrystals(VertexConsumer out, PoseStack.Pose p, float waterLevel,
                                            int charge, int max, boolean priming, float time) {
        // Crystal ceiling: waterLevel, clamped to 0..1, maps to 6.7..12.9px. At 0.5 the ceiling is
        // 9.8.
        float top = Mth.lerp(Mth.clamp(waterLevel, 0.0F, 1.0F), 6.7F, 12.9F);
        // Charge fraction, kept between 0.25 and 1, or 0.5 when max is not positive. Example:
        // charge 1 of 10 gives 0.1, which is raised to 0.25.
        float fill = max > 0 ? Mth.clamp(charge / (float) max, 0.25F, 1.0F) : 0.5F;
        float speed = priming ? 0.065F : 0.022F;
        TextureAtlasSprite ice = PixelMesh.sprite(MachineParts.ICE);
        TextureAtlasSprite glow = PixelMesh.sprite(GLOW);
        PoseStack.Pose cp = SCRATCH_POSE.last();
        for (int i = 0; i < 4; i++) {
            // Four crystals a quarter turn apart circle the chamber centre on an ellipse, 1.35px
            // wide in X and 2.2px in Z. They move three times faster while priming.
            float ang = time * speed + i * (Mth.HALF_PI);
            float ox = CHAMBER_CX + Mth.cos(ang) * 1.35F;
            float oz = CHAMBER_CZ + Mth.sin(ang) * 2.2F;
            // Odd crystals sit 1.2px lower and all bob by 0.32px. The result is clamped inside the
            // chamber.
            float y = Mth.clamp(top - 0.7F - (i & 1) * 1.2F + 0.32F * Mth.sin(time * 0.11F + i * 1.7F), 6.65F, 12.95F);
            // Half-extent runs from 0.39px at the lowest fill to 0.48px at full.
            float s = 0.36F + 0.12F * fill;
            cp.set(p);
            SCRATCH_QUAT.rotationYXZ(time * 0.045F + i * 1.1F, 0.65F, 0.45F);
            cp.pose().translate(ox * 0.0625F, y * 0.0625F, oz * 0.0625F).rotate(SCRATCH_QUAT);
            cp.normal().rotate(SCRATCH_QUAT);
            TextureAtlasSprite s0 = (i & 1) == 0 ? ice : glow;
            int tintC = (i & 1) == 0 ? 0xFFC8F6FF : 0xFF90EEFF;
            // Full-bright light 0xF000F0 makes the crystals glow whatever the surrounding light.
            // The box is centred on the translated, rotated origin, so each crystal spins in
            // place.
            PixelMesh.box(out, cp, -s, -s, -s, s, s, s, s0, tintC, 0xF000F0);
        }
    }

    private static void renderGolem(PoseStack pose, MultiBufferSource buffers, int light,
                                    float stroke, float leverAngle, float phase, float time, boolean priming) {
        // Arm IK in model space: the grip sits 5.75px from the fulcrum at (6.45, 14) along the
        // lever; both arms point from the shoulder to the grip, with a small hitch.
        float hx = FULCRUM_X - HANDLE_ARM * Mth.cos(leverAngle);
        float hy = FULCRUM_Y - HANDLE_ARM * Mth.sin(leverAngle);
        // With stroke between -1 and 1 this gives hitch from 0.2 on the full pull down to 0 on the
        // full push.
        float hitch = 0.1F - 0.1F * stroke;  // steeper on the pull (stroke < 0)
        float shoulderDX = -2.0F + hitch * 1.2F;
        float shoulderY = 14.16F - hitch * 0.4F;
        float ax = hx - shoulderDX;
        float ay = hy - shoulderY;
        float arm = -Mth.HALF_PI - (float) Math.atan2(ay, ax) - hitch * 0.35F;
        // Head sways with the pump phase while working, drifts idly otherwise.
        float head = priming ? 0.12F * Mth.sin(phase * 0.35F) : 0.16F * Mth.sin(time * 0.02F);
        // Both arms get the same angle, so they reach the single grip bar together.
        CopperGolemPuppet.Arms arms = new CopperGolemPuppet.Arms(arm, 0.0F, arm, 0.0F, head);
        CopperGolemPuppet.render(pose, buffers, light, GOLEM_POS, FWD_EAST, UP, GOLEM_SCALE,
            new CopperGolemPuppet.Anim(time * 0.1F, false, false, hitch), 1, null, arms);
    }

    /**
     * Golem position in blocks within the rotated model: an eighth of a block outside the shell,
     * 0.6375 up and near the middle in Z.
     */
    private static final Vector3f GOLEM_POS = new Vector3f(-0.125F, 0.50F * 1.275F, 0.475F);

    private static final Vector3f FWD_EAST = new Vector3f(1.0F, 0.0F, 0.0F);
    private static final Vector3f UP = new Vector3f(0.0F, 1.0F, 0.0F);
    private static final float GOLEM_SCALE = 0.36F;

    private static void renderWaterAndGlass(PoseStack.Pose p, MultiBufferSource buffers, float waterLevel, int light) {
        // While a shader pack is active the glass box is left out; the water is still drawn.
        boolean shader = GlowTypes.shaderPackActive();
        VertexConsumer tr = buffers.getBuffer(RenderTypes.entityTranslucent(TextureAtlas.LOCATION_BLOCKS));
        // Skips an effectively empty chamber. Example: waterLevel 0.5 gives top 6.1 + 7.4 × 0.5 =
        // 9.8; values above 1 are capped at 13.5.
        if (waterLevel > 0.005F) {
            float top = WATER_BOTTOM + (WATER_TOP - WATER_BOTTOM) * Math.min(1.0F, waterLevel);
            PixelMesh.box(tr, p, 8.3F, WATER_BOTTOM, 2.7F, 14.1F, top, 11.9F, WATER, 0xD0386EC8, light);
        }
        // The glass is 0.15px larger on every side than the water, so their faces never coincide.
        if (!shader) PixelMesh.box(tr, p, 8.15F, 6.05F, 2.55F, 14.25F, WATER_TOP + 0.05F, 12.05F,
            MachineParts.GLASS, 0x88E8F8FF, light);
    }

    /**
     * atlasMark holds the brass sprite that was current at bake time; meshes() compares it to spot
     * a reloaded atlas.
     */
    private record Meshes(TextureAtlasSprite atlasMark, BerBuffers.Baked body, BerBuffers.Baked bracket, BerBuffers.Baked lever) {}

    // --- Feeder pipes -----------------------------------------------------------------
    // Brass pipes over the pump to each neighbouring Cryo Jar (lower half); returns whether
    // any were drawn.

    private static final BlockPos.MutableBlockPos JAR_PROBE = new BlockPos.MutableBlockPos();

    private static boolean renderJarPipes(VertexConsumer out, PoseStack.Pose p, Level level, BlockPos pos, Direction facing, int light) {
        // A full block above leaves no room for the header drop, so nothing is drawn and the
        // intake stack is also skipped.
        if (level.getBlockState(pos.above()).isCollisionShapeFullBlock(level, pos.above())) return false;
        // For NORTH the header lands at (11.2, 7.3), the chamber centre. Each case rotates the
        // same model offset into block space so the header stays over the chamber for every
        // facing; SOUTH, for example, gives (4.8, 8.7).
        float along = -0.6999998F, across = 3.1999998F;
        float pipeX, pipeZ;
        switch (facing) {
            case SOUTH -> { pipeX = 8.0F - across; pipeZ = 8.0F - along; }
            case EAST -> { pipeX = 8.0F - along; pipeZ = 8.0F + across; }
            case WEST -> { pipeX = 8.0F + along; pipeZ = 8.0F - across; }
            default -> { pipeX = 8.0F + across; pipeZ = 8.0F + along; } // NORTH
        }
        boolean any = false;
        // Every horizontal side is checked, and only the lower half of a Cryo Jar gets a run.
        for (Direction side : Direction.Plane.HORIZONTAL) {
            JAR_PROBE.set(pos.getX() + side.getStepX(), pos.getY(), pos.getZ() + side.getStepZ());
            BlockState nb = level.getBlockState(JAR_PROBE);
            if (!(nb.getBlock() instanceof CryoJarBlock)
                || nb.getValue(CryoJarBlock.HALF) != DoubleBlockHalf.LOWER) continue;
            // The first matching jar adds the shared vertical drop through the block above (16 to
            // 32.1px), an ice valve wrap and a brass cap. Later jars add only their own runs.
            if (!any) { // header drop once
                any = true;
                PixelMesh.box(out, p, pipeX - 0.95F, 16.0F, pipeZ - 0.95F, pipeX + 0.95F, 32.1F, pipeZ + 0.95F,
                    MachineParts.BRASS, 0xFFFFFFFF, light);
                PixelMesh.box(out, p, pipeX - 1.25F, 23.8F, pipeZ - 1.25F, pipeX + 1.25F, 25.0F, pipeZ + 1.25F,
                    MachineParts.ICE, 0xFFFFFFFF, light);      // intake valve wrap
                PixelMesh.box(out, p, pipeX - 1.2F, 32.1F, pipeZ - 1.2F, pipeX + 1.2F, 34.3F, pipeZ + 1.2F,
                    MachineParts.BRASS, 0xFFE8C878, light);
            }
            // run toward the jar
            float stub = 8.0F + side.getStepX() * 16.0F, stubZ = 8.0F + side.getStepZ() * 16.0F;
            // For an X-side jar, one segment runs in Z from the header to the centre line z = 8,
            // and a second runs in X from the header to the jar. The ice valve sits 11.4px from
            // centre toward the jar.
            if (side.getAxis() == Direction.Axis.X) {
                PixelMesh.box(out, p, pipeX - 0.9F, 32.35F, Math.min(pipeZ, 8.0F) - 0.9F,
                    pipeX + 0.9F, 34.05F, Math.max(pipeZ, 8.0F) + 0.9F, MachineParts.BRASS, 0xFFE8C878, light);
                PixelMesh.box(out, p, Math.min(pipeX, stub) - 0.95F, 32.3F, 7.05F,
                    Math.max(pipeX, stub) + 0.95F, 34.1F, 8.95F, MachineParts.BRASS, 0xFFE8C878, light);
                float valveX = 8.0F + side.getStepX() * 11.4F;
                PixelMesh.box(out, p, valveX - 0.8F, 32.0F, 6.7F, valveX + 0.8F, 34.4F, 9.3F, MachineParts.ICE, 0xFFFFFFFF, light);
            } else {
                // The Z-side mirror of the X case: first along X to x = 8, then along Z to the
                // jar.
                PixelMesh.box(out, p, Math.min(pipeX, 8.0F) - 0.9F, 32.35F, pipeZ - 0.9F,
                    Math.max(pipeX, 8.0F) + 0.9F, 34.05F, pipeZ + 0.9F, MachineParts.BRASS, 0xFFE8C878, light);
                PixelMesh.box(out, p, 7.05F, 32.3F, Math.min(pipeZ, stubZ) - 0.95F,
                    8.95F, 34.1F, Math.max(pipeZ, stubZ) + 0.95F, MachineParts.BRASS, 0xFFE8C878, light);
                float valveZ = 8.0F + side.getStepZ() * 11.4F;
                PixelMesh.box(out, p, 6.7F, 32.0F, valveZ - 0.8F, 9.3F, 34.4F, valveZ + 0.8F, MachineParts.ICE, 0xFFFFFFFF, light);
            }
            // tiny pad-side flange
            PixelMesh.box(out, p, stub - 1.2F, 31.4F, stubZ - 1.2F, stub + 1.2F, 34.2F, stubZ + 1.2F,
                MachineParts.BRASS, 0xFFFFFFFF, light);
        }
        return any;
    }

    /**
     * The fulcrum sits in model pixels, where the lever pose is translated and where renderGolem
     * anchors the grip.
     */
    private static final float PISTON_X = 3.9F, PISTON_Z = 7.6F, FULCRUM_X = 6.45F, FULCRUM_Y = 14.0F, FULCRUM_Z = 7.6F;
    /**
     * These match the baked lever: the clevis spans -2.95..-2.15 with centre -2.55, and the grip
     * bar spans -6.15..-5.35 with centre -5.75.
     */
    private static final float PISTON_ARM = 2.5499997F, HANDLE_ARM = 5.75F; // fulcrum→piston-joint, fulcrum→grip

    /**
     * Bakes on first use and again whenever the brass sprite object changes, such as after an
     * atlas reload; otherwise the cached record is reused.
     */
    private static Meshes meshes() {
        TextureAtlasSprite mark = PixelMesh.sprite(MachineParts.BRASS);
        if (meshes == null || meshes.atlasMark() != mark) meshes = new Meshes(mark,
            BerBuffers.bake(CryoPumpRenderer::bakeBody),
            BerBuffers.bake(CryoPumpRenderer::bakeBracket),
            BerBuffers.bake(CryoPumpRenderer::bakeLever));
        return meshes;
    }

    private static Meshes meshes;

    /**
     * Offsets in X and Z. ICICLES pairs are X position and hanging length.
     */
    private static final float[][] PLINTH_CORNERS = {{0.6F, 0.6F}, {14.2F, 0.6F}, {0.6F, 14.2F}, {14.2F, 14.2F}};
    private static final float[][] CHAMBER_CORNERS = {{7.3F, 1.7F}, {14.3F, 1.7F}, {7.3F, 12.1F}, {14.3F, 12.1F}};
    private static final float[][] ICICLES = {{8.4F, 1.1F}, {10.9F, 0.7F}, {13.1F, 1.3F}};

    /**
     * Baked with light 0; the real light is passed on each draw call.
     */
    private static void bakeBody(VertexConsumer out, PoseStack pose) {
        PoseStack.Pose p = pose.last();
        // Base tray + plinth
        PixelMesh.box(out, p, 0.4F, 0.0F, 0.4F, 15.6F, 1.0F, 15.6F, MachineParts.DARK, 0xFFFFFFFF, 0);
        PixelMesh.box(out, p, 0.9F, 1.0F, 0.9F, 15.1F, 4.4F, 15.1F, MachineParts.BRICK, MachineParts.BRICK_TINT, 0);
        PixelMesh.box(out, p, 0.6F, 4.4F, 0.6F, 15.4F, 5.2F, 15.4F, MachineParts.DARK, 0xFFFFFFFF, 0);
        for (float[] c : PLINTH_CORNERS) {
            PixelMesh.box(out, p, c[0], 1.0F, c[1], c[0] + 1.2F, 4.4F, c[1] + 1.2F, MachineParts.BRASS, 0xFFD8B878, 0);
        }
        // Gauge plate on the plinth
        PixelMesh.box(out, p, 1.9F, 1.2F, 0.56F, 5.1F, 4.4F, 1.0F, MachineParts.BRASS, 0xFFE6C472, 0);
        PixelMesh.fitWall(out, p, 2.2F, 1.5F, 4.8F, 4.1F, 0.52F, MachineParts.GAUGE, 0xFFFFFFFF, 0);
        PixelMesh.box(out, p, 3.2F, 4.3F, 0.65F, 3.8F, 5.0F, 1.0F, MachineParts.BRASS, 0xFFFFFFFF, 0);
        // Body trunk + cornice
        PixelMesh.box(out, p, 4.8F, 5.4F, 13.6F, 11.2F, 11.8F, 15.4F, MachineParts.COPPER, 0xFFFFFFFF, 0);
        PixelMesh.box(out, p, 4.3F, 11.3F, 15.1F, 11.7F, 12.2F, 16.0F, MachineParts.BRASS, MachineParts.LIGHT_BRASS, 0);
        // Front panel: brass frame, dark face, grille bars
        PixelMesh.box(out, p, 4.3F, 5.0F, 15.1F, 11.7F, 5.9F, 16.0F, MachineParts.BRASS, MachineParts.LIGHT_BRASS, 0);
        PixelMesh.box(out, p, 10.8F, 5.9F, 15.1F, 11.7F, 11.3F, 16.0F, MachineParts.BRASS, MachineParts.LIGHT_BRASS, 0);
        PixelMesh.box(out, p, 4.3F, 5.9F, 15.1F, 5.2F, 11.3F, 16.0F, MachineParts.BRASS, MachineParts.LIGHT_BRASS, 0);
        PixelMesh.box(out, p, 5.2F, 5.9F, 14.5F, 10.8F, 11.3F, 15.2F, MachineParts.DARK, 0xFF2A2E34, 0);
        for (float gy : new float[]{6.95F, 8.35F, 9.75F}) {
            PixelMesh.box(out, p, 5.2F, gy, 15.35F, 10.8F, gy + 0.5F, 15.85F, MachineParts.DARK, 0xFF707880, 0);
        }
        for (float gx : new float[]{6.8F, 8.7F}) {
            PixelMesh.box(out, p, gx, 5.9F, 15.35F, gx + 0.5F, 11.3F, 15.85F, MachineParts.DARK, 0xFF707880, 0);
        }
        PixelMesh.box(out, p, 8.6F, 6.8F, 12.6F, 11.0F, 9.2F, 13.8F, MachineParts.COPPER, 0xFFFFFFFF, 0);

        // --- Chamber frame (water and glass are drawn per frame) ---------------------
        PixelMesh.box(out, p, 7.2F, 5.2F, 1.6F, 15.2F, 6.0F, 13.0F, MachineParts.FRAME, 0xFFFFFFFF, 0);
        PixelMesh.box(out, p, 7.2F, 13.6F, 1.6F, 15.2F, 14.4F, 13.0F, MachineParts.FRAME, 0xFFFFFFFF, 0);
        for (float[] c : CHAMBER_CORNERS) {
            PixelMesh.box(out, p, c[0], 6.0F, c[1], c[0] + 0.8F, 13.6F, c[1] + 0.8F, MachineParts.FRAME, 0xFFFFFFFF, 0);
        }
        // Rim, snow cap and icicles
        PixelMesh.box(out, p, 7.6F, 14.4F, 2.0F, 14.8F, 15.0F, 12.6F, MachineParts.BRASS, 0xFFE0BC70, 0);
        PixelMesh.box(out, p, 7.8F, 15.0F, 2.2F, 14.6F, 15.7F, 12.4F, MachineParts.SNOW, 0xFFFFFFFF, 0);
        for (float[] ic : ICICLES) {
            // Each icicle hangs down from the rim at 15.0 by its length.
            PixelMesh.box(out, p, ic[0], 15.0F - ic[1], 1.5F, ic[0] + 0.5F, 15.0F, 2.0F, MachineParts.ICE, 0xFFFFFFFF, 0);
        }
        PixelMesh.box(out, p, 9.8F, 15.6F, 5.9F, 12.6F, 16.2F, 8.7F, MachineParts.BRASS, 0xFFE0BC70, 0);

        // --- Piston cylinder and fulcrum post ----------------------------------------
        PixelMesh.box(out, p, 1.4F, 5.2F, 4.8F, 6.4F, 6.0F, 10.4F, MachineParts.BRASS, 0xFFD8B878, 0);
        PixelMesh.box(out, p, 1.9F, 6.0F, 5.3F, 5.9F, 11.8F, 9.9F, MachineParts.COPPER, 0xFFFFFFFF, 0);
        PixelMesh.box(out, p, 1.6F, 7.6F, 5.0F, 6.2F, 8.3F, 10.2F, MachineParts.BRASS, MachineParts.LIGHT_BRASS, 0);
        PixelMesh.box(out, p, 1.6F, 9.8F, 5.0F, 6.2F, 10.5F, 10.2F, MachineParts.BRASS, MachineParts.LIGHT_BRASS, 0);
        PixelMesh.box(out, p, 2.3F, 11.8F, 5.7F, 5.5F, 12.5F, 9.5F, MachineParts.BRASS, 0xFFE8C878, 0);
        PixelMesh.box(out, p, 5.8F, 7.4F, 6.8F, 7.6F, 9.0F, 8.4F, MachineParts.COPPER, 0xFFFFFFFF, 0);
        PixelMesh.box(out, p, 6.3F, 7.1F, 6.5F, 7.1F, 9.3F, 8.7F, MachineParts.BRASS, MachineParts.LIGHT_BRASS, 0);
        PixelMesh.box(out, p, 6.0F, 11.6F, 7.0F, 6.9F, 14.5F, 8.2F, MachineParts.DARK, 0xFFFFFFFF, 0);
        PixelMesh.box(out, p, 5.8F, 13.6F, 6.8F, 7.1F, 14.4F, 8.4F, MachineParts.BRASS, MachineParts.LIGHT_BRASS, 0);
    }

    private static void bakeBracket(VertexConsumer out, PoseStack pose) {
        // Drawn only when the golem is visible.
        MachineParts.platform(out, pose, -3.4F, 1.4F, 10.2F, 5.2F, 10.0F, 4.8F, 0.7F, 0); // platform for the golem
    }

    /**
     * Built around the fulcrum so that the per-frame rotation in render swings it about that
     * point.
     */
    private static void bakeLever(VertexConsumer out, PoseStack pose) {
        PoseStack.Pose p = pose.last();
        // Local origin = fulcrum. The shaft runs along -X; the piston clevis sits 2.55px out
        // and the grip bar 5.75px out.
        PixelMesh.box(out, p, -5.85F, -0.35F, -0.35F, 0.65F, 0.35F, 0.35F, MachineParts.BRASS, MachineParts.LIGHT_BRASS, 0);
        PixelMesh.box(out, p, -2.95F, -0.5F, -0.55F, -2.15F, 0.5F, 0.55F, MachineParts.DARK, 0xFFFFFFFF, 0); // clevis
        PixelMesh.box(out, p, -6.15F, -0.45F, -2.45F, -5.35F, 0.45F, 2.45F, MachineParts.BRASS, 0xFFF2D070, 0); // grip bar
        PixelMesh.box(out, p, -6.2F, -0.5F, -2.75F, -5.3F, 0.5F, -2.45F, MachineParts.COPPER, 0xFFFFFFFF, 0); // grip caps
        PixelMesh.box(out, p, -6.2F, -0.5F, 2.45F, -5.3F, 0.5F, 2.75F, MachineParts.COPPER, 0xFFFFFFFF, 0);
    }
}
