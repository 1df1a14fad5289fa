/*
 * Draws the animated pattern encoder on top of its block: a copper golem turning a crank, gears
 * and a rune roller geared to the crank, a sloped card bed with a dial needle, and a row of
 * tapping keys. Part meshes are baked once into a static cache and rebuilt only when the block
 * atlas sprites change. Each frame, render first advances per-block animation state kept on the
 * block entity, stepping it at most once per game tick, then draws every part in the block's
 * facing frame using that state plus the partial tick.
 */
package com.dradavio.client;

import com.dradavio.blockentity.PatternEncoderBlockEntity;
import com.dradavio.client.render.BerBuffers;
import com.dradavio.client.render.LegacyBer;
import com.dradavio.client.render.PixelMesh;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

public class PatternEncoderRenderer extends LegacyBer<PatternEncoderBlockEntity> {

	/**
	 * Holds every baked part. atlasMark is the brass sprite that was current at bake time, so
	 * meshes() can tell when the atlas has been reloaded.
	 */
	private record Meshes(TextureAtlasSprite atlasMark,
						  BerBuffers.Baked punchKey,
						  BerBuffers.Baked carriageRoller,
						  BerBuffers.Baked carriageRollerGlow,
						  BerBuffers.Baked crankWheel,
						  BerBuffers.Baked sideGear,
						  BerBuffers.Baked innerGear,
						  BerBuffers.Baked dialNeedle,
						  BerBuffers.Baked punchedCard,
						  BerBuffers.Baked blankCard) {}

	/**
	 * Lazily built by meshes(); clearBaked() resets it to null so the next render rebakes.
	 */
	private static Meshes meshes;
	private static final int FULL_BRIGHT = 0x00F000F0;

	private static final Identifier COPPER = PixelMesh.modBlock("enc_copper");
	private static final Identifier BRASS = PixelMesh.modBlock("enc_brass");
	private static final Identifier IRON = PixelMesh.modBlock("enc_iron");
	private static final Identifier KEYCAP = PixelMesh.modBlock("enc_keycap");
	private static final Identifier ROLLER = PixelMesh.modBlock("enc_roller_runes");
	private static final Identifier ROLLER_GLOW = PixelMesh.modBlock("enc_roller_runes_glow");
	private static final Identifier CARD_PUNCHED = PixelMesh.modBlock("enc_punch_card");
	private static final Identifier CARD_BLANK = PixelMesh.modBlock("enc_punch_card_blank");

	private static final int WHITE = 0xFFFFFFFF;

	private static final float SLOPE_PIVOT_X = 8.0F;
	private static final float SLOPE_PIVOT_Y = 5.8F;
	private static final float SLOPE_PIVOT_Z = 4.4F;
	private static final float SLOPE_DEG = -45.0F;

	private static final float CRANK_X = 4.25F;
	private static final float CRANK_Y = 10.35F;
	private static final float CRANK_Z = 7.75F;
	private static final float INNER_GEAR_X = 11.8F;
	private static final float INNER_GEAR_Y = 10.65F;
	private static final float INNER_GEAR_Z = 10.8F;
	private static final float SIDE_GEAR_X = 14.02F;
	private static final float SIDE_GEAR_Y = 4.55F;
	private static final float SIDE_GEAR_Z = 9.4F;
	private static final float ROLLER_X = 8.0F;
	private static final float ROLLER_Y = 8.67F;
	private static final float ROLLER_Z = 5.53F;
	private static final float DIAL_X = 3.85F;
	private static final float DIAL_Y = 6.43F;
	private static final float DIAL_Z = 2.55F;

	private static final Vector3f GOLEM_POS = new Vector3f(7.2F / 16.0F, 7.9F / 16.0F, 8.7F / 16.0F);
	private static final Vector3f GOLEM_FWD = new Vector3f(-0.82F, 0.0F, -0.57F);
	private static final Vector3f UP = new Vector3f(0.0F, 1.0F, 0.0F);

	public PatternEncoderRenderer(BlockEntityRendererProvider.Context context) {
	}

	/**
	 * Drops the cache; the next meshes() call rebakes every part against the current sprites.
	 */
	public static void clearBaked() {
		meshes = null;
	}

