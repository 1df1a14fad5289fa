package com.dradavio.client;

import com.dradavio.blockentity.SecurityTerminalBlockEntity;
import com.dradavio.client.render.BerBuffers;
import com.dradavio.client.render.LegacyBer;
import com.dradavio.client.render.PixelMesh;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;

/**
 * Renders the security terminal: a copper golem watchman with helmet and
 * monocle holding a brass key, a vault dial that turns while the terminal is
 * secured, an inserted punch card, and two semaphore flags that show the
 * secured state. Animation state is kept in the block entity's
 * {@code client*} fields.
 */
public class SecurityTerminalRenderer extends LegacyBer<SecurityTerminalBlockEntity> {

    private static final Identifier COPPER = PixelMesh.modBlock("sec_copper");
    private static final Identifier BRASS  = PixelMesh.modBlock("sec_brass");
    private static final Identifier IRON   = PixelMesh.modBlock("sec_iron");
    private static final Identifier GEM    = PixelMesh.modBlock("sec_top_gem");
    private static final Identifier FLAG_RED   = PixelMesh.modBlock("sec_flag_red");
    private static final Identifier FLAG_GREEN = PixelMesh.modBlock("sec_flag_green");
    private static final int WHITE = -1;

    /** The watchman tracks players this close. */
    private static final float PLAYER_TRACK_RANGE = 10f;
    /** Head yaw clamp in radians. */
    private static final float MAX_HEAD_YAW_RAD = 0.65f;

    /** The golem's base position inside the block. */
    private static final Vector3f GOLEM_POS = new Vector3f(8.15f / 16f, 6.45f / 16f, 4.95f / 16f);
    /**
     * The golem faces -z in model space, toward the console front where the dial, card and flags
     * sit at small z.
     */
    private static final Vector3f GOLEM_FWD = new Vector3f(0f, 0f, -1f);
    private static final Vector3f UP = new Vector3f(0f, 1f, 0f);

    // Console geometry in pixels (1/16 block).
    /** Dial centre. */
    private static final float DIAL_X = 12.2f, DIAL_Y = 3.6f, DIAL_Z = 0.88f;
    /** Punch card position. */
    private static final float CARD_X = 8.05f, CARD_Y = 3.55f, CARD_Z = 1.1f;
    /** Semaphore hinge line shared by both flags. */
    private static final float FLAG_HINGE_X = 4.85f, FLAG_HINGE_Z = 0.92f;
    /** Hinge heights of the red and green flags. */
    private static final float RED_FLAG_Y = 4.35f, GREEN_FLAG_Y = 2.75f;

    private record Meshes(
            TextureAtlasSprite atlasMark,
            BerBuffers.Baked watchmanHelm,     // iron dome + brim, brass crest band
            BerBuffers.Baked watchmanMonocle,  // brass frame, glowing gem lens
            BerBuffers.Baked brassKey,         // shaft, bow ring and bits
            BerBuffers.Baked vaultDial,        // eight spokes + hub + pin
            BerBuffers.Baked punchCard,        // copper card with holes
            BerBuffers.Baked flagRed,
            BerBuffers.Baked flagGreen) {
    }

    /**
     * Shared by every terminal renderer and rebuilt lazily by meshes(); clearBaked() drops it so
     * the next frame rebakes.
     */
    private static Meshes meshes;

    public SecurityTerminalRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    public static void clearBaked() {
        meshes = null;
    }

    @Override
    public int getViewDistance() {
        return 36;
    }

    private static Meshes meshes() {
        // Rebake when the atlas sprite changes (resource reload).
        TextureAtlasSprite mark = PixelMesh.sprite(BRASS);
        // Comparing sprite identity is the rebake trigger: a resource reload hands out new sprite
        // objects, so baked UVs from the old atlas would be stale.
        if (meshes == null || meshes.atlasMark() != mark) {
            meshes = new Meshes(mark,
                    BerBuffers.bake(SecurityTerminalRenderer::bakeWatchmanHelm),
                    BerBuffers.bake(SecurityTerminalRenderer::bakeWatchmanMonocle),
                    BerBuffers.bake(SecurityTerminalRenderer::bakeBrassKey),
                    BerBuffers.bake(SecurityTerminalRenderer::bakeVaultDial),
                    BerBuffers.bake(SecurityTerminalRenderer::bakePunchCard),
                    BerBuffers.bake((vc, p) -> bakeSemaphoreFlag(vc, p, FLAG_RED)),
                    BerBuffers.bake((vc, p) -> bakeSemaphoreFlag(vc, p, FLAG_GREEN)));
        }
        return meshes;
    }

