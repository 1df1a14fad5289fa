/*
 * Draws the saturator's two carrier golem puppets and the items waiting on its decks. render draws
 * the bringer on the input path and the taker on the mirrored output path, then lays out the deck
 * items. For each carrier, renderCarrier turns the carrier's phase and timer (less the partial
 * tick) into a position, a heading, a walking distance and a bow, then hands them to
 * CopperGolemPuppet. along finds path points by distance travelled and writes them into the shared
 * ALONG_OUT buffer. CARRIER_POS and CARRIER_FWD are also static and are reused on every call.
 */
package com.dradavio.client;

import com.dradavio.blockentity.ManaSaturatorBlockEntity;
import com.dradavio.client.render.BerBuffers;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/** Draws the saturator's two carrier golems (as small puppets walking between their deck and the
 *  anvil) and the items lying on the input and output decks. */
final class SaturatorCarrierRenderer
{
    /**
     * Uniform scale passed to the puppet renderer for both carriers.
     */
    private static final float CARRIER_SCALE = 0.28f;

    /**
     * Ticks after a walk starts during which the bow fades from 0.8 to nothing.
     */
    private static final float BOW_TICKS = 5f;

    // ---- walking paths in model units; the output path is the input path mirrored ----
    private static final float[][] PATH_IN = {
            { 11.4f, 28f, 21.2f },
            { 14.7f, 28f, 16f },
            { 14.7f, 28f, 9.4f },
            { 15.3f, 28f, 8.4f },
            { 16.6f, 30.2f, 8f },
            { 18f, 29.5f, 7.9f },
            { 19.3f, 29.5f, 7.8f }
    };

    /**
     * Mirroring keeps every segment length, so PATH_SEG and PATH_LEN, which are measured on
     * PATH_IN, also hold for this path.
     */
    private static final float[][] PATH_OUT = mirror(PATH_IN);

    /**
     * Horizontal (XZ) length of each of the six segments; y changes do not count toward distance.
     */
    private static final float[] PATH_SEG = new float[PATH_IN.length - 1];
    private static final float PATH_LEN;

    /**
     * Must follow PATH_IN, because static initialisers run in textual order; the first segment is
     * hypot(3.3, -5.2) ≈ 6.16, and the total is about 18.0 model units.
     */
    static
    {
        float total = 0f;
        for (int i = 0; i < PATH_SEG.length; i++)
        {
            PATH_SEG[i] = (float) Math.hypot(PATH_IN[i + 1][0] - PATH_IN[i][0], PATH_IN[i + 1][2] - PATH_IN[i][2]);
            total += PATH_SEG[i];
        }
        PATH_LEN = total;
    }

    /** Deck spots where items are laid down, and the anvil the carriers look at. */
    private static final float[] SPOT_IN = { 7.6f, 28f, 23.4f };

    /**
     * The mirror image of SPOT_IN across x = 24 (48 - 7.6 = 40.4).
     */
    private static final float[] SPOT_OUT = { 40.4f, 28f, 23.4f };

    /**
     * Lies on the mirror line x = 24, so both carriers turn toward the same point.
     */
    private static final float[] SPOT_ANVIL = { 24f, 29.5f, 6.2f };

    private static final Vector3f UP = new Vector3f(0, 1, 0);

    /**
     * Scratch vector that is overwritten before each puppet render, so no allocation is made per
     * frame.
     */
    private static final Vector3f CARRIER_POS = new Vector3f();

    private static final Vector3f CARRIER_FWD = new Vector3f();

    private SaturatorCarrierRenderer()
    {
    }