	public int getViewDistance() {
		return 40;
	}

	@Override
	public AABB getRenderBoundingBox(PatternEncoderBlockEntity be) {
		// Culls against the encoder's own block cell, grown by 0.1 on every side.
		return new AABB(be.getBlockPos()).inflate(0.1D);
	}

	/**
	 * Rebakes when the cache is empty or when the brass sprite is no longer the same object as at
	 * bake time. Brass alone stands in for the atlas, so all nine meshes are rebuilt together.
	 */
	private static Meshes meshes() {
		TextureAtlasSprite mark = PixelMesh.sprite(BRASS);
		if (meshes == null || meshes.atlasMark() != mark) {
			meshes = new Meshes(mark,
				BerBuffers.bake(PatternEncoderRenderer::bakePunchKey),
				BerBuffers.bake(PatternEncoderRenderer::bakeCarriageRoller),
				BerBuffers.bake(PatternEncoderRenderer::bakeCarriageRollerGlow),
				BerBuffers.bake(PatternEncoderRenderer::bakeCrankWheel),
				BerBuffers.bake((vc, p) -> bakeGear(vc, p, 1.85F, 0.22F, 10)),
				BerBuffers.bake((vc, p) -> bakeGear(vc, p, 1.55F, 0.20F, 8)),
				BerBuffers.bake(PatternEncoderRenderer::bakeDialNeedle),
				BerBuffers.bake((vc, p) -> bakePunchCard(vc, p, CARD_PUNCHED)),
				BerBuffers.bake((vc, p) -> bakePunchCard(vc, p, CARD_BLANK)));
		}
		return meshes;
	}

	private static void bakePunchKey(VertexConsumer vc, PoseStack pose) {
		PoseStack.Pose p = pose.last();
		TextureAtlasSprite brass = PixelMesh.sprite(BRASS);
		TextureAtlasSprite copper = PixelMesh.sprite(COPPER);
		TextureAtlasSprite cap = PixelMesh.sprite(KEYCAP);

		// Stem, then a wider copper cap. The keycap texture goes on a separate top quad at 0.88,
		// just above the cap box's top face at 0.855.
		PixelMesh.box(vc, p, -0.18F, -0.35F, -0.18F, 0.18F, 0.55F, 0.18F, brass, WHITE, 0);
		PixelMesh.box(vc, p, -0.52F, 0.55F, -0.52F, 0.52F, 0.855F, 0.52F, copper, WHITE, 0);
		PixelMesh.quad(vc, p,
				-0.52F, 0.88F, 0.52F,
				0.52F, 0.88F, 0.52F,
				0.52F, 0.88F, -0.52F,
				-0.52F, 0.88F, -0.52F,
				cap.getU0(), cap.getV0(), cap.getU1(), cap.getV1(),
				WHITE, 0, 0.0F, 1.0F, 0.0F);
	}

	private static void bakeCarriageRoller(VertexConsumer vc, PoseStack pose) {
		TextureAtlasSprite brass = PixelMesh.sprite(BRASS);
		TextureAtlasSprite iron = PixelMesh.sprite(IRON);
		TextureAtlasSprite runes = PixelMesh.sprite(ROLLER);

		PoseStack.Pose p = pose.last();
		// Iron axle along X, with a brass flange box at each end.
		PixelMesh.box(vc, p, -2.75F, -0.22F, -0.22F, 2.75F, 0.22F, 0.22F, iron, WHITE, 0);
		PixelMesh.box(vc, p, -2.60F, -0.92F, -0.92F, -2.38F, 0.92F, 0.92F, brass, WHITE, 0);
		PixelMesh.box(vc, p, 2.38F, -0.92F, -0.92F, 2.60F, 0.92F, 0.92F, brass, WHITE, 0);

		// Eight slats, each rotated a further 45 degrees about the axle. Odd slats are shortened
		// by dx at each end, so neighbouring slats differ in length.
		for (int i = 0; i < 8; i++) {
			float dx = (i % 2 == 0) ? 0.0F : 0.025F;
			pose.pushPose();
			pose.mulPose(Axis.XP.rotationDegrees(i * 45.0F));
			PoseStack.Pose sp = pose.last();
			PixelMesh.box(vc, sp, -2.37F + dx, 0.42F, -0.34F, 2.37F - dx, 0.82F, 0.34F, brass, WHITE, 0);
			PixelMesh.quad(vc, sp,
					-2.34F + dx, 0.845F, 0.32F,
					2.34F - dx, 0.845F, 0.32F,
					2.34F - dx, 0.845F, -0.32F,
					-2.34F + dx, 0.845F, -0.32F,
					runes.getU0(), runes.getV0(), runes.getU1(), runes.getV1(),
					WHITE, 0, 0.0F, 1.0F, 0.0F);
			pose.popPose();
		}
	}

