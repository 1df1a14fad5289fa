/*
 * Draws the giga jar machine, with every coordinate in pixels (1/16 block) unless it is passed to
 * a pose translation. bakeStatic writes the unmoving plinth, tank frame, samson post and gearbox
 * into a supplied consumer at light 0. render draws one of two prebaked meshes chosen by detail,
 * then adds per-frame sight tubes, pumpjack, valve wheel, optional golem crew, and finally fluid
 * and glass in a separate translucent buffer. The pumpjack derives the beam angle from the crank
 * angle, so crank, pitman rod, beam and polished rod move together.
 */
package com.dradavio.client;

import com.dradavio.client.render.GlowTypes;
import com.dradavio.client.render.PixelMesh;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * Geometry and animation for the giga jar: the baked plinth, tank frame, samson post and gearbox,
 * plus the animated pumpjack, crew, tank fluid and glass.
 */
final class GigaJarRenderer {

	/**
	 * Offset of the crank pin from the crank centre, and also the largest tail rise fed into the
	 * beam angle.
	 */
	private static final float CRANK_RADIUS = 3.2f;
	private static final float BEAM_PIVOT_X = 16f;
	private static final float BEAM_PIVOT_Y = 60f;
	/**
	 * Turns tail rise into beam angle: at full rise, atan2(3.2, 12.5) is about 0.25 rad.
	 */
	private static final float TAIL_ARM = 12.5f;
	/**
	 * Lever length on the horse-head side: at a 0.25 rad beam angle the polished rod moves 12 ×
	 * sin(0.25), about 3 pixels.
	 */
	private static final float HEAD_ARM = 12f;
	private static final float CRANK_X = 25.4f;
	private static final float CRANK_Y = 41f;
	private static final float CRANK_Z = 20.2f;
	/**
	 * Tank bottom and top bound the fluid, so fill 0.5 gives a surface at 8.26 + 18.48 × 0.5 ≈
	 * 17.5.
	 */
	private static final float TANK_BOTTOM = 8.26f;
	private static final float TANK_TOP = 26.74f;
	private static final float GOLEM_SCALE = 0.36f;

	/**
	 * Minimum x and z of each 1.5-pixel corner post.
	 */
	private static final float[][] TANK_CORNERS = {
			{1.6f, 1.6f}, {28.9f, 1.6f}, {1.6f, 28.9f}, {28.9f, 28.9f}
	};

	/**
	 * Each row is {x0, z0, x1, z1}. The patches sit 0.02 above the deck top at 31.6 so their faces
	 * don't share a plane with it.
	 */
	private static final float[][] DECK_SNOW = {
			{1.2f, 1.2f, 7.0f, 4.0f},
			{25.8f, 1.2f, 30.8f, 3.4f},
			{1.2f, 26.0f, 5.0f, 30.8f},
			{26.5f, 27.0f, 30.8f, 30.8f}
	};

	/**
	 * Each row is {x, length}, and an icicle hangs from y 26.8 down by that length.
	 */
	private static final float[][] DECK_ICICLES = {
			{3.0f, 1.6f}, {6.5f, 2.4f}, {11.0f, 1.3f}, {18.0f, 2.0f}, {23.4f, 1.5f}, {28.0f, 2.6f}
	};

	/**
	 * Feet and tops are listed in the same order around the square, so index i is one leg and (i +
	 * 1) % 4 is its neighbour; legs lean in from the 9–23 square to the 14–18 square.
	 */
	private static final float[][] SAMSON_FEET = {
			{9.0f, 9.0f}, {23.0f, 9.0f}, {23.0f, 23.0f}, {9.0f, 23.0f}
	};

	private static final float[][] SAMSON_TOPS = {
			{14.0f, 14.0f}, {18.0f, 14.0f}, {18.0f, 18.0f}, {14.0f, 18.0f}
	};

	/**
	 * Fractions of leg height; four levels make three bracing bays.
	 */
	private static final float[] SAMSON_LEVELS = {0.0f, 0.30f, 0.58f, 0.82f};

	/**
	 * Reused position for every golem call and set just before each, so calls must not overlap.
	 */
	private static final org.joml.Vector3f SCRATCH_POS = new org.joml.Vector3f();