    static void render(ManaSaturatorBlockEntity be, PoseStack pose, MultiBufferSource buffers, int light,
                       float time, float pt)
    {
        // The variants 1 and 2 are passed through to the puppet, and the lookPhase values 0 and 2
        // stop the two carriers' idle glances from moving in step.
        renderCarrier(be, be.bringer, PATH_IN, SPOT_IN, pose, buffers, light, time, pt, 1, 0f);
        renderCarrier(be, be.taker, PATH_OUT, SPOT_OUT, pose, buffers, light, time, pt, 2, 2f);

        // Items waiting on the decks.
        ItemStack in = be.inputDeck();
        // At most three input items are drawn, whatever the stack count; i = 0, 1, 2 sit at (7.6,
        // 28, 23.4), (9.2, 28.02, 21.5) and (6.8, 28.04, 19.6), each turned 17° more.
        for (int i = 0; i < Math.min(3, in.getCount()); i++)
        {
            renderDeckItem(pose, buffers, light, be, in,
                    SPOT_IN[0] + (i % 2) * 1.6f - 0.8f * (i / 2), SPOT_IN[1] + i * 0.02f, SPOT_IN[2] - i * 1.9f, i * 17f);
        }
        ItemStack out = be.outputDeck();
        if (!out.isEmpty())
        {
            // The output item spins at 1.5° per unit of time; a second copy, 0.6 higher and 40°
            // ahead, appears only for counts of 3 or more.
            renderDeckItem(pose, buffers, light, be, out, SPOT_OUT[0], SPOT_OUT[1], SPOT_OUT[2], time * 1.5f);
            if (out.getCount() > 2)
            {
                renderDeckItem(pose, buffers, light, be, out, SPOT_OUT[0], SPOT_OUT[1] + 0.6f, SPOT_OUT[2],
                        time * 1.5f + 40f);
            }
        }
    }