	private static void bakeCarriageRollerGlow(VertexConsumer vc, PoseStack pose) {
		TextureAtlasSprite glow = PixelMesh.sprite(ROLLER_GLOW);
		for (int i = 0; i < 8; i++) {
			float dx = (i % 2 == 0) ? 0.0F : 0.025F;
			pose.pushPose();
			pose.mulPose(Axis.XP.rotationDegrees(i * 45.0F));
			// The glow faces sit at 0.868, just above the rune faces at 0.845, and carry
			// full-bright light inside the mesh so they stay lit regardless of scene light.
			PixelMesh.quad(vc, pose.last(),
					-2.34F + dx, 0.868F, 0.32F,
					2.34F - dx, 0.868F, 0.32F,
					2.34F - dx, 0.868F, -0.32F,
					-2.34F + dx, 0.868F, -0.32F,
					glow.getU0(), glow.getV0(), glow.getU1(), glow.getV1(),
					WHITE, FULL_BRIGHT, 0.0F, 1.0F, 0.0F);
			pose.popPose();
		}
	}

	private static void bakeCrankWheel(VertexConsumer vc, PoseStack pose) {
		TextureAtlasSprite brass = PixelMesh.sprite(BRASS);
		TextureAtlasSprite iron = PixelMesh.sprite(IRON);

		PixelMesh.box(vc, pose.last(), -0.85F, -0.20F, -0.20F, 0.28F, 0.20F, 0.20F, iron, WHITE, 0);
		PixelMesh.box(vc, pose.last(), -0.26F, -0.38F, -0.38F, 0.26F, 0.38F, 0.38F, brass, WHITE, 0);

		// Eight rim segments at 45-degree steps. Spokes are added only on even i, giving four
		// spokes.
		for (int i = 0; i < 8; i++) {
			float dx = (i % 2 == 0) ? 0.0F : 0.03F;
			pose.pushPose();
			pose.mulPose(Axis.XP.rotationDegrees(i * 45.0F));
			PixelMesh.box(vc, pose.last(), -0.20F + dx, 1.18F, -0.58F, 0.20F - dx, 1.56F, 0.58F, brass, WHITE, 0);
			if (i % 2 == 0) {
				PixelMesh.box(vc, pose.last(), -0.14F, 0.38F, -0.14F, 0.14F, 1.18F, 0.14F, brass, WHITE, 0);
			}
			pose.popPose();
		}

		// Handle bar and grip on the +X side, outside the rotation loop, so the handle stays at a
		// fixed spot on the wheel.
		PixelMesh.box(vc, pose.last(), 0.20F, 1.12F, -0.16F, 0.84F, 1.44F, 0.16F, brass, WHITE, 0);
		PixelMesh.box(vc, pose.last(), 0.72F, 1.08F, -0.20F, 0.90F, 1.48F, 0.20F, iron, WHITE, 0);
	}