    // ---------- baked geometry ----------

    /** The watchman's helmet: an iron dome with a brim and a brass crest band. */
    private static void bakeWatchmanHelm(VertexConsumer vc, PoseStack pose) {
        PoseStack.Pose p = pose.last();
        TextureAtlasSprite iron = PixelMesh.sprite(IRON);
        TextureAtlasSprite brass = PixelMesh.sprite(BRASS);
        // Dome.
        PixelMesh.box(vc, p, -4.45f, -5.55f, -5.45f, 4.45f, -3.15f, 5.45f, iron, WHITE, 0);
        // Front brim.
        PixelMesh.box(vc, p, -4.65f, -3.15f, -5.85f, 4.65f, -2.5f, -5.15f, iron, WHITE, 0);
        // Brass crest band over the dome and down the front.
        PixelMesh.box(vc, p, -1.15f, -5.95f, -5.55f, 1.15f, -5.55f, 5.55f, brass, WHITE, 0);
        PixelMesh.box(vc, p, -1.15f, -5.55f, -5.85f, 1.15f, -2.5f, -5.45f, brass, WHITE, 0);
    }

    /** The monocle: a brass frame around a full-bright gem lens, with a short stem. */
    private static void bakeWatchmanMonocle(VertexConsumer vc, PoseStack pose) {
        PoseStack.Pose p = pose.last();
        TextureAtlasSprite brass = PixelMesh.sprite(BRASS);
        TextureAtlasSprite gem = PixelMesh.sprite(GEM);
        // Frame: top, bottom, left, right.
        PixelMesh.box(vc, p, 1.25f, -2.65f, -5.75f, 3.85f, -2.35f, -5.20f, brass, WHITE, 0);
        PixelMesh.box(vc, p, 1.25f, -0.65f, -5.75f, 3.85f, -0.35f, -5.20f, brass, WHITE, 0);
        PixelMesh.box(vc, p, 1.25f, -2.35f, -5.75f, 1.55f, -0.65f, -5.20f, brass, WHITE, 0);
        PixelMesh.box(vc, p, 3.55f, -2.35f, -5.75f, 3.85f, -0.65f, -5.20f, brass, WHITE, 0);
        // Lens, drawn at full brightness.
        PixelMesh.box(vc, p, 1.55f, -2.35f, -5.60f, 3.55f, -0.65f, -5.35f, gem, WHITE, LightTexture.FULL_BRIGHT);
        // Stem below the frame.
        PixelMesh.box(vc, p, 3.60f, -0.35f, -5.60f, 3.95f, 0.55f, -5.25f, brass, WHITE, 0);
    }

    /** The brass key held in the golem's hand. */
    private static void bakeBrassKey(VertexConsumer vc, PoseStack pose) {
        PoseStack.Pose p = pose.last();
        TextureAtlasSprite brass = PixelMesh.sprite(BRASS);
        // Shaft.
        PixelMesh.box(vc, p, -0.45f, -0.45f, -5.60f, 0.45f, 0.45f, 1.40f, brass, WHITE, 0);
        // Bow: a square ring built from four slabs.
        PixelMesh.box(vc, p, -1.75f, -1.75f, -8.20f, 1.75f, -0.85f, -7.20f, brass, WHITE, 0);
        PixelMesh.box(vc, p, -1.75f, 0.85f, -8.20f, 1.75f, 1.75f, -7.20f, brass, WHITE, 0);
        PixelMesh.box(vc, p, -1.75f, -0.85f, -8.20f, -0.85f, 0.85f, -7.20f, brass, WHITE, 0); // left wall
        PixelMesh.box(vc, p, 0.85f, -0.85f, -8.20f, 1.75f, 0.85f, -7.20f, brass, WHITE, 0);   // right wall
        PixelMesh.box(vc, p, -0.65f, -0.65f, -7.20f, 0.65f, 0.65f, -5.60f, brass, WHITE, 0); // neck between bow and shaft
        // Bits.
        PixelMesh.box(vc, p, 0.45f, -0.38f, -1.80f, 1.75f, 0.38f, -0.85f, brass, WHITE, 0);
        PixelMesh.box(vc, p, 0.45f, -0.38f, -3.20f, 1.45f, 0.38f, -2.35f, brass, WHITE, 0);
    }