    private static void renderCarrier(ManaSaturatorBlockEntity be, ManaSaturatorBlockEntity.Carrier c,
                                      float[][] path, float[] deck, PoseStack pose, MultiBufferSource buffers,
                                      int light, float time, float pt, int variant, float lookPhase)
    {
        // Position/heading from phase + lerp fraction; walking distance drives the leg cycle.
        float px;
        float py;
        float pz;
        float fx;
        float fz;
        boolean walking = false;
        float dist = 0f;
        float bow = 0f;
        // Timer interpolated by the partial tick and clamped at zero, so motion is smooth between
        // ticks and never runs past the path end.
        float left = Math.max(0f, c.timer - pt);

        switch (c.phase)
        {
            case ManaSaturatorBlockEntity.TO_ANVIL ->
            {
                // t goes from 0 when left equals WALK to 1 when left is 0, so the carrier moves
                // from the deck end to the anvil end by distance covered.
                float t = 1f - left / ManaSaturatorBlockEntity.WALK;
                float total = PATH_LEN;
                along(path, t, ALONG_OUT);
                px = ALONG_OUT[0];
                py = ALONG_OUT[1];
                pz = ALONG_OUT[2];
                fx = ALONG_OUT[3];
                fz = ALONG_OUT[4];
                walking = left > 0f;
                // Walking distance rather than time drives the leg cycle, so the stride matches
                // the ground covered.
                dist = t * total;
                // Bow eases out over the first ticks of the walk.
                float since = ManaSaturatorBlockEntity.WALK - left;
                if (since < BOW_TICKS)
                {
                    bow = Mth.sin((1f - since / BOW_TICKS) * Mth.HALF_PI) * 0.8f;
                }
            }
            case ManaSaturatorBlockEntity.AT_ANVIL ->
            {
                // At the end of the path, facing the anvil with a slight nod.
                float[] last = path[path.length - 1];
                px = last[0];
                py = last[1];
                pz = last[2];
                fx = SPOT_ANVIL[0] - px;
                fz = SPOT_ANVIL[2] - pz;
                // The nod moves between 0.04 and 0.20, and the variant offsets its phase for each
                // carrier.
                bow = 0.12f + 0.08f * Mth.sin(time * 0.35f + variant);
            }
            case ManaSaturatorBlockEntity.TO_DECK ->
            {
                // t runs from 1 down to 0, so the same path is walked backward; the segment
                // heading from along points toward the anvil, hence the negation.
                float t = left / ManaSaturatorBlockEntity.WALK;
                float total = PATH_LEN;
                along(path, t, ALONG_OUT);
                px = ALONG_OUT[0];
                py = ALONG_OUT[1];
                pz = ALONG_OUT[2];
                walking = left > 0f;
                // Walking back along the path: face the way it travels, then the deck once there.
                if (walking)
                {
                    fx = -ALONG_OUT[3];
                    fz = -ALONG_OUT[4];
                }
                else
                {
                    fx = deck[0] - px;
                    fz = deck[2] - pz;
                }
                // Grows from 0 as the walk back goes on, so the legs still cycle forward.
                dist = (1f - t) * total;
                // Bow eases out over the first ticks of the walk.
                float since = ManaSaturatorBlockEntity.WALK - left;
                if (since < BOW_TICKS)
                {
                    bow = Mth.sin((1f - since / BOW_TICKS) * Mth.HALF_PI) * 0.8f;
                }
            }
            case ManaSaturatorBlockEntity.TO_WAIT, ManaSaturatorBlockEntity.HOP ->
            {
                boolean hop = c.phase == ManaSaturatorBlockEntity.HOP;
                float span = hop ? ManaSaturatorBlockEntity.HOP_TICKS : ManaSaturatorBlockEntity.TO_WAIT_TICKS;
                float t = 1f - left / span;
                // TO_WAIT covers the fraction 0 to WAIT_AT; HOP continues from WAIT_AT to 1, so
                // halfway through a hop f is midway between WAIT_AT and 1.
                float f = hop ? ManaSaturatorBlockEntity.WAIT_AT + (1f - ManaSaturatorBlockEntity.WAIT_AT) * t : ManaSaturatorBlockEntity.WAIT_AT * t;
                float total = PATH_LEN;
                along(path, f, ALONG_OUT);
                px = ALONG_OUT[0];
                py = ALONG_OUT[1];
                pz = ALONG_OUT[2];
                fx = ALONG_OUT[3];
                fz = ALONG_OUT[4];
                walking = left > 0f;
                dist = f * total;
                // Bow eases out over the first ticks of the walk (not on the hop).
                float since = span - left;
                if (!hop && since < BOW_TICKS)
                {
                    bow = Mth.sin((1f - since / BOW_TICKS) * Mth.HALF_PI) * 0.8f;
                }
            }
            case ManaSaturatorBlockEntity.AT_WAIT ->
            {
                // Waiting partway along the path; eyes drift between anvil and deck.
                along(path, ManaSaturatorBlockEntity.WAIT_AT, ALONG_OUT);
                px = ALONG_OUT[0];
                py = ALONG_OUT[1];
                pz = ALONG_OUT[2];
                // look lies in [0, 1], and the weight look·0.4 keeps the gaze at most 40% of the
                // way from the anvil direction toward the deck.
                float look = Mth.sin(time * 0.03f + lookPhase) * 0.5f + 0.5f;
                fx = Mth.lerp(look * 0.4f, SPOT_ANVIL[0] - px, deck[0] - px);
                fz = Mth.lerp(look * 0.4f, SPOT_ANVIL[2] - pz, deck[2] - pz);
            }
            case ManaSaturatorBlockEntity.BACK ->
            {
                // Walking back from the waiting spot to the deck.
                float f = ManaSaturatorBlockEntity.WAIT_AT * left / ManaSaturatorBlockEntity.TO_WAIT_TICKS;
                float total = PATH_LEN;
                along(path, f, ALONG_OUT);
                px = ALONG_OUT[0];
                py = ALONG_OUT[1];
                pz = ALONG_OUT[2];
                if (left > 0f)
                {
                    fx = -ALONG_OUT[3];
                    fz = -ALONG_OUT[4];
                }
                else
                {
                    fx = deck[0] - px;
                    fz = deck[2] - pz;
                }
                walking = left > 0f;
                dist = (ManaSaturatorBlockEntity.WAIT_AT - f) * total;
            }
            default ->
            {
                // Idle at the path start; eyes drift between deck and anvil.
                float[] start = path[0];
                px = start[0];
                py = start[1];
                pz = start[2];
                // This is slower than the waiting glance and uses the full 0..1 range, so the idle
                // carrier turns fully between the deck and the anvil.
                float look = Mth.sin(time * 0.021f + lookPhase) * 0.5f + 0.5f;
                fx = Mth.lerp(look, deck[0] - px, SPOT_ANVIL[0] - px);
                fz = Mth.lerp(look, deck[2] - pz, SPOT_ANVIL[2] - pz);
            }
        }

        // Held item between the arms.
        ItemStack item = c.hands;
        boolean hold = !item.isEmpty();

        CARRIER_POS.set(ManaSaturatorRenderer.lx(px), ManaSaturatorRenderer.ly(py), ManaSaturatorRenderer.lz(pz));
        // A heading of near zero length, which can come from an empty fallback or a spot under the
        // carrier, is replaced by +z so the puppet always has a direction to face.
        if (Math.abs(fx) + Math.abs(fz) < 1e-4f)
        {
            fz = 1f;
        }

        CARRIER_FWD.set(-fx, 0f, fz);
        // While walking, the animation phase is distance × 1.3; otherwise it is a slow clock, time
        // × 0.1. The bow is clamped to [0, 1].
        CopperGolemPuppet.Anim anim = new CopperGolemPuppet.Anim(
                walking ? dist * 1.3f : time * 0.1f, walking, hold, Mth.clamp(bow, 0f, 1f));
        CopperGolemPuppet.render(pose, buffers, light, CARRIER_POS, CARRIER_FWD, UP, CARRIER_SCALE, anim, variant,
                hold ? hp ->
                {
                    // The held item is drawn inside the puppet's hand pose; blocks use a scale of
                    // 0.75 and other items 0.55.
                    float sc = item.getItem() instanceof BlockItem ? 0.75f : 0.55f;
                    hp.scale(sc, sc, sc);
                    BerBuffers.item(buffers, item, ItemDisplayContext.FIXED, light, hp, be.getLevel(), 0);
                } : null);
    }