	private GigaJarRenderer() {}

	/**
	 * Light is fixed at 0 for baked geometry. detail adds icicles, ladder, catwalks, diagonal
	 * braces and the gauge.
	 */
	static void bakeStatic(VertexConsumer vc, PoseStack pose, boolean detail) {
		PoseStack.Pose p = pose.last();
		int light = 0;
		bakePlinthAndTankFrame(vc, pose, p, detail, light);
		bakeSamsonPost(vc, pose, p, detail, light);
		bakeGearboxAndControls(vc, p, detail, light);
	}

	static void render(PoseStack pose, MultiBufferSource buffers, JarWholeRenderer.Meshes meshes,
			int light, float time, float fill, boolean on, boolean crew, boolean detail, float ambient) {
		RenderType solid = RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS);
		(detail ? meshes.gigaNear() : meshes.gigaFar()).draw(buffers, solid, pose.last(), light, 0);
		VertexConsumer vc = buffers.getBuffer(solid);

		// One colour is computed per frame and shared by all four tubes.
		int tubeColor = MachineParts.cyanRuneColor(time, on);
		for (int side = 0; side < 4; side++) {
			pose.pushPose();
			// Turning about (1, 0, 1) in block units spins about the centre of the 32-pixel
			// footprint, copying the same tube onto each face.
			pose.rotateAround(Axis.YP.rotationDegrees(side * 90f), 1f, 0f, 1f);
			MachineParts.plinthSightTube(vc, pose.last(), 3f, 2.1f, 29f, 5.3f, 0.80f, tubeColor, on, time * 0.85f, 0f, light, detail);
			pose.popPose();
		}

		renderPumpjack(vc, pose, light, time, on);

		// The same valve angle drives the wheel and the first golem's reach.
		float turn = MachineParts.valveTurnAngle(time, on);
		if (detail) MachineParts.wheelX(vc, pose, 3f, 35.8f, 3.6f, 2.2f, turn, light);

