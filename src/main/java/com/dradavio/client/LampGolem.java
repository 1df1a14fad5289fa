/*
 * Draws a copper golem puppet at a walker's interpolated position, holding a lamp whose color and
 * glow depend on an integer state. Position, heading and stride are interpolated by partialTick.
 * They are converted into shared scratch vectors and passed to CopperGolemPuppet.render, along
 * with a callback that draws the lamp in the hand's pose.
 */
package com.dradavio.client;

import com.dradavio.blockentity.LampWalker;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * A copper golem puppet walking around carrying a lamp whose color and blinking follow a state.
 */
public final class LampGolem {

    private static final Identifier WHITE =
            Identifier.fromNamespaceAndPath("golem_logix", "textures/entity/bay_white.png");

    private static final Vector3f UP = new Vector3f(0, 1, 0);
    /**
     * Both scratch vectors are overwritten on every call and handed to CopperGolemPuppet.render,
     * so they hold only the latest call's values.
     */
    private static final Vector3f SCRATCH_AT = new Vector3f();
    private static final Vector3f SCRATCH_FWD = new Vector3f();

    private LampGolem() {
    }

    /**
     * Draws the golem and its lamp.
     *
     * @param w         the walker (position, heading, stride)
     * @param state     0 idle glow, 1 blinking, 2 steady
     * @param poiY      the height the golem stands at
     */
    public static void render(PoseStack pose, MultiBufferSource buffers, int light, LampWalker w, float partialTick,
                              int state, float time, float originX, float poiY) {
        float px = Mth.lerp(partialTick, w.xPrev, w.x);
        float pz = Mth.lerp(partialTick, w.zPrev, w.z);
        // Heading is interpolated the short way around. From 350 to 10 the wrapped difference is
        // 20, so half a tick gives 360.
        float heading = w.headingPrev + Mth.wrapDegrees(w.heading - w.headingPrev) * partialTick;
        float stride = Mth.lerp(partialTick, w.stridePrev, w.stride);
        boolean walking = w.walking();
        // Standing still in an active state, he faces 180°.
        float show = (!walking && state != 0) ? 180f : heading;

        float fx = Mth.sin(show * Mth.DEG_TO_RAD);
        float fz = Mth.cos(show * Mth.DEG_TO_RAD);
        // Dividing by 16 converts to blocks, with x mirrored about originX. For originX 16 and px
        // 4, x becomes 0.75.
        SCRATCH_AT.set((originX - px) / 16f, poiY / 16f, pz / 16f);
        // A heading of 0 faces (0, 0, 1) and a heading of 90 faces (-1, 0, 0).
        SCRATCH_FWD.set(-fx, 0f, fz);
        boolean lit;
        int lampColor;
        switch (state) {
            // The default branch also covers every state other than 1 and 2. Breathe swings
            // between 120 and 240. At 240 the channels come to red 150, green 105 and blue 240.
            default -> {
                lit = true;
                int breathe = (int) (180 + 60f * Mth.sin(time * 0.08f));
                lampColor = 0xff000000 | (breathe * 160 / 255) << 16 | (breathe * 112 / 255) << 8 | breathe;
            }
            case 1 -> {
                // The lamp toggles every 6 time units: lit from 0 up to 6, dark from 6 up to 12.
                lit = ((int) (time / 6f)) % 2 == 0;
                lampColor = lit ? 0xff3cf070 : 0xff0e3a1c;
            }
            case 2 -> {
                lit = true;
                lampColor = 0xfff03a2a;
            }
        }
        boolean lampLit = lit;
        int bodyLight = light;
        CopperGolemPuppet.render(pose, buffers, bodyLight, SCRATCH_AT, SCRATCH_FWD, UP, 0.20f,
                new CopperGolemPuppet.Anim(stride * 3f, walking, true, 0f),
                0, hp -> {
                    float h = 0.14f;
                    PoseStack.Pose p = hp.last();
                    // The lamp in the golem's hand: base, body, cap and hook, plus a glow when lit.
                    VertexConsumer solid = buffers.getBuffer(RenderTypes.entityCutout(WHITE));
                    Quads.box(solid, p, -h, -0.12f, -h, h, -0.05f, h, .5f, .5f, .5f, .5f, 0xffb8862b, bodyLight);
                    // A lit lamp body uses full packed light, 0x00f000f0, so it stays bright in
                    // the dark. An unlit one takes the body light.
                    Quads.box(solid, p, -h * 0.8f, -0.05f, -h * 0.8f, h * 0.8f, 0.22f, h * 0.8f,
                            .5f, .5f, .5f, .5f, lampColor, lampLit ? 0x00f000f0 : bodyLight);
                    Quads.box(solid, p, -h, 0.22f, -h, h, 0.27f, h, .5f, .5f, .5f, .5f, 0xffb8862b, bodyLight);
                    Quads.box(solid, p, -0.02f, 0.27f, -0.02f, 0.02f, 0.36f, 0.02f, .5f, .5f, .5f, .5f, 0xff7a5a1a, bodyLight);
                    if (lampLit) {
                        VertexConsumer glow = buffers.getBuffer(RenderTypes.eyes(WHITE));
                        float g = h * 1.6f;
                        // The glow box is 1.6 times the lamp's half-width. It is tinted with the
                        // lamp's RGB at alpha 0x60 and only drawn in the eyes type while the lamp
                        // is lit.
                        Quads.box(glow, p, -g, -0.10f, -g, g, 0.30f, g, .5f, .5f, .5f, .5f, 0x60000000 | (lampColor & 0x00ffffff), 0x00f000f0);
                    }
                });
    }

}
