package com.dradavio.client;

import com.dradavio.blockentity.ChannelCounterBlockEntity;
import com.dradavio.blocks.ChannelCounterBlock;
import com.dradavio.client.render.BerBuffers;
import com.dradavio.client.render.LegacyBer;
import com.dradavio.client.render.PixelMesh;
import com.dradavio.client.render.Sprites;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

/**
 * The channel counter's renderer: four digit cards hang at the front, a small
 * rear tally repeats them (except on side-block mounts), and a copper golem
 * swaps the third card whenever the displayed value, mode or online state
 * changes.
 */
public class ChannelCounterRenderer extends LegacyBer<ChannelCounterBlockEntity> {

    private static final Identifier COUNTER_DIGITS = Identifier.fromNamespaceAndPath(
            "golem_logix", "textures/entity/counter_card_digits.png");
    private static final Identifier BRASS = PixelMesh.modBlock("counter_brass");
    private static final Identifier IRON = PixelMesh.modBlock("counter_iron");
    /** White texture, tinted with the accent color. */
    private static final Identifier WHITE = PixelMesh.mcBlock("white_concrete");

    private static final int WHITE_ARGB = 0xFFFFFFFF;
    private static final int CAP_GOLD = 0xFFFFC857;
    private static final int IDLE_BRASS = 0xFF8C6B3A;
    private static final float SWAP_TICKS = 24f;

    /**
     * Front card x positions in pixels, indexed by digit place. Thousands comes first at the
     * largest x, because the front face is read from the opposite side of local +x.
     */
    private static final float[] FRONT_CARD_X = {11.42f, 9.14f, 6.86f, 4.58f};
    private static final float FRONT_HOOK_Y = 11.65f;
    private static final float FRONT_CARD_Z = 6.6f;
    private static final float CARD_W = 1.72f;
    private static final float CARD_H = 2.6f;
    private static final float CARD_D = 0.18f;

    /**
     * Index into the digit array of the card the golem swaps, which is the tens digit.
     */
    private static final int SWAP_SLOT = 2;
    /** Rear tally: four small cards. */
    private static final float[] REAR_CARD_X = {5.36f, 7.12f, 8.88f, 10.64f};
    private static final float REAR_CARD_Y = 7.22f;
    private static final float REAR_CARD_Z = 12.06f;
    private static final float REAR_W = 1.28f;
    private static final float REAR_H = 1.9f;
    private static final float REAR_D = 0.12f;

    private static final float HELD_W = 1.28f;
    private static final float HELD_H = 1.92f;
    private static final float HELD_D = 0.16f;

    private static final Vector3f GOLEM_FWD = new Vector3f(-0.34f, 0f, -0.94f);
    private static final Vector3f UP = new Vector3f(0f, 1f, 0f);
    /**
     * Shared across every counter; this is only sound because rendering runs on the single render
     * thread.
     */
    private static final Vector3f SCRATCH_POS = new Vector3f();

    private static Meshes meshes;

    private record Meshes(TextureAtlasSprite atlasMark, BerBuffers.Baked cardBack,
                          BerBuffers.Baked heldCard, BerBuffers.Baked rearCard) {
    }

    public ChannelCounterRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    /** Rebakes the card meshes when the block atlas changes. */
    private static Meshes meshes() {
        TextureAtlasSprite mark = Sprites.block(BRASS);
        // The atlas sprite identity acts as a cache key. A resource reload makes new sprites,
        // which forces a rebake so the baked UVs stay valid.
        if (meshes == null || meshes.atlasMark() != mark) {
            meshes = new Meshes(
                    mark,
                    // Hanging card, held card, rear card (the last without a ring).
                    BerBuffers.bake((vc, p) ->
                            bakeCardFrame(vc, p, CARD_W, CARD_H, CARD_D, 0.28f)),
                    BerBuffers.bake((vc, p) ->
                            bakeCardFrame(vc, p, HELD_W, HELD_H, HELD_D, 0.22f)),
                    BerBuffers.bake((vc, p) ->
                            bakeCardFrame(vc, p, REAR_W, REAR_H, REAR_D, 0f)));
        }
        return meshes;
    }