	/**
	 * Iron hub, brass disc at 72% of radius, and teeth running from 0.70·radius to radius+0.24.
	 * For radius 1.85 the teeth reach 2.09, and they overlap the disc rim by 0.02·radius. Tooth
	 * spacing is 360/teeth, for example 36 degrees for the 10-tooth side gear.
	 */
	private static void bakeGear(VertexConsumer vc, PoseStack pose, float radius, float halfThick, int teeth) {
		TextureAtlasSprite brass = PixelMesh.sprite(BRASS);
		TextureAtlasSprite iron = PixelMesh.sprite(IRON);
		PixelMesh.box(vc, pose.last(), -halfThick - 0.10F, -0.32F, -0.32F, halfThick + 0.10F, 0.32F, 0.32F, iron, WHITE, 0);
		PixelMesh.box(vc, pose.last(), -halfThick, -radius * 0.72F, -radius * 0.72F, halfThick, radius * 0.72F, radius * 0.72F, brass, WHITE, 0);
		float step = 360.0F / teeth;
		for (int i = 0; i < teeth; i++) {
			float dx = (i % 2 == 0) ? 0.02F : 0.045F;
			pose.pushPose();
			pose.mulPose(Axis.XP.rotationDegrees(i * step));
			PixelMesh.box(vc, pose.last(), -halfThick + dx, radius * 0.70F, -0.20F, halfThick - dx, radius + 0.24F, 0.20F, brass, WHITE, 0);
			pose.popPose();
		}
	}

	private static void bakeDialNeedle(VertexConsumer vc, PoseStack pose) {
		TextureAtlasSprite iron = PixelMesh.sprite(IRON);
		TextureAtlasSprite brass = PixelMesh.sprite(BRASS);
		PoseStack.Pose p = pose.last();
		PixelMesh.box(vc, p, -0.09F, -0.02F, -0.88F, 0.09F, 0.04F, 0.18F, iron, WHITE, 0);
		PixelMesh.box(vc, p, -0.15F, -0.02F, -0.15F, 0.15F, 0.06F, 0.15F, brass, WHITE, 0);
	}

	/**
	 * Baked at absolute coordinates inside the card bed, not around an origin, so render draws it
	 * without its own translate and only applies the feed slide. A copper backing box sits under a
	 * card-textured top quad at 6.062, just above the box's top at 6.04.
	 */
	private static void bakePunchCard(VertexConsumer vc, PoseStack pose, Identifier cardTex) {
		TextureAtlasSprite card = PixelMesh.sprite(cardTex);
		TextureAtlasSprite copper = PixelMesh.sprite(COPPER);
		PoseStack.Pose p = pose.last();
		PixelMesh.box(vc, p, 6.25F, 5.98F, 2.05F, 9.75F, 6.04F, 6.75F, copper, WHITE, 0);
		PixelMesh.quad(vc, p,
				6.25F, 6.062F, 6.75F,
				9.75F, 6.062F, 6.75F,
				9.75F, 6.062F, 2.05F,
				6.25F, 6.062F, 2.05F,
				card.getU0(), card.getV0(), card.getU1(), card.getV1(),
				WHITE, 0, 0.0F, 1.0F, 0.0F);
	}