    /**
     * The vault dial: eight spokes around a hub, centred on the z axis so it
     * can be spun by rotating about z.
     */
    private static void bakeVaultDial(VertexConsumer vc, PoseStack pose) {
        TextureAtlasSprite brass = PixelMesh.sprite(BRASS);
        TextureAtlasSprite iron = PixelMesh.sprite(IRON);
        // Eight spoke handles at 45 degree steps; every other one is thicker
        // and has a spoke connecting it to the hub.
        for (int i = 0; i < 8; i++) {
            // Even-index handles are slightly thicker, and only those get a connecting spoke
            // below.
            float dz = (i % 2 == 0) ? 0.28f : 0.24f;
            pose.pushPose();
            // Each handle is built along +y and then rotated about z, so the whole dial stays
            // centred on the z axis that render() spins it around.
            pose.mulPose(Axis.ZP.rotationDegrees(i * 45f));
            PixelMesh.box(vc, pose.last(), -0.52f, 1.05f, -dz, 0.52f, 1.48f, dz, brass, WHITE, 0);
            if (i % 2 == 0) {
                PixelMesh.box(vc, pose.last(), -0.18f, 0.45f, -0.18f, 0.18f, 1.05f, 0.18f, brass, WHITE, 0);
            }
            pose.popPose();
        }
        // Iron hub with a brass cap.
        PixelMesh.box(vc, pose.last(), -0.45f, -0.45f, -0.32f, 0.45f, 0.45f, 0.32f, iron, WHITE, 0);
        PixelMesh.box(vc, pose.last(), -0.25f, -0.25f, -0.42f, 0.25f, 0.25f, 0.42f, brass, WHITE, 0);
        // Indicator pin.
        PixelMesh.box(vc, pose.last(), -0.13f, 0.45f, -0.34f, 0.13f, 1.15f, -0.18f, brass, WHITE, 0);
    }

    /** The inserted punch card: a copper plate with a brass edge, iron holes and a red mark. */
    private static void bakePunchCard(VertexConsumer vc, PoseStack pose) {
        PoseStack.Pose p = pose.last();
        TextureAtlasSprite copper = PixelMesh.sprite(COPPER);
        TextureAtlasSprite brass = PixelMesh.sprite(BRASS);
        TextureAtlasSprite iron = PixelMesh.sprite(IRON);
        TextureAtlasSprite red = PixelMesh.sprite(FLAG_RED);
        // Plate.
        PixelMesh.box(vc, p, -0.50f, -1.72f, -0.08f, 0.50f, 0.00f, 0.08f, copper, WHITE, 0);
        // Brass strip along the bottom edge.
        PixelMesh.box(vc, p, -0.52f, -1.90f, -0.09f, 0.52f, -1.72f, 0.09f, brass, WHITE, 0);
        // 2x2 grid of punched holes.
        for (float py : new float[] {-0.78f, -1.25f}) {
            for (float px : new float[] {-0.26f, 0.10f}) {
                PixelMesh.box(vc, p, px, py, -0.10f, px + 0.16f, py + 0.18f, 0.10f, iron, WHITE, 0);
            }
        }
        // Red mark below the holes.
        PixelMesh.box(vc, p, -0.34f, -1.62f, -0.105f, -0.06f, -1.36f, 0.105f, red, WHITE, 0);
    }