    /** Card body: an iron plate in a brass frame, with an optional brass
     *  ring of height ringH on top. */
    private static void bakeCardFrame(VertexConsumer vc, PoseStack pose,
                                      float w, float h, float d, float ringH) {
        PoseStack.Pose p = pose.last();
        TextureAtlasSprite brass = PixelMesh.sprite(BRASS);
        TextureAtlasSprite iron = PixelMesh.sprite(IRON);
        float hw = w * 0.45f, hh = h * 0.45f, hd = d * 0.5f;
        float ow = w * 0.51f, oh = h * 0.5f, od = hd + 0.025f;
        // Iron core.
        PixelMesh.box(vc, p, -hw, -hh, -hd, hw, hh, hd, iron, -1, 0);
        // Frame: side rails + top/bottom rails straddling the core.
        PixelMesh.box(vc, p, -ow, -oh, -od, -hw, oh, od, brass, -1, 0);
        PixelMesh.box(vc, p, hw, -oh, -od, ow, oh, od, brass, -1, 0);
        PixelMesh.box(vc, p, -hw, hh, -od, hw, oh, od, brass, -1, 0);
        PixelMesh.box(vc, p, -hw, -oh, -od, hw, -hh, od, brass, -1, 0);
        if (ringH > 0f) {
            // The hanging ring rises off the top rail.
            PixelMesh.box(vc, p, -0.16f, oh, -hd * 0.85f,
                    0.16f, oh + ringH, hd * 0.85f, brass, -1, 0);
        }
    }

    public int getViewDistance() {
        return 32;
    }

    @Override
    public AABB getRenderBoundingBox(ChannelCounterBlockEntity be) {
        return new AABB(be.getBlockPos()).inflate(0.5);
    }

    @Override
    public void render(ChannelCounterBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        Level level = be.getLevel();
        BlockState state = be.getBlockState();
        if (level == null || !state.hasProperty(ChannelCounterBlock.MOUNT)) return;

        Direction facing = state.getValue(ChannelCounterBlock.FACING);
        ChannelCounterBlock.Mount mount = state.getValue(ChannelCounterBlock.MOUNT);
        BlockPos pos = be.getBlockPos();
        long now = level.getGameTime();
        // Game time is wrapped at 72000 ticks so the float keeps its sub-tick precision for the
        // sin-based sway and idle motion.
        float time = (now % 72000L) + partialTick;

        // Swap state is driven by the displayed value on the client: a changed
        // value, mode or online state starts the swap motion.
        boolean online = be.online();
        boolean capMode = be.showsCapacity();
        int displayedVal = online
                ? Math.clamp(capMode ? (long) be.capacity() : be.used(), 0, 9999)
                : -1;
        // MIN_VALUE marks a counter that has never been rendered. Its first frame backdates the
        // swap by 100 ticks, well past SWAP_TICKS, so loading a chunk does not play a swap.
        if (be.clientLastValue == Integer.MIN_VALUE) {
            be.clientLastValue = displayedVal;
            be.clientLastMode = capMode;
            be.clientLastOnline = online;
            be.clientSwapTick = now - 100L;
        } else if (displayedVal != be.clientLastValue || capMode != be.clientLastMode
                || online != be.clientLastOnline) {
            be.clientLastValue = displayedVal;
            be.clientLastMode = capMode;
            be.clientLastOnline = online;
            be.clientSwapTick = now;
        }
        float swapAge = (now - be.clientSwapTick) + partialTick;
        // swapAge < 0 can occur when game time goes backwards, for example on a rewind; that case
        // is treated as not swapping.
        boolean swapping = online && swapAge >= 0f && swapAge < SWAP_TICKS;
        float swapProg = swapping ? swapAge / SWAP_TICKS : 1f;

        int frontLight = MachineParts.frontLight(level, pos, facing);
        // At least 9 block light so the cards and golem never render black;
        // sky light passes through.
        int boothLight = LightCoordsUtil.pack(
                Math.max(LightCoordsUtil.block(frontLight), 9),
                LightCoordsUtil.sky(frontLight));
        Meshes m = meshes();
        RenderType blockCutout = RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS);
        RenderType cardCutout = RenderTypes.entityCutout(COUNTER_DIGITS);
        TextureAtlasSprite whiteSprite = PixelMesh.sprite(WHITE);

        pose.pushPose();
        // From here on the pose is in block-local pixels-as-units space facing the block's front,
        // and every offset is multiplied by 0.0625 (1/16).
        Quads.faceModel(pose, facing);
        float dy = mount.dy;
        float dz = mount.dz;
        int[] digits = online
                ? new int[]{displayedVal / 1000 % 10, displayedVal / 100 % 10,
                    displayedVal / 10 % 10, displayedVal % 10}
                : null;
        int accent = online ? accentColor(capMode, be.used(), be.capacity()) : IDLE_BRASS;