	@Override
	public void render(PatternEncoderBlockEntity be, float partialTick, PoseStack pose,
					   MultiBufferSource buffers, int light, int overlay) {
		Level level = be.getLevel();
		if (level == null) return;
		BlockState state = be.getBlockState();
		if (!state.hasProperty(HorizontalDirectionalBlock.FACING)) return;
		Direction facing = state.getValue(HorizontalDirectionalBlock.FACING);
		long now = level.getGameTime();
		// Game time is reduced modulo 72000 so the float stays small enough for the sine phases
		// below to keep precision.
		float time = (now % 72000L) + partialTick;

		int frontLight = MachineParts.frontLight(level, be.getBlockPos(), facing);
		boolean hasIn = be.clientHasInputCard();
		boolean hasOut = be.clientHasOutputCard();
		boolean active = hasIn || hasOut;

		// Mode 0 swings the needle to +48 degrees, and any other mode to -48.
		float targetNeedleDeg = be.clientMode() == 0 ? 48.0F : -48.0F;

		// Animation state lives on the block entity and advances only when the game tick changes,
		// so several frames in one tick don't step it twice. delta is clamped to 1..10 ticks:
		// after a 30-tick gap it advances 10.
		if (be.clientAnimTick != now) {
			long delta = be.clientAnimTick == Long.MIN_VALUE ? 10L : Math.min(10L, Math.max(1L, now - be.clientAnimTick));
			// A Long.MIN_VALUE tick marks the first frame. State snaps straight to its targets,
			// and the rising-edge detector is primed so an output card already present doesn't
			// fire a burst.
			if (be.clientAnimTick == Long.MIN_VALUE) {
				be.clientActiveMix = active ? 1.0F : 0.0F;
				be.clientDialNeedle = targetNeedleDeg;
				be.clientPrevHasOut = hasOut;
			} else {
				// Degrees per tick: 3.2 while a card is present, 0.45 when idle. A stamp burst
				// adds up to 5.5 more and decays by 0.045 per tick, fading from 1 to 0 in about 22
				// ticks.
				float speed = active ? 3.2F : 0.45F;
				if (be.clientStampBurst > 0.0F) {
					speed += 5.5F * be.clientStampBurst;
					be.clientStampBurst = Math.max(0.0F, be.clientStampBurst - 0.045F * delta);
				}
				// The burst starts on the tick an output card first appears. It is set after this
				// tick's speed was computed, so it speeds the crank from the next tick.
				if (hasOut && !be.clientPrevHasOut) {
					be.clientStampBurst = 1.0F;
				}
				be.clientPrevHasOut = hasOut;
				// Wrapped at 7200 degrees, where the crank and every gear and roller ratio complete
				// whole turns.
				be.clientCrankAngle = (be.clientCrankAngle + speed * delta) % 7200.0F;
				// Both values close a fixed share of the remaining gap per tick: 18% for activity
				// and 20% for the needle. The share is capped at 1, so a gap of 6 or more ticks (5
				// for the needle) lands exactly on the target.
				be.clientActiveMix += ((active ? 1.0F : 0.0F) - be.clientActiveMix) * Math.min(1.0F, 0.18F * delta);
				be.clientDialNeedle += (targetNeedleDeg - be.clientDialNeedle) * Math.min(1.0F, 0.20F * delta);
			}
			be.clientAnimTick = now;
		}

		// Extrapolates between ticks with the current speed, so the crank turns smoothly within a
		// tick without changing stored state.
		float crankSpeed = (active ? 3.2F : 0.45F) + 5.5F * be.clientStampBurst;
		float crankDeg = be.clientCrankAngle + crankSpeed * partialTick;
		float crankRad = crankDeg * ((float) Math.PI / 180.0F);
		float activeMix = PixelMesh.smoothstep(Mth.clamp(be.clientActiveMix, 0.0F, 1.0F));

		Meshes parts = meshes();
		RenderType cutout = RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS);

		pose.pushPose();
		Quads.faceModel(pose, facing);

		float crankWave = Mth.sin(crankRad);
		float crankCos = Mth.cos(crankRad);
		// Arm swing grows from 0.08 when idle to 0.40 at full activity during a fresh burst. Sine
		// and cosine drive the two arms a quarter turn apart.
		float amp = 0.08F + 0.18F * activeMix + 0.14F * be.clientStampBurst;
		CopperGolemPuppet.Arms arms = new CopperGolemPuppet.Arms(
				-1.22F + crankWave * amp, 0.08F,
				-1.18F + crankCos * amp, -0.08F,
				crankWave * 0.10F);
		CopperGolemPuppet.Anim anim = new CopperGolemPuppet.Anim(
				time * 0.08F, false, false,
				0.12F + 0.10F * activeMix + crankCos * 0.06F);
		CopperGolemPuppet.render(pose, buffers, frontLight, GOLEM_POS, GOLEM_FWD, UP, 0.215F, anim, 0, null, arms);

		pose.pushPose();
		// Positions are given in sixteenths of a block and scaled by 0.0625. The crank turns by
		// -crankDeg while the gears turn at 0.85, -0.75 and 0.60 of it, with alternating
		// directions as meshed gears would.
		pose.translate(CRANK_X * 0.0625F, CRANK_Y * 0.0625F, CRANK_Z * 0.0625F);
		pose.mulPose(Axis.XP.rotationDegrees(-crankDeg));
		parts.crankWheel().draw(buffers, cutout, pose.last(), frontLight, 0);
		pose.popPose();