    /** A semaphore flag: a brass hinge post with the flag extending along -x. */
    private static void bakeSemaphoreFlag(VertexConsumer vc, PoseStack pose, Identifier flagTex) {
        PoseStack.Pose p = pose.last();
        TextureAtlasSprite flag = PixelMesh.sprite(flagTex);
        TextureAtlasSprite brass = PixelMesh.sprite(BRASS);
        // Hinge post.
        PixelMesh.box(vc, p, -0.28f, -0.48f, -0.14f, 0.04f, 0.48f, 0.14f, brass, WHITE, 0);
        // Flag body.
        PixelMesh.box(vc, p, -2.05f, -0.42f, -0.09f, -0.28f, 0.42f, 0.09f, flag, WHITE, 0);
        // Two tails forming a swallowtail end.
        PixelMesh.box(vc, p, -2.55f, 0.10f, -0.09f, -2.05f, 0.42f, 0.09f, flag, WHITE, 0);
        PixelMesh.box(vc, p, -2.55f, -0.42f, -0.09f, -2.05f, -0.10f, 0.09f, flag, WHITE, 0);
    }

    // ---------- rendering ----------

    @Override
    public void render(SecurityTerminalBlockEntity be, float partialTick, PoseStack pose, MultiBufferSource buffers,
            int packedLight, int packedOverlay) {
        Level level = be.getLevel();
        if (level == null) {
            return;
        }
        BlockState state = be.getBlockState();
        if (!state.hasProperty(HorizontalDirectionalBlock.FACING)) {
            return;
        }
        Direction facing = state.getValue(HorizontalDirectionalBlock.FACING);
        BlockPos pos = be.getBlockPos();
        long now = level.getGameTime();
        // Game time is wrapped at 72000 ticks so the float stays small enough to keep sin()
        // smooth; sway and breath phases jump once per wrap.
        float time = (now % 72000L) + partialTick;

        // Light taken from in front of the block rather than the packed light.
        int light = MachineParts.frontLight(level, pos, facing);

        boolean secured = be.clientSecured();
        boolean hasCard = be.clientCardCount() > 0;

        // Idle head sway; overridden by looking at the nearest player in range
        // when that player is roughly in front of the terminal.
        float targetYaw = Mth.sin(time * 0.045f) * 0.34f;
        double wx = pos.getX() + 0.5, wy = pos.getY() + 0.55, wz = pos.getZ() + 0.5;
        Player nearest = level.getNearestPlayer(wx, wy, wz, PLAYER_TRACK_RANGE, false);
        if (nearest != null) {
            double dx = nearest.getX() - wx, dz = nearest.getZ() - wz;
            // Skips players almost directly above the centre (within 0.2 blocks horizontally),
            // where atan2 gives an unstable angle and the head would jitter.
            if (dx * dx + dz * dz > 0.04) {
                // atan2(-dx, dz) matches Minecraft's yaw convention, so subtracting
                // facing.toYRot() gives the angle relative to the terminal front; wrapDegrees
                // keeps it in -180..180.
                float worldDeg = (float) Math.toDegrees(Math.atan2(-dx, dz));
                float relDeg = Mth.wrapDegrees(worldDeg - facing.toYRot());
                // Players behind the terminal are ignored.
                if (Math.abs(relDeg) < 105f) {
                    // A player at 30 degrees off-axis gives 0.52 rad and is followed exactly;
                    // anything past about 37 degrees stops at the 0.65 rad clamp.
                    targetYaw = Mth.clamp(relDeg * Mth.DEG_TO_RAD,
                            -MAX_HEAD_YAW_RAD, MAX_HEAD_YAW_RAD);
                }
            }
        }

        // Advance smoothing once per game tick. The first frame snaps to the
        // targets instead of easing in.
        if (be.clientAnimTick != now) {
            // Long.MIN_VALUE marks a terminal that has not been animated yet. Gaps between frames
            // count as at most 10 ticks, so returning after a long pause eases in at most one full
            // step instead of overshooting.
            long steps = be.clientAnimTick == Long.MIN_VALUE
                    ? 10 : Math.min(10, Math.max(1, now - be.clientAnimTick));
            if (be.clientAnimTick == Long.MIN_VALUE) {
                be.clientHeadYaw = targetYaw;
                be.clientFlagMix = secured ? 1f : 0f;
            } else {
                // The easing factor scales with the skipped ticks but is capped at 1 so it never
                // passes the target; for example 3 ticks gives 0.66 of the remaining distance.
                float a = Math.min(1f, 0.22f * steps);
                be.clientHeadYaw += (targetYaw - be.clientHeadYaw) * a;
                float targetFlag = secured ? 1f : 0f;
                be.clientFlagMix += (targetFlag - be.clientFlagMix) * Math.min(1f, 0.26f * steps);
                if (secured) {
                    // The dial turns slowly while secured.
                    be.clientDialAngle = (be.clientDialAngle + 0.85f * steps) % 360f;
                }
            }
            be.clientAnimTick = now;
        }
        // Interpolates within the current tick with the same rate as the tick step so the dial
        // turns smoothly between ticks; frozen when not secured.
        float dialAngle = be.clientDialAngle + (secured ? 0.85f * partialTick : 0f);
        // Clamped before smoothstep so a stray value outside 0..1 cannot push the flags past their
        // end poses.
        float flagMix = PixelMesh.smoothstep(Mth.clamp(be.clientFlagMix, 0f, 1f));

        Meshes m = meshes();
        // One cutout render type on the block atlas serves every baked part, since all sprites
        // come from that atlas.
        RenderType cutout = RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS);