        if (digits != null) {
            renderHangingCards(pose, buffers, blockCutout, cardCutout, m.cardBack(),
                    whiteSprite, digits, accent, dy, dz, time, swapping, swapProg, boothLight);
        }
        // Rear tally: not on side-block mounts.
        if (mount != ChannelCounterBlock.Mount.SIDE_BLOCK) {
            renderRearTally(pose, buffers, blockCutout, cardCutout, m.rearCard(),
                    whiteSprite, digits, accent, dy, dz, frontLight);
        }
        renderGolem(pose, buffers, blockCutout, cardCutout, m.heldCard(), whiteSprite,
                digits != null ? digits[SWAP_SLOT] : 0, accent, dy, dz,
                time, online, swapping, swapProg, boothLight);
        pose.popPose();
    }

    /** The four hanging cards, the swap card's motion overridden by the golem. */
    private static void renderHangingCards(PoseStack pose, MultiBufferSource buffers,
                                           RenderType blockCutout, RenderType cardCutout,
                                           BerBuffers.Baked cardBack, TextureAtlasSprite whiteSprite,
                                           int[] digits, int accent, float dy, float dz,
                                           float time, boolean swapping, float swapProg, int light) {
        for (int i = 0; i < 4; i++) {
            // While the golem holds the swap card (first 65% of the swap) its
            // slot stays empty.
            if (i == SWAP_SLOT && swapping && swapProg < 0.65f) {
                continue;
            }
            pose.pushPose();
            pose.translate(FRONT_CARD_X[i] * 0.0625f, (FRONT_HOOK_Y + dy) * 0.0625f,
                    (FRONT_CARD_Z + dz) * 0.0625f);
            float sway = Mth.sin((time * 0.045f) + (i * 1.9f)) * 1.1f;
            if (i == SWAP_SLOT && swapping) {
                // Settling swing after the card is hung back.
                float settle = (swapProg - 0.65f) / 0.35f;
                // Below 0.65 this term is never reached, because the slot was skipped above.
                sway += (1f - settle) * Mth.sin(settle * (float) (Math.PI * 2) * 1.5f) * 14f;
            }
            pose.mulPose(Axis.XP.rotationDegrees(sway));
            // 1.3 px below the hook, which is half of CARD_H (2.6 px) in block units.
            pose.translate(0f, -0.08125f, 0f); // hang below the hook
            drawCardPlaque(pose.last(), buffers, blockCutout, cardCutout, cardBack,
                    whiteSprite, digits[i], accent, CARD_W, CARD_H, CARD_D, false, light);
            pose.popPose();
        }
    }

    /** The rear tally: four small cards repeating the digits. */
    private static void renderRearTally(PoseStack pose, MultiBufferSource buffers,
                                        RenderType blockCutout, RenderType cardCutout,
                                        BerBuffers.Baked rearCard, TextureAtlasSprite whiteSprite,
                                        int[] digits, int accent, float dy, float dz, int light) {
        if (digits == null) {
            return;
        }
        for (int i = 0; i < 4; i++) {
            pose.pushPose();
            pose.translate(REAR_CARD_X[i] * 0.0625f, (REAR_CARD_Y + dy) * 0.0625f,
                    (REAR_CARD_Z + dz) * 0.0625f);
            drawCardPlaque(pose.last(), buffers, blockCutout, cardCutout, rearCard,
                    whiteSprite, digits[i], accent, REAR_W, REAR_H, REAR_D, true, light);
            pose.popPose();
        }
    }

    /** One digit card: body + accent bar + the digit quad. {@code faceSouth}
     *  decides whether the digit faces local +z (rear tally) or -z (front cards). */
    private static void drawCardPlaque(PoseStack.Pose p, MultiBufferSource buffers,
                                       RenderType blockCutout, RenderType cardCutout,
                                       BerBuffers.Baked cardBack, TextureAtlasSprite whiteSprite,
                                       int digit, int accent, float w, float h, float d,
                                       boolean faceSouth, int light) {
        cardBack.draw(buffers, blockCutout, p, light, 0);
        // The accent bar across the top of the card.
        VertexConsumer blockVc = buffers.getBuffer(blockCutout);
        float hd = d * 0.5f;
        // Sits 0.055 px proud of the card's half-depth, beyond the frame's 0.025 px offset, so the
        // bar does not z-fight the brass rails.
        float zBar = hd + 0.055f;
        PixelMesh.box(blockVc, p, -w * 0.43f, h * 0.39f, -zBar,
                w * 0.43f, h * 0.455f, zBar, whiteSprite, accent, light);
        // The digit quad on the digit texture.
        VertexConsumer digitVc = buffers.getBuffer(cardCutout);
        // Placed 0.03 px out from the card face, on the side that is being viewed.
        float digitZ = faceSouth ? hd + 0.03f : -(hd + 0.03f);
        drawDigitQuad(p, digitVc, digit, digitZ, w * 0.88f, h * 0.88f, faceSouth, light);
    }

    /** Draws {@code digit}'s frame; the texture holds 10 frames across its width. */
    private static void drawDigitQuad(PoseStack.Pose p, VertexConsumer vc, int digit,
                                      float zPx, float wPx, float hPx,
                                      boolean faceSouth, int light) {
        // Clamped so that any out-of-range digit still samples a valid frame and never bleeds into
        // the next one.
        int d = Math.clamp(digit, 0, 9);
        float u0 = d / 10f;
        float u1 = (d + 1) / 10f;
        float hw = wPx * 0.5f;
        float hh = hPx * 0.5f;
        if (faceSouth) {
            // Digit faces +z.
            PixelMesh.quad(vc, p,
                    -hw, -hh, zPx, hw, -hh, zPx, hw, hh, zPx, -hw, hh, zPx,
                    u0, 0f, u1, 1f, WHITE_ARGB, light, 0f, 0f, 1f);
        } else {
            // Digit faces -z: vertex order reversed so it reads from that side.
            PixelMesh.quad(vc, p,
                    hw, -hh, zPx, -hw, -hh, zPx, -hw, hh, zPx, hw, hh, zPx,
                    u0, 0f, u1, 1f, WHITE_ARGB, light, 0f, 0f, -1f);
        }
    }

    /** The copper golem: lifts the swap card during a swap, idles while
     *  online and slumps while offline. */
    private static void renderGolem(PoseStack pose, MultiBufferSource buffers,
                                    RenderType blockCutout, RenderType cardCutout,
                                    BerBuffers.Baked heldCard, TextureAtlasSprite whiteSprite,
                                    int swapDigit, int accent, float dy, float dz,
                                    float time, boolean online, boolean swapping,
                                    float swapProg, int light) {
        SCRATCH_POS.set(0.5f, (4.65f + dy) * 0.0625f, (8.2f + dz) * 0.0625f);
        float rightX;
        float leftX;
        float rightZ;
        float leftZ;
        float headYaw;
        float bow;
        boolean showHeld = false;
        if (swapping) {
            // Over the first 65% the arms lift smoothly to full height. After that they lower by
            // only 45%, so the arm stays partly raised while the card settles.
            float lift = swapProg < 0.65f
                    ? PixelMesh.smoothstep(swapProg / 0.65f)
                    : 1f - PixelMesh.smoothstep((swapProg - 0.65f) / 0.35f) * 0.45f;
            rightX = -1.65f - lift * 0.80f;
            leftX = -1.55f - lift * 0.75f;
            rightZ = 0.08f;
            leftZ = -0.08f;
            headYaw = -0.22f + lift * 0.18f;
            bow = -0.08f;
            showHeld = swapProg < 0.65f;
        } else if (online) {
            rightX = -1.25f + (Mth.sin(time * 0.060f) * 0.14f);
            leftX = -0.70f + (Mth.cos(time * 0.050f) * 0.10f);
            rightZ = 0.08f;
            leftZ = -0.10f;
            headYaw = Mth.sin(time * 0.035f) * 0.28f;
            bow = 0.04f + (Mth.sin(time * 0.070f) * 0.025f);
        } else {
            rightX = 0.12f;
            leftX = 0.12f;
            rightZ = 0.10f;
            leftZ = -0.10f;
            headYaw = Mth.sin(time * 0.020f) * 0.12f;
            bow = 0.14f;
        }
        CopperGolemPuppet.Arms arms = new CopperGolemPuppet.Arms(
                rightX, rightZ, leftX, leftZ, headYaw,
                showHeld ? hp -> {
                    // Held card in the fist: the x-tilt counters the arm angle,
                    // the z-flip turns it upright.
                    hp.translate(0.1375f, 0.0875f, -0.01875f);
                    // Cancels the right arm's x rotation, so the card hangs vertically whatever
                    // the arm's pose is.
                    hp.mulPose(Axis.XP.rotation(-rightX));
                    hp.mulPose(Axis.ZP.rotationDegrees(180f));
                    drawCardPlaque(hp.last(), buffers, blockCutout, cardCutout, heldCard,
                            whiteSprite, swapDigit, accent, HELD_W, HELD_H, HELD_D, false, light);
                } : null,
                null);
        CopperGolemPuppet.Anim anim = new CopperGolemPuppet.Anim(
                time * 0.080f, false, false, bow);
        CopperGolemPuppet.render(pose, buffers, light, SCRATCH_POS, GOLEM_FWD, UP,
                0.27f, anim, 0, null, arms);
    }

    /** Capacity mode uses gold; count mode uses idle brass when nothing is used,
     *  otherwise a color by load ratio (below 50%, below 85%, above). */
    private static int accentColor(boolean capMode, int used, int capacity) {
        if (capMode) {
            return CAP_GOLD;
        }
        if (used <= 0) {
            return IDLE_BRASS;
        }
        // Math.max guards against division by zero when capacity is 0; any use then gives a ratio
        // of at least 1, which picks red.
        float ratio = used / (float) Math.max(1, capacity);
        return ratio < 0.5f ? 0xFF6FF4FF : ratio < 0.85f ? 0xFFFFB347 : 0xFFFF5038;
    }

}
