package com.dradavio.client;

import com.dradavio.blockentity.StockRequesterBlockEntity;
import com.dradavio.client.render.BerBuffers;
import com.dradavio.client.render.LegacyBer;
import com.dradavio.client.render.PixelMesh;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.joml.Vector3f;

/**
 * Stock requester: a copper golem storekeeper at a lectern with an open
 * ledger. Her arms and the poppy on her head reflect the synced slot
 * statuses, a page turns on a timer, and the configured filter items are
 * drawn flat on the open pages when the lectern face is in view.
 */
public class StockRequesterRenderer extends LegacyBer<StockRequesterBlockEntity> {

    private static final Identifier STEM = Identifier.fromNamespaceAndPath(
            "golem_logix", "textures/entity/dev_ledger_flower_stem.png");
    private static final Identifier PETALS = Identifier.fromNamespaceAndPath(
            "golem_logix", "textures/entity/dev_ledger_flower_petals.png");
    private static final Identifier PAGE = Identifier.fromNamespaceAndPath(
            "golem_logix", "textures/entity/dev_ledger_page.png");

    private static final float SCALE = 0.27f;
    /** Lectern geometry in block pixels (see the block model). */
    private static final float FEET_Y = 11f;
    private static final float FEET_Z = 14.6f;
    private static final int PAGE_EVERY = 240; // ticks
    /** Ticks a page turn takes. */
    private static final int PAGE_TICKS = 24;
    private static final double PAGE_SIGHT = 24d; // blocks
    /** Lectern tilt. */
    private static final float LECTERN_TILT_DEG = 22.5f;
    private static final double SIN_225 = Math.sin(Math.toRadians(LECTERN_TILT_DEG));
    private static final double COS_225 = Math.cos(Math.toRadians(LECTERN_TILT_DEG));
    private static final int COLOR_MISSING = 0xE02420;
    private static final int COLOR_NO_PATTERN = 0xF0C020;
    private static final int COLOR_OK = 0x7CFF3A;
    private static final Vector3f GOLEM_POS = new Vector3f(0.5f, 0.6875f, 0.9125f);
    private static final Vector3f FWD_NORTH = new Vector3f(0f, 0f, -1f);
    private static final Vector3f UP = new Vector3f(0f, 1f, 0f);

    public StockRequesterRenderer(BlockEntityRendererProvider.Context context) {
    }

    public int getViewDistance() {
        return 32;
    }

    @Override
    public void render(StockRequesterBlockEntity be, float partialTick, PoseStack pose, MultiBufferSource buffers,
                       int light, int overlay) {
        // Without a level there is no game time, and the facing property is read unguarded below,
        // so either lack skips the frame.
        if (be.getLevel() == null || !be.getBlockState().hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            return;
        }
        Direction facing = be.getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING);

        // Mood from the synced per-slot statuses: 1 = crafting, 2 = no pattern, 3 = missing.
        boolean writing = false, missing = false, noPattern = false;
        // Nine slots, matching the nine filter slots on the screen; all three flags are gathered
        // so the colour below can rank them.
        for (int i = 0; i < StockRequesterBlockEntity.FILTER_SLOTS; i++) {
            int st = be.getSlotStatus(i);
            writing |= st == StockRequesterBlockEntity.STATUS_CRAFTING;
            missing |= st == StockRequesterBlockEntity.STATUS_MISSING_INGREDIENTS;
            noPattern |= st == StockRequesterBlockEntity.STATUS_NO_PATTERN;
        }

        // Page items are only drawn when the lectern face is close enough and facing the camera.
        boolean showPages = pagesInSight(pose, facing);

        // Wrapping the game clock keeps the float time precise for the trig below.
        float time = be.getLevel().getGameTime() % 72000L + partialTick;
        // Low byte of the position hash, scaled to 0..94.35, so neighbouring requesters neither
        // turn pages nor sway in step.
        float seed = (be.getBlockPos().hashCode() & 0xFF) * 0.37f;
        // Writing halves the interval, so a busy golem turns a page every 120 ticks instead of
        // 240.
        int every = writing ? PAGE_EVERY / 2 : PAGE_EVERY;
        // The seed times 7 shifts each block's phase by up to about 660 ticks before the modulo
        // folds it back into 0..every-1.
        float inTurn = (time + seed * 7f) % every;
        // Progress 0..1 during the first PAGE_TICKS ticks of each interval, else -1 as the "no
        // turn" marker that both the arm pose and the page quad test with turn >= 0.
        float turn = inTurn < PAGE_TICKS ? inTurn / PAGE_TICKS : -1f;

        pose.pushPose();
        Quads.orient(pose, facing);
        int lit = MachineParts.frontLight(be.getLevel(), be.getBlockPos(), facing);

        renderStorekeeper(pose, buffers, lit, time, seed, turn, writing, missing, noPattern);