    private static void renderDeckItem(PoseStack pose, MultiBufferSource buffers, int light,
                                       ManaSaturatorBlockEntity be, ItemStack item,
                                       float sx, float sy, float sz, float spin)
    {
        boolean block = item.getItem() instanceof BlockItem;
        // The push and pop keep this item's transforms from leaking into later draws.
        pose.pushPose();
        if (block)
        {
            // Blocks are scaled to 0.42 and raised by a quarter of that (0.105), turned 25° plus
            // the spin.
            float size = 0.42f;
            // Blocks stand upright, lifted a little and turned.
            pose.translate(ManaSaturatorRenderer.lx(sx), ManaSaturatorRenderer.ly(sy) + size * 0.25f,
                    ManaSaturatorRenderer.lz(sz));
            pose.mulPose(Axis.YP.rotationDegrees(25f + spin));
            pose.scale(size, size, size);
        }
        else
        {
            // Other items lie flat on the deck.
            pose.translate(ManaSaturatorRenderer.lx(sx), ManaSaturatorRenderer.ly(sy) + 0.02f,
                    ManaSaturatorRenderer.lz(sz));
            pose.mulPose(Axis.YP.rotationDegrees(spin));
            // The 90° turn about X lays the item flat; the Y spin is applied first, so it turns
            // the item about the vertical axis.
            pose.mulPose(Axis.XP.rotationDegrees(90f));
            pose.scale(0.3f, 0.3f, 0.3f);
        }
        BerBuffers.item(buffers, item, ItemDisplayContext.FIXED, light, pose, be.getLevel(), 0);
        pose.popPose();
    }

    /** Mirror a path across x = 24. */
    private static float[][] mirror(float[][] p)
    {
        // New arrays are made for each point, so PATH_OUT shares no arrays with PATH_IN.
        float[][] out = new float[p.length][];
        for (int i = 0; i < p.length; i++)
        {
            out[i] = new float[]{ 48f - p[i][0], p[i][1], p[i][2] };
        }
        return out;
    }

    /**
     * Shared output of along; every caller copies the values right after the call, before along
     * runs again.
     */
    private static final float[] ALONG_OUT = new float[5];

    /** Interpolate a walk path at fraction f; out = { x, y, z, headingX, headingZ } (heading = direction
     *  of the current segment, flattened). */
    private static void along(float[][] path, float f, float[] out)
    {
        // The fraction is turned into distance along the path; for example, f = 0.5 gives d ≈ 9.0,
        // which passes segment 0 (6.16, leaving 2.84) and lands in segment 1 at k ≈ 0.43, near
        // (14.7, 28, 13.2).
        float d = Mth.clamp(f, 0f, 1f) * PATH_LEN;
        for (int i = 0; i < PATH_SEG.length; i++)
        {
            // The last segment catches any distance left over from float rounding, so the loop
            // always returns if there is at least one segment.
            if (d <= PATH_SEG[i] || i == PATH_SEG.length - 1)
            {
                // A zero-length segment uses k = 0 instead of dividing by zero.
                float k = PATH_SEG[i] <= 0f ? 0f : Mth.clamp(d / PATH_SEG[i], 0f, 1f);

                float[] a = path[i];
                float[] b = path[i + 1];
                out[0] = Mth.lerp(k, a[0], b[0]);
                out[1] = Mth.lerp(k, a[1], b[1]);
                out[2] = Mth.lerp(k, a[2], b[2]);
                // The heading is the raw, unnormalised segment vector; callers use only its
                // direction.
                out[3] = b[0] - a[0];
                out[4] = b[2] - a[2];
                return;
            }
            d -= PATH_SEG[i];
        }
        // This is reached only when the path has no segments.
        float[] last = path[path.length - 1];
        out[0] = last[0];
        out[1] = last[1];
        out[2] = last[2];
        out[3] = 0f;
        out[4] = 1f;
    }
}