        pose.pushPose();
        // Everything after this is in block-local pixel space turned to the block's facing; the
        // matching pop is the last line of render().
        Quads.faceModel(pose, facing);

        // ---- the watchman ----
        float idleBreath = Mth.sin(time * 0.08f) * 0.03f;
        // While secured the key arm bobs slightly; otherwise it is held at a fixed offset.
        float rightArmX = -1.1f + (secured ? Mth.sin(time * 0.09f) * 0.05f : 0.08f);
        CopperGolemPuppet.Arms arms = new CopperGolemPuppet.Arms(
                rightArmX, 0.08f, -0.55f, -0.10f, be.clientHeadYaw,
                pp -> m.brassKey().draw(buffers, cutout, pp.last(), light, 0),
                null);
        CopperGolemPuppet.Anim anim = new CopperGolemPuppet.Anim(time * 0.08f, false, false, 0.06f + idleBreath);
        CopperGolemPuppet.render(pose, buffers, light, GOLEM_POS, GOLEM_FWD, UP, 0.25f, anim, 0, null, arms,
                // Helmet and monocle are drawn in the head's pose.
                hp -> {
                    m.watchmanHelm().draw(buffers, cutout, hp.last(), light, 0);
                    m.watchmanMonocle().draw(buffers, cutout, hp.last(), light, 0);
                });

        // ---- vault dial ----
        pose.pushPose();
        pose.translate(DIAL_X / 16f, DIAL_Y / 16f, DIAL_Z / 16f);
        pose.mulPose(Axis.ZP.rotationDegrees(dialAngle));
        m.vaultDial().draw(buffers, cutout, pose.last(), light, 0);
        pose.popPose();

        // ---- punch card, shown only when a card is inserted ----
        if (hasCard) {
            pose.pushPose();
            pose.translate(CARD_X / 16f, CARD_Y / 16f, CARD_Z / 16f);
            pose.mulPose(Axis.XP.rotationDegrees(42f));
            m.punchCard().draw(buffers, cutout, pose.last(), light, 0);
            pose.popPose();
        }

        // ---- semaphore flags: red swings out when not secured, green when secured ----
        float redDrop = 1f - flagMix;
        pose.pushPose();
        pose.translate(FLAG_HINGE_X / 16f, RED_FLAG_Y / 16f, FLAG_HINGE_Z / 16f);
        pose.mulPose(Axis.YP.rotationDegrees(-62f * redDrop));
        // The red and green flags tilt in opposite z directions so the swung-out flags spread
        // apart rather than overlap.
        pose.mulPose(Axis.ZP.rotationDegrees(-24f * redDrop));
        m.flagRed().draw(buffers, cutout, pose.last(), light, 0);
        pose.popPose();

        float greenDrop = flagMix;
        pose.pushPose();
        pose.translate(FLAG_HINGE_X / 16f, GREEN_FLAG_Y / 16f, FLAG_HINGE_Z / 16f);
        pose.mulPose(Axis.YP.rotationDegrees(-62f * greenDrop));
        pose.mulPose(Axis.ZP.rotationDegrees(24f * greenDrop));
        m.flagGreen().draw(buffers, cutout, pose.last(), light, 0);
        pose.popPose();

        pose.popPose();
    }
}