		if (crew) renderCrew(pose, buffers, light, time, turn, on);
		renderFluidAndGlass(pose, buffers, fill, ambient);
	}

	private static void bakePlinthAndTankFrame(VertexConsumer vc, PoseStack pose, PoseStack.Pose p, boolean detail, int light) {
		PixelMesh.box(vc, p, 0.4f, 0, 0.4f, 31.6f, 1.4f, 31.6f, MachineParts.DARK, -1, light);
		PixelMesh.box(vc, p, 0.8f, 1.4f, 0.8f, 31.2f, 6.2f, 31.2f, MachineParts.BRICK, MachineParts.BRICK_TINT, light);
		PixelMesh.box(vc, p, 0.5f, 6.2f, 0.5f, 31.5f, 7.4f, 31.5f, MachineParts.DARK, -1, light);
		JarWholeRenderer.cornerSnow(vc, p, 32f, 7.4f, detail, light);

		for (float[] c : TANK_CORNERS) {
			PixelMesh.box(vc, p, c[0], 7.4f, c[1], c[0] + 1.5f, 27.6f, c[1] + 1.5f, MachineParts.FRAME, -1, light);
		}
		// Mid-side posts, one at the centre of each tank face.
		PixelMesh.box(vc, p, 15.6f, 7.4f, 1.8f, 16.4f, 27.6f, 2.6f, MachineParts.FRAME, -1, light);
		PixelMesh.box(vc, p, 15.6f, 7.4f, 29.4f, 16.4f, 27.6f, 30.2f, MachineParts.FRAME, -1, light);
		PixelMesh.box(vc, p, 1.8f, 7.4f, 15.6f, 2.6f, 27.6f, 16.4f, MachineParts.FRAME, -1, light);
		PixelMesh.box(vc, p, 29.4f, 7.4f, 15.6f, 30.2f, 27.6f, 16.4f, MachineParts.FRAME, -1, light);

		PixelMesh.box(vc, p, 1.4f, 7.4f, 1.4f, 30.6f, 8.2f, 30.6f, MachineParts.FRAME, -1, light);

		PixelMesh.box(vc, p, 1.2f, 26.8f, 1.2f, 30.8f, 28.4f, 30.8f, MachineParts.FRAME, -1, light);
		PixelMesh.box(vc, p, 1.8f, 28.4f, 1.8f, 30.2f, 30.8f, 30.2f, MachineParts.BRICK, MachineParts.BRICK_TINT, light);
		PixelMesh.box(vc, p, 1.2f, 30.8f, 1.2f, 30.8f, 31.6f, 30.8f, MachineParts.BRICK, 0xFFE0B8A8, light);

		for (float[] s : DECK_SNOW) {
			PixelMesh.box(vc, p, s[0], 31.62f, s[1], s[2], 32.12f, s[3], MachineParts.SNOW, -1, light);
		}
		if (detail) {
			for (float[] i : DECK_ICICLES) {
				// For example {6.5, 2.4} spans x 6.5–7.1 and y 24.4–26.8.
				PixelMesh.box(vc, p, i[0], 26.8f - i[1], 1.0f, i[0] + 0.6f, 26.8f, 1.6f, MachineParts.ICE, -1, light);
			}

			JarWholeRenderer.ladder(vc, p, 31.2f, 7.4f, 30.8f, 20f, 25f, light);
			JarWholeRenderer.catwalk(vc, pose, 30.4f, 36.4f, 18.6f, 26.4f, 30.8f, 30.4f, 25.4f, light);
			JarWholeRenderer.catwalk(vc, pose, -4.4f, 1.6f, 0.6f, 7f, 30.8f, 1.6f, 25.4f, light);
		}
	}

	private static void bakeSamsonPost(VertexConsumer vc, PoseStack pose, PoseStack.Pose p, boolean detail, int light) {
		// Legs run from the deck top at 31.6 to just under the cap at 56.
		float y0 = 31.6f, y1 = 56.0f;
		for (int i = 0; i < 4; i++) {
			PixelMesh.box(vc, p, SAMSON_FEET[i][0] - 1.4f, y0, SAMSON_FEET[i][1] - 1.4f,
					SAMSON_FEET[i][0] + 1.4f, y0 + 0.8f, SAMSON_FEET[i][1] + 1.4f, MachineParts.DARK, -1, light);
			PixelMesh.limb(vc, pose, SAMSON_FEET[i][0], y0, SAMSON_FEET[i][1], SAMSON_TOPS[i][0], y1, SAMSON_TOPS[i][1],
					1.3f, MachineParts.BRASS, light);
		}
		for (int l = 0; l < SAMSON_LEVELS.length - 1; l++) {
			for (int i = 0; i < 4; i++) {
				int j = (i + 1) % 4;
				// a and b lie on the lower ring of a bay, c and d on the upper. Only the upper
				// ring gets a horizontal strut, at levels 0.30, 0.58 and 0.82; the cross diagonals
				// a–d and b–c appear only in detail.
				org.joml.Vector3f a = lerpLeg(SAMSON_FEET[i], SAMSON_TOPS[i], y0, y1, SAMSON_LEVELS[l]);
				org.joml.Vector3f b = lerpLeg(SAMSON_FEET[j], SAMSON_TOPS[j], y0, y1, SAMSON_LEVELS[l]);
				org.joml.Vector3f c = lerpLeg(SAMSON_FEET[i], SAMSON_TOPS[i], y0, y1, SAMSON_LEVELS[l + 1]);
				org.joml.Vector3f d = lerpLeg(SAMSON_FEET[j], SAMSON_TOPS[j], y0, y1, SAMSON_LEVELS[l + 1]);
				PixelMesh.limb(vc, pose, c, d, 0.9f, MachineParts.FRAME, light);
				if (detail) {
					PixelMesh.limb(vc, pose, a, d, 0.6f, MachineParts.FRAME, light);
					PixelMesh.limb(vc, pose, b, c, 0.6f, MachineParts.FRAME, light);
				}
			}
		}
		// Cap and bearing block stop at 59.4, just under the beam pivot at 60.
		PixelMesh.box(vc, p, 13.2f, 56.0f, 13.2f, 18.8f, 57.6f, 18.8f, MachineParts.FRAME, -1, light);
		PixelMesh.box(vc, p, 15.0f, 57.6f, 13.6f, 17.0f, 59.4f, 18.4f, MachineParts.BRASS, MachineParts.LIGHT_BRASS, light);
	}

	private static void bakeGearboxAndControls(VertexConsumer vc, PoseStack.Pose p, boolean detail, int light) {
		PixelMesh.box(vc, p, 22.4f, 31.6f, 21.0f, 29.4f, 36.2f, 28.4f, MachineParts.FRAME, -1, light);
		PixelMesh.box(vc, p, 22.0f, 36.2f, 20.6f, 29.8f, 37.0f, 28.8f, MachineParts.BRASS, MachineParts.DIM_BRASS, light);

		PixelMesh.box(vc, p, 24.0f, 37.0f, 20.8f, 26.8f, 43.0f, 22.4f, MachineParts.FRAME, -1, light);

		PixelMesh.box(vc, p, 0.6f, 31.6f, 14.0f, 4.6f, 33.2f, 18.0f, MachineParts.BRASS, MachineParts.DIM_BRASS, light);
		if (detail) {
			PixelMesh.box(vc, p, 3.6f, 32.35f, 3.0f, 4.8f, 36.6f, 4.2f, MachineParts.COPPER, -1, light);
			PixelMesh.box(vc, p, 2.8f, 31.61f, 2.2f, 5.6f, 32.35f, 5.0f, MachineParts.BRASS, MachineParts.DIM_BRASS, light);
			PixelMesh.box(vc, p, 21.6f, 31.6f, 8.0f, 27.4f, 38.0f, 9.0f, MachineParts.FRAME, -1, light);
			PixelMesh.fitWall(vc, p, 22.2f, 32.6f, 26.8f, 37.2f, 7.7f, MachineParts.GAUGE, -1, light);
		}
	}

	private static void renderPumpjack(VertexConsumer vc, PoseStack pose, int light, float time, boolean on) {
		PoseStack.Pose p = pose.last();
		// Crank angle in radians. When off it holds 0.6 rad, so a stopped machine keeps one fixed
		// pose.
		float crank = on ? time * 0.075f : 0.6f;
		// Only the vertical offset of the pin drives the beam. At crank 0.6, sin gives 0.565, a
		// rise of 1.81 and a beam angle of atan2(1.81, 12.5) ≈ 0.144 rad.
		float tailRise = CRANK_RADIUS * net.minecraft.util.Mth.sin(crank);
		float beamAngle = (float) Math.atan2(tailRise, TAIL_ARM);

		// The wheel takes degrees while the pose rotation below takes radians, so the same angle
		// is converted here.
		MachineParts.wheelZ(vc, pose, CRANK_X, CRANK_Y, CRANK_Z, 4f, crank * Mth.RAD_TO_DEG, light);

		pose.pushPose();
		// Pixel positions are divided by 16 because the pose works in blocks.
		pose.translate(CRANK_X / 16f, CRANK_Y / 16f, 1.2f);
		pose.mulPose(com.mojang.math.Axis.ZP.rotation(crank));
		PoseStack.Pose cw = pose.last();
		// Crank arm and counterweights extend along negative x in the rotated frame, so they swing
		// opposite the pin.
		PixelMesh.box(vc, cw, -4.2f, -1.1f, -0.5f, 0f, 1.1f, 0.5f, MachineParts.BRASS, -1, light);
		PixelMesh.box(vc, cw, -7.6f, -3f, -0.8f, -4.2f, 3f, 0.8f, MachineParts.BRASS, MachineParts.LIGHT_BRASS, light);
		PixelMesh.box(vc, cw, -8.6f, -2f, -0.8f, -7.6f, 2f, 0.8f, MachineParts.BRASS, -1, light);
		pose.popPose();

		// The pin sits on the crank circle. The pitman rod runs from it to the beam's tail end,
		// both at CRANK_Z - 0.6.
		float pinX = CRANK_X + CRANK_RADIUS * net.minecraft.util.Mth.cos(crank);
		float pinY = CRANK_Y + CRANK_RADIUS * net.minecraft.util.Mth.sin(crank);
		float pinZ = CRANK_Z - 0.6f;
		// The tail end is on the +x side of the pivot, the same side as the crank at x 25.4.
		float tailX = BEAM_PIVOT_X + TAIL_ARM * net.minecraft.util.Mth.cos(beamAngle);
		float tailY = BEAM_PIVOT_Y + TAIL_ARM * net.minecraft.util.Mth.sin(beamAngle);
		PixelMesh.limb(vc, pose, pinX, pinY, pinZ, tailX, tailY, CRANK_Z - 0.6f, 0.9f, MachineParts.BRASS, light);
		PixelMesh.box(vc, p, pinX - 0.7f, pinY - 0.7f, pinZ - 0.9f, pinX + 0.7f, pinY + 0.7f, pinZ + 0.5f, MachineParts.DARK, -1, light);

		pose.pushPose();
		pose.translate(BEAM_PIVOT_X / 16f, BEAM_PIVOT_Y / 16f, 1f);
		pose.mulPose(com.mojang.math.Axis.ZP.rotation(beamAngle));
		PoseStack.Pose b = pose.last();
		PixelMesh.box(vc, b, -11f, -1.2f, -1.7f, 13.5f, 1.2f, 1.7f, MachineParts.FRAME, -1, light);
		PixelMesh.box(vc, b, -11f, 1.2f, -1.2f, 13.5f, 1.7f, 1.2f, MachineParts.SNOW, -1, light);
		PixelMesh.box(vc, b, -1.2f, -1.6f, -2f, 1.2f, 1.6f, 2f, MachineParts.BRASS, MachineParts.LIGHT_BRASS, light);
		PixelMesh.box(vc, b, 11.5f, -1.6f, -2.8f, HEAD_ARM + 1.9f, 1.6f, 3.6f, MachineParts.BRASS, -1, light);
		// Seven slabs form the horse-head arc: k steps from -1 to 1 by 1/3, and x bulges by 1.4 ×
		// sqrt(1 - k²). The middle slab reaches -13.7, the ends -12.3, and y spans ±5.6. Slabs 0,
		// 3 and 6 get the light tint.
		for (int i = 0; i < 7; i++) {
			float k = i / 6f * 2f - 1f;
			float x = -12f - 1.4f * net.minecraft.util.Mth.sqrt(Math.max(0f, 1f - k * k)) - 0.3f;
			PixelMesh.box(vc, b, x - 0.9f, k * 5.6f - 0.9f, -1.5f, -10.8f, k * 5.6f + 0.9f, 1.5f,
					MachineParts.BRASS, i % 3 == 0 ? MachineParts.LIGHT_BRASS : -1, light);
		}
		pose.popPose();

		// The horse head sits on the far side of the pivot, so it drops as the tail rises.
		float rodTop = BEAM_PIVOT_Y - HEAD_ARM * net.minecraft.util.Mth.sin(beamAngle) - 5.4f;
		// At crank 0.6, rodTop is 60 - 12 × 0.143 - 5.4 ≈ 52.9. The rod sits 13.4 pixels left of
		// the pivot, under the head.
		float rodX = 2.6f;
		PixelMesh.box(vc, p, rodX - 0.45f, rodTop - 44f, 15.55f, rodX + 0.45f, rodTop, 16.45f, MachineParts.BRASS, MachineParts.LIGHT_BRASS, light);

		// The 3.4-pixel block hangs from the rod's lower end, so it rides with rodTop.
		PixelMesh.box(vc, p, rodX - 2.2f, rodTop - 47.4f, 13.8f, rodX + 2.2f, rodTop - 44f, 18.2f, MachineParts.FRAME, -1, light);
	}

	private static void renderCrew(PoseStack pose, MultiBufferSource buffers, int light, float time, float turn, boolean on) {
		// When on, reach swings ±0.12 about -1.15 in step with the valve wheel; when off it holds
		// -0.9.
		float reach = on ? -1.15f + 0.12f * net.minecraft.util.Mth.sin(turn * Mth.DEG_TO_RAD) : -0.9f;
		SCRATCH_POS.set(-0.0625f, 1.9625f, 0.225f);
		CopperGolemPuppet.render(pose, buffers, light, SCRATCH_POS,
				JarWholeRenderer.FWD_EAST, JarWholeRenderer.UP, GOLEM_SCALE,
				new CopperGolemPuppet.Anim(time * 0.10f, false, false, 0.08f), 1,
				null, new CopperGolemPuppet.Arms(reach, 0.20f, reach, -0.20f, 0.15f * net.minecraft.util.Mth.sin(time * 0.017f)));

		float look = 0.25f * net.minecraft.util.Mth.sin(time * 0.023f);
		SCRATCH_POS.set(1.53125f, 1.975f, 0.2f);
		CopperGolemPuppet.render(pose, buffers, light, SCRATCH_POS,
				JarWholeRenderer.FWD_SOUTH, JarWholeRenderer.UP, GOLEM_SCALE,
				new CopperGolemPuppet.Anim(time * 0.08f, false, false, 0.03f), 2,
				null, new CopperGolemPuppet.Arms(-0.5f + 0.20f * net.minecraft.util.Mth.sin(time * 0.05f), 0.15f, -0.2f + 0f, -0.1f, look));

		// One climb lasts 1 / 0.0035 ≈ 286 time units: 40% up, 10% paused at the top, 40% down and
		// 10% at the bottom. Cycle 0.7 gives k = 1 - 0.2 / 0.4 = 0.5.
		float cycle = (time * 0.0035f) % 1.0f;
		float k = cycle < 0.40f ? cycle / 0.40f
				: cycle < 0.50f ? 1f
				: cycle < 0.90f ? 1f - (cycle - 0.50f) / 0.40f : 0f;
		float climb = PixelMesh.smoothstep(k);
		// True exactly on the two ramps, so the hand swing stops during both pauses.
		boolean moving = cycle < 0.40f || (cycle > 0.50f && cycle < 0.90f);
		float hands = moving ? 0.35f * net.minecraft.util.Mth.sin(time * 0.35f) : 0f;
		// Height runs from 7.4 to 24.4 pixels and is converted to blocks.
		SCRATCH_POS.set(2.2f, (7.4f + 17.0f * climb) * 0.0625f, 0.5f + 0.90625f);
		CopperGolemPuppet.render(pose, buffers, light, SCRATCH_POS,
				JarWholeRenderer.FWD_WEST, JarWholeRenderer.UP, GOLEM_SCALE,
				new CopperGolemPuppet.Anim(time * 0.15f, false, false, 0), 0,
				null, new CopperGolemPuppet.Arms(-1.9f + hands, 0.1f, -1.9f - hands, -0.1f, 0));
	}

	private static void renderFluidAndGlass(PoseStack pose, MultiBufferSource buffers, float fill, float ambient) {
		// With a shader pack active, the fluid is still drawn but the glass shell is skipped.
		boolean pack = GlowTypes.shaderPackActive();
		VertexConsumer tv = buffers.getBuffer(JarWholeRenderer.clearType(pack));
		PoseStack.Pose t = pose.last();
		// Fills at or below 0.002 draw no fluid, which avoids a near-zero-height box.
		if (fill > 0.002f) {
			float surface = TANK_BOTTOM + (TANK_TOP - TANK_BOTTOM) * fill;
			// Fluid and glass use full-bright light 0xF000F0 rather than the passed light.
			PixelMesh.box(tv, t, 3.1f, TANK_BOTTOM, 3.1f, 28.9f, surface, 28.9f, MachineParts.CRYO, 0xC8FFFFFF, 0xF000F0);
		}
		if (!pack) {
			// Alpha is fixed at 0x90 and each channel scales with ambient; ambient 0.5 gives red
			// 116, green 124, blue 127.
			int glass = 0x90000000 | (int) (232 * ambient) << 16 | (int) (248 * ambient) << 8 | (int) (255 * ambient);
			// The shell is 0.5 pixels wider than the fluid on each side and reaches 0.03 past the
			// tank bounds, so the fluid stays inside it.
			PixelMesh.box(tv, t, 2.6f, 8.23f, 2.6f, 29.4f, 26.77f, 29.4f, MachineParts.GLASS, glass, 0xF000F0);
		}
	}

	/**
	 * Returns a fresh vector on each call, at fraction k from foot to top.
	 */
	private static org.joml.Vector3f lerpLeg(float[] foot, float[] top, float y0, float y1, float k) {
		return new org.joml.Vector3f(net.minecraft.util.Mth.lerp(k, foot[0], top[0]),
				net.minecraft.util.Mth.lerp(k, y0, y1), net.minecraft.util.Mth.lerp(k, foot[1], top[1]));
	}
}