		pose.pushPose();
		pose.translate(INNER_GEAR_X * 0.0625F, INNER_GEAR_Y * 0.0625F, INNER_GEAR_Z * 0.0625F);
		pose.mulPose(Axis.XP.rotationDegrees(crankDeg * 0.85F));
		parts.innerGear().draw(buffers, cutout, pose.last(), frontLight, 0);
		pose.popPose();

		pose.pushPose();
		pose.translate(SIDE_GEAR_X * 0.0625F, SIDE_GEAR_Y * 0.0625F, SIDE_GEAR_Z * 0.0625F);
		pose.mulPose(Axis.XP.rotationDegrees(-crankDeg * 0.75F));
		parts.sideGear().draw(buffers, cutout, pose.last(), frontLight, 0);
		pose.popPose();

		float rollerDeg = crankDeg * 0.60F;
		pose.pushPose();
		pose.translate(ROLLER_X * 0.0625F, ROLLER_Y * 0.0625F, ROLLER_Z * 0.0625F);
		pose.mulPose(Axis.XP.rotationDegrees(rollerDeg));
		parts.carriageRoller().draw(buffers, cutout, pose.last(), frontLight, 0);
		// The same roller pose draws the glow layer with full-bright light, so the runes glow
		// while the rest of the roller takes scene light.
		parts.carriageRollerGlow().draw(buffers, cutout, pose.last(), FULL_BRIGHT, 0);
		pose.popPose();

		pose.pushPose();
		// Translate, rotate, translate back: tilts the card bed and dial 45 degrees about the
		// slope pivot, not about the block corner.
		pose.translate(SLOPE_PIVOT_X * 0.0625F, SLOPE_PIVOT_Y * 0.0625F, SLOPE_PIVOT_Z * 0.0625F);
		pose.mulPose(Axis.XP.rotationDegrees(SLOPE_DEG));
		pose.translate(-SLOPE_PIVOT_X * 0.0625F, -SLOPE_PIVOT_Y * 0.0625F, -SLOPE_PIVOT_Z * 0.0625F);

		if (hasOut || hasIn) {
			// An input card rests 0.25 forward. An output card starts at 0 when the burst fires
			// and slides back to -0.35 as the burst decays.
			float feedSlide = hasOut ? -0.35F * (1.0F - be.clientStampBurst) : 0.25F;
			pose.pushPose();
			pose.translate(0.0F, 0.0F, feedSlide * 0.0625F);
			(hasOut ? parts.punchedCard() : parts.blankCard()).draw(buffers, cutout, pose.last(), frontLight, 0);
			pose.popPose();
		}

		// The needle wobbles ±2.5 degrees at a faster rate while active, and ±1.2 degrees slowly
		// when idle.
		float dialJitter = active ? Mth.sin(time * 0.35F) * 2.5F : Mth.sin(time * 0.06F) * 1.2F;
		pose.pushPose();
		pose.translate(DIAL_X * 0.0625F, DIAL_Y * 0.0625F, DIAL_Z * 0.0625F);
		pose.mulPose(Axis.YP.rotationDegrees(be.clientDialNeedle + dialJitter));
		parts.dialNeedle().draw(buffers, cutout, pose.last(), frontLight, 0);
		pose.popPose();

		// Ends the slope frame. The keys below stay in the facing frame but are not tilted.
		pose.popPose();

		float keyTapAmp = 0.06F + 0.14F * activeMix + 0.10F * be.clientStampBurst;
		// Eight keys 1.5 apart from x=2.75 to 13.25. Each key's phase lags its neighbour by 0.85
		// radians, so presses ripple along the row. Only the positive half of the sine presses a
		// key, and squaring sharpens the tap. At full activity with no burst, the deepest press is
		// 0.20.
		for (int i = 0; i < 8; i++) {
			float cx = 2.75F + i * 1.5F;
			float wave = Math.max(0.0F, Mth.sin(time * (0.28F + 0.22F * activeMix) - i * 0.85F));
			float drop = wave * wave * keyTapAmp;
			pose.pushPose();
			pose.translate(cx * 0.0625F, (2.7F - drop) * 0.0625F, 1.06F * 0.0625F);
			parts.punchKey().draw(buffers, cutout, pose.last(), frontLight, 0);
			pose.popPose();
		}

		pose.popPose();
	}
}