        if (turn >= 0) {
            renderTurningPage(pose, buffers.getBuffer(RenderTypes.entityCutout(PAGE)), turn, lit);
        }
        if (showPages) {
            renderPageItems(be, pose, buffers, lit);
        }

        pose.popPose();
    }

    /**
     * The storekeeper golem with a poppy on her head; arm pose depends on whether a page
     * is turning, she is writing, or idly reading.
     */
    private static void renderStorekeeper(PoseStack pose, MultiBufferSource buffers, int lit, float time, float seed,
                                          float turn,
                                          boolean writing, boolean missing, boolean noPattern) {
        CopperGolemPuppet.Arms arms;
        CopperGolemPuppet.Anim anim;
        // A page turn takes priority over writing, so a busy golem still visibly flips the page.
        if (turn >= 0) {
            // The turn: one arm sweeps the page over.
            float sweep = Mth.sin(turn * Mth.PI);
            // The sweep peaks at mid-turn (sin of pi/2), raising one arm 0.35 further while the
            // other arm's term runs linearly from -0.35 to 0.4 with the turn.
            arms = new CopperGolemPuppet.Arms(-0.9f, 0.05f, -1.0f - 0.35f * sweep, -0.35f + 0.75f * turn, 0f);
            anim = new CopperGolemPuppet.Anim(time * 0.1f, false, false, 0.3f);
        } else if (writing) {
            // Crafting demand: scribbling at the desk.
            float s = Mth.sin(time * 0.9f) * 0.12f;
            arms = new CopperGolemPuppet.Arms(-1.05f + s, 0.05f + Mth.cos(time * 0.9f) * 0.05f, -0.85f, -0.1f, 0f);
            anim = new CopperGolemPuppet.Anim(time * 0.1f, false, false, 0.35f);
        } else {
            // Idle reading with a slow sway.
            arms = new CopperGolemPuppet.Arms(-0.1f, 0.12f, -0.1f, -0.12f,
                    Mth.sin((time + seed * 40f) * 0.02f) * 0.7f);
            anim = new CopperGolemPuppet.Anim(time * 0.1f, false, false, 0f);
        }
        // Red = something is missing, yellow = no pattern, green = all well. On trouble the
        // petals blink (faster when missing), otherwise they pulse softly.
        int color = missing ? COLOR_MISSING : noPattern ? COLOR_NO_PATTERN : COLOR_OK;
        float glow;
        if (missing || noPattern) {
            int period = missing ? 10 : 24;
            // A square blink: full brightness for the first half of each period (5 of 10 ticks
            // when missing, 12 of 24 when no pattern), then 0.35.
            glow = time % period < period * 0.5f ? 1f : 0.35f;
        } else {
            glow = 0.75f + 0.25f * Mth.sin(time * 0.08f);
        }
        int tint = PixelMesh.scaledRgb(color, glow);
        // Petals are fullbright except in the dim half of a blink.
        int petalLight = glow > 0.9f ? 0xF000F0 : (missing || noPattern) ? lit : 0xF000F0;
        CopperGolemPuppet.render(pose, buffers, lit, GOLEM_POS, FWD_NORTH, UP,
                SCALE, anim, 0, null, arms, head -> {
                    // Poppy on the head: untinted stem, tinted petals.
                    PoseStack.Pose p = head.last();
                    poppyCross(buffers.getBuffer(RenderTypes.entityCutout(STEM)), p, -1, lit);
                    poppyCross(buffers.getBuffer(RenderTypes.entityCutout(PETALS)), p, tint, petalLight);
                });
    }

    /** Whether the tilted lectern face is near enough and turned towards the camera. */
    private static boolean pagesInSight(PoseStack pose, Direction facing) {
        // Height of the lectern top in blocks (12.6 px), used both for the distance check and as
        // the face sample point.
        float py = 0.7875f;
        if (MachineParts.cameraDistSq(pose, 0.5f, py, 0.5f) > PAGE_SIGHT * PAGE_SIGHT) return false;
        Direction back = facing.getOpposite();
        // The face normal tilts 22.5 degrees towards the back of the block, hence the opposite
        // direction for its horizontal part.
        return MachineParts.isFaceVisible(pose, 0.5f, py, 0.5f,
                (float) (back.getStepX() * SIN_225), (float) COS_225, (float) (back.getStepZ() * SIN_225), 0);
    }

    /** Scratch list of the non-empty filter stacks, cleared after each frame. */
    private static final ItemStack[] KEPT = new ItemStack[StockRequesterBlockEntity.FILTER_SLOTS];

    /** Draws the configured filter items flat on the open ledger pages. */
    private static void renderPageItems(StockRequesterBlockEntity be, PoseStack pose, MultiBufferSource buffers,
                                        int light) {
        int n = 0;
        for (int i = 0; i < StockRequesterBlockEntity.FILTER_SLOTS; i++) {
            ItemStack stack = be.getFilters().getItem(i);
            if (!stack.isEmpty()) KEPT[n++] = stack;
        }
        if (n == 0) return;
        // Layout per page: more items mean more rows, a second column past six,
        // and smaller icons.
        int rows = n <= 2 ? 1 : n <= 4 ? 2 : 3;
        int cols = n <= 6 ? 1 : 2;
        float size = n <= 2 ? 4.4f : n <= 4 ? 3.6f : n <= 6 ? 2.6f : 2.2f;
        // The first half goes on the left page, the rest on the right.
        int onLeft = (n + 1) / 2;

        // Move onto the tilted lectern top; offsets below are in pixels (0.0625 blocks).
        pose.pushPose();
        pose.translate(0.5f, FEET_Y / 16f, 0.5f);
        pose.mulPose(Axis.XP.rotationDegrees(LECTERN_TILT_DEG));
        // Just above the page surface.
        pose.translate(0f, 1.53f / 16f, 0f);

        for (int i = 0; i < n; i++) {
            ItemStack stack = KEPT[i];
            KEPT[i] = null; // don't hang on to the stacks between frames

            boolean left = i < onLeft;
            int at = left ? i : i - onLeft;
            // With two columns a page holds up to five items (n = 9), so the fifth one clamps onto
            // row 2 and overlaps instead of spilling below the page.
            int row = Math.min(at / cols, rows - 1); // leftovers on the last row
            int col = at % cols;
            float pageX = left ? -2.9f : 2.5f;
            float x = cols == 1 ? pageX : pageX + (col == 0 ? -1.2f : 1.2f);
            // Rows are centred on the page: with three rows at 2.75 px pitch the offsets are
            // -2.75, 0 and 2.75.
            float z = rows == 1 ? 0f : (row - (rows - 1) / 2f) * (rows == 2 ? 3.9f : 2.75f);
            pose.pushPose();
            pose.translate(x * 0.0625f, 0f, z * 0.0625f);
            pose.mulPose(Axis.XP.rotationDegrees(-90f)); // lay the item flat on the page
            float s = size * 0.0625f;
            pose.scale(s, s, 0.004f); // flatten the item model
            BerBuffers.item(buffers, stack, ItemDisplayContext.GUI, light, pose, be.getLevel(), 0);
            pose.popPose();
        }
        pose.popPose();
    }

    /** Two crossed quads below the head pose, forming the poppy. */
    private static void poppyCross(VertexConsumer vc, PoseStack.Pose p, int argb, int light) {
        // Y values are negative because the head pose's y axis points down; the quads span 0.5
        // units tall and run along both diagonals.
        float half = 0.176875f, top = -0.7875f, bot = -1.2875f;
        vert(vc, p, -half, bot, -half, 0, 0, argb, light);
        vert(vc, p, -half, top, -half, 0, 1, argb, light);
        vert(vc, p, half, top, half, 1, 1, argb, light);
        vert(vc, p, half, bot, half, 1, 0, argb, light);
        vert(vc, p, -half, bot, half, 0, 0, argb, light);
        vert(vc, p, -half, top, half, 0, 1, argb, light);
        vert(vc, p, half, top, -half, 1, 1, argb, light);
        vert(vc, p, half, bot, -half, 1, 0, argb, light);
    }

    /** A single page quad flipping about the spine from one side of the book to the other. */
    private static void renderTurningPage(PoseStack pose, VertexConsumer vc, float turn, int light) {
        pose.pushPose();
        pose.translate(0.5f, FEET_Y / 16f, 0.5f);
        pose.mulPose(Axis.XP.rotationDegrees(LECTERN_TILT_DEG));
        pose.translate(0f, 1.6f / 16f, 0f); // a touch above the page items

        // Rotate about the spine as the turn progresses.
        pose.mulPose(Axis.ZP.rotationDegrees(180f * turn));

        PoseStack.Pose p = pose.last();
        float outer = 0.325f;
        float z0 = -0.2625f, z1 = 0.2625f;
        // The normal is set in the rotated pose, matching the quad's face as the page flips.
        float a = Mth.PI * turn, nx = Mth.sin(a), ny = Mth.cos(a);
        vc.addVertex(p, 0f, 0f, z0).setColor(-1).setUv(0, 0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p, nx, ny, 0f);
        vc.addVertex(p, 0f, 0f, z1).setColor(-1).setUv(0, 1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p, nx, ny, 0f);
        vc.addVertex(p, outer, 0f, z1).setColor(-1).setUv(1, 1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p, nx, ny, 0f);
        vc.addVertex(p, outer, 0f, z0).setColor(-1).setUv(1, 0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p, nx, ny, 0f);

        pose.popPose();
    }

    private static void vert(VertexConsumer vc, PoseStack.Pose p,
                             float x, float y, float z, float u, float v, int argb, int light) {
        vc.addVertex(p, x, y, z).setColor(argb).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(p, 0f, 1f, 0f);
    }
}
