package com.dradavio.client;

import com.dradavio.blockentity.CryoJarBlockEntity;
import com.dradavio.blocks.CryoJarBlock;
import com.dradavio.blocks.JarForm;
import com.dradavio.client.render.BerBuffers;
import com.dradavio.client.render.LegacyBer;
import com.dradavio.client.render.PixelMesh;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Block-entity renderer for the cryo jar.
 *
 * <p>Single jars are drawn here from baked boxes authored in pixels (1/16 block): a plinth with
 * valves and a gauge, a frame around the glass flask, and a brass dome with a snow cap and
 * icicles. Within sight range a copper golem on a bracket works the valve wheel. Larger forms are
 * drawn once by {@link JarWholeRenderer} at the controller.
 */
public class CryoJarRenderer extends LegacyBer<CryoJarBlockEntity> {

  private static final float FLASK_BOTTOM = 8.56f;
  private static final float FLASK_TOP = 21.44f;
  /** The plinth's two valve stacks, left to right along the front. */
  private static final float[] PLINTH_VALVE_X = { 10.2f, 12.6f };
  private static final float[][] FRAME_CORNERS = { { 2f, 2f }, { 12.8f, 2f }, { 2f, 12.8f }, { 12.8f, 12.8f } };
  private static final float[][] CAP_ICICLES = {
      { 2.4f, 1.6f }, { 5.2f, 0.9f }, { 8.6f, 2.1f }, { 11.8f, 1.2f } };

  // Operator golem placement and orientation in block space.
  private static final Vector3f GOLEM_POS = new Vector3f(-0.1125f, 0.7f, 0.175f);
  private static final Vector3f FWD_EAST = new Vector3f(1f, 0f, 0f);
  private static final Vector3f UP = new Vector3f(0f, 1f, 0f);

  // The crew is only drawn within 36 blocks of the camera.
  private static final double CREW_SIGHT_SQ = 36.0 * 36.0;
  /**
   * Shared scratch objects; rendering is single-threaded, and each use sets them in full before
   * reading, so no state carries over between calls.
   */
  private static final Quaternionf SCRATCH_QUAT = new Quaternionf();
  private static final PoseStack SCRATCH_POSE = new PoseStack();

  /** The baked static-box models, rebuilt when the brass atlas sprite swaps. */
  private record SingleMeshes(
    TextureAtlasSprite atlasMark, BerBuffers.Baked body, BerBuffers.Baked bracket, BerBuffers.Baked wheel) {
  }

  private static SingleMeshes singleMeshes;

  /**
   * The baked meshes hold sprite UVs, so they are rebuilt whenever the brass sprite instance
   * changes, as happens after an atlas reload. The cache is static and shared by all jars.
   */
  private static SingleMeshes singleMeshes() {
    var mark = PixelMesh.sprite(MachineParts.BRASS);
    if (singleMeshes == null || singleMeshes.atlasMark() != mark) {
      singleMeshes = new SingleMeshes(
          mark, BerBuffers.bake(CryoJarRenderer::bakeSingleBody),
          // Golem bracket: copper post and operator platform.
          BerBuffers.bake((final var vc, final var p) -> {
            PixelMesh.box(vc, p.last(), 1.1f, 9f, 2.3f, 2.1f, 20.5f, 3.3f, MachineParts.COPPER, -1, 0);
            MachineParts.platform(vc, p, -3.4f, 2f, 10.6f, 1.2f, 4.4f, 6.8f, 0.8f, 0);
          }),
          BerBuffers.bake((final var vc, final var p) ->
              MachineParts.wheelX(vc, p, 0f, 0f, 0f, 2.1f, 0f, 0)));
    }
    return singleMeshes;
  }

  private final IronGolemParts ironGolem;

  record IronGolemParts(ModelPart root, ModelPart head, ModelPart rightArm, ModelPart leftArm, ModelPart rightLeg,
      ModelPart leftLeg) {
    static IronGolemParts bake(final BlockEntityRendererProvider.Context context) {
      final var root = context.bakeLayer(ModelLayers.IRON_GOLEM);
      return new IronGolemParts(
          root,
          root.getChild("head"),
          root.getChild("right_arm"),
          root.getChild("left_arm"),
          root.getChild("right_leg"),
          root.getChild("left_leg"));
    }
  }

  public CryoJarRenderer(final BlockEntityRendererProvider.Context context) {
    this.ironGolem = IronGolemParts.bake(context);
  }

  /**
   * Renders up to 48 blocks away, beyond the 36-block crew cutoff, so the jar body stays visible
   * after the golem disappears.
   */
  public int getViewDistance() {
    return 48;
  }

  @Override
  public AABB getRenderBoundingBox(final CryoJarBlockEntity be) {
    final var p = be.getBlockPos();
    // Bounds grow with the multiblock form.
    return switch (be.form()) {
      // Boxes reach half a block past the footprint on each side and above the model top, so the
      // bracket and golem are not culled. The single form is 2.2 high, covering the 32.4-pixel
      // funnel.
      case SINGLE -> new AABB(p.getX() - 0.5, p.getY(), p.getZ() - 0.5, p.getX() + 1.5, p.getY() + 2.2, p.getZ() + 1.5);
      case JarForm.GIGA -> new AABB(p.getX() - 0.5, p.getY(), p.getZ() - 0.5, p.getX() + 2.5, p.getY() + 4.5, p.getZ() + 2.5);
      case JarForm.SUPER -> new AABB(p.getX() - 0.5, p.getY(), p.getZ() - 0.5, p.getX() + 3.5, p.getY() + 8.5, p.getZ() + 3.5);
    };
  }

  public boolean shouldRenderOffScreen() {
    return true;
  }

  @Override
  public void render(
      final CryoJarBlockEntity be, final float partialTick, final PoseStack pose, final MultiBufferSource buffers,
      final int packedLight, final int packedOverlay) {
    final var level = be.getLevel();
    final var state = be.getBlockState();
    // Only the lower half of the two-block jar renders; states without FACING are skipped so the
    // getValue call below cannot fail.
    if (level == null
        || !state.hasProperty(CryoJarBlock.FACING)
        || state.getValue(CryoJarBlock.HALF) != DoubleBlockHalf.LOWER) {
      return;
    }
    // Multiblock forms render once, from the controller.
    if (be.form() != JarForm.SINGLE) {
      if (be.isController()) {
        JarWholeRenderer.render(be, ironGolem, partialTick, pose, buffers);
      }
      return;
    }
    final var pos = be.getBlockPos();
    final int light = LevelRenderer.getLightCoords(level, pos.above());

    float fill = Mth.lerp(partialTick, be.fillPrev, be.fill);
    // Offsetting game time by the block position mod 61 puts neighbouring jars out of phase; the
    // mod 72000 keeps the float small enough that adding partialTick stays smooth.
    float time = (level.getGameTime() + Math.floorMod(pos.asLong(), 61L)) % 72000 + partialTick;
    boolean charged = be.clientSource() > 0;
    var solid = RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS);
    var vc = buffers.getBuffer(solid);

    // Sockets are drawn before faceModel, in unrotated block space. The result decides whether the
    // funnel cup is drawn.
    boolean pipeAbove = MachineParts.jarSockets(vc, pose.last(), level, pos, light);
    var facing = state.getValue(CryoJarBlock.FACING);

    // Beyond sight range the crew is skipped and the golem does not turn.
    double dist = MachineParts.cameraDistSq(pose, 0.5f, 1f, 0.5f);
    // The golem turn is only computed when the crew is visible, which skips that lookup for
    // distant jars.
    boolean showCrew = dist < CREW_SIGHT_SQ;
    float golemTurn = showCrew ? MachineParts.golemTurn(level, pos, facing, 2) : 0f;

    pose.pushPose();
    Quads.faceModel(pose, facing);
    var p = pose.last();

    var bm = singleMeshes();
    bm.body().draw(buffers, solid, p, light, 0);

    int rune = MachineParts.cyanRuneColor(time, charged);
    MachineParts.plinthSightTube(vc, p, 1.5f, 1.65f, 14.5f, 3.7f, 1f, rune, charged, time, 0f, light, showCrew);

    // Funnel cup on top of the dome when no pipe connects from above.
    if (!pipeAbove) {
      PixelMesh.box(vc, p, 6.8f, 29.4f, 6.8f, 9.2f, 31.4f, 9.2f, MachineParts.BRASS, -1, light);
      PixelMesh.box(vc, p, 6.6f, 31.4f, 6.6f, 9.4f, 32.4f, 9.4f, MachineParts.ICE, -1, light);
    }
    if (showCrew) {
      renderGolemBracket(bm, solid, pose, buffers, golemTurn, light, time, charged);
    }

    renderFluidAndGlass(p, buffers, fill, light);

    pose.popPose();
  }

  private static void renderGolemBracket(
      SingleMeshes bm, RenderType type, PoseStack pose, MultiBufferSource buffers, float turn,
      int packedLight, float time, boolean charged) {
    float wheelTurn = MachineParts.valveTurnAngle(time, charged);
    // The bracket, wheel and golem are drawn through a copy of the jar's pose, so their rotations
    // never touch the caller's stack.
    PoseStack.Pose bp = SCRATCH_POSE.last();
    bp.set(pose.last());
    // Yaw is applied about the block centre (0.5, 0.5, 0.5) so the bracket swings in place; the
    // normal matrix gets the same rotation so the lighting stays right.
    if (turn != 0f) {
      SCRATCH_QUAT.rotationY(turn * Mth.DEG_TO_RAD);
      bp.pose().rotateAround(SCRATCH_QUAT, 0.5f, 0.5f, 0.5f);
      bp.normal().rotate(SCRATCH_QUAT);
    }
    bm.bracket().draw(buffers, type, bp, packedLight, 0);
    SCRATCH_QUAT.rotationX(wheelTurn * Mth.DEG_TO_RAD);
    // The wheel hub is offset from the bracket-rotated pose; rotating about X after translating
    // spins the wheel around its own axle.
    bp.pose().translate(2.1f / 56f, 0.8875f, 0.175f).rotate(SCRATCH_QUAT);
    bp.normal().rotate(SCRATCH_QUAT);
    bm.wheel().draw(buffers, type, bp, packedLight, 0);

    // The golem stands on the bracket and works the wheel.
    bp.set(pose.last());
    if (turn != 0f) {
      SCRATCH_QUAT.rotationY(turn * Mth.DEG_TO_RAD);
      bp.pose().rotateAround(SCRATCH_QUAT, 0.5f, 0.5f, 0.5f);
      bp.normal().rotate(SCRATCH_QUAT);
    }
    // While charged, the arm reach follows the wheel angle so the hands track the turning wheel;
    // otherwise the arms rest at a fixed reach.
    float wheelReach = charged ? -1.15f + 0.12f * Mth.sin(wheelTurn * Mth.DEG_TO_RAD) : -0.9f;
    var arms = new CopperGolemPuppet.Arms(wheelReach, 0.20f, wheelReach, -0.20f, 0.15f * Mth.sin(time * 0.017f));
    CopperGolemPuppet.render(SCRATCH_POSE, buffers, packedLight,
        GOLEM_POS, FWD_EAST, UP, 0.36f, new CopperGolemPuppet.Anim(time * 0.1f, false, false, 0.08f), 1, null, arms);
  }

  /**
   * Translucent pass: the cryo fluid, filled up to the current level and drawn fullbright, and
   * the glass shell around the flask.
   */
  private static void renderFluidAndGlass(PoseStack.Pose p, MultiBufferSource buffers, float fill, int packedLight) {
    var tv = buffers.getBuffer(RenderTypes.entityTranslucent(TextureAtlas.LOCATION_BLOCKS));
    // Fills at or below 0.002 are skipped to avoid a degenerate zero-height box.
    if (fill > 0.002f) {
      // The fluid top is lerped between the flask bounds; fill is capped at 1. For example, a fill
      // of 0.5 gives 8.56 + 12.88 * 0.5 = 15.0 pixels.
      float top = FLASK_BOTTOM + (FLASK_TOP - FLASK_BOTTOM) * Math.min(1f, fill);
      PixelMesh.box(tv, p, 3.4f, FLASK_BOTTOM, 3.4f, 12.6f, top, 12.6f, MachineParts.CRYO, 0xE0FFFFFF, 0x00F000F0); // fullbright fluid.
    }
    // Thin translucent shell just outside the fluid.
    PixelMesh.box(tv, p, 3.0f, FLASK_BOTTOM - 0.03f, 3.0f, 13.0f, FLASK_TOP + 0.03f, 13.0f, MachineParts.GLASS, 0x90E8F8FF, packedLight);
  }

  private static void bakeSingleBody(VertexConsumer vc, PoseStack pose) {
    var p = pose.last();
    // Light is zero at bake time; the real light value is passed to draw() for each jar.
    int light = 0;

    // ── Base: plinth ──
    PixelMesh.box(vc, p, 0.6f, 0f, 0.6f, 15.4f, 1.4f, 15.4f, MachineParts.DARK, -1, light);
    PixelMesh.box(vc, p, 1f, 1.4f, 1f, 15f, 6.4f, 15f, MachineParts.BRICK, MachineParts.BRICK_TINT, light);
    PixelMesh.box(vc, p, 0.8f, 6.4f, 0.8f, 15.2f, 7.6f, 15.2f, MachineParts.DARK, -1, light);
    // Valve stacks on the plinth's front: body and tinted cap.
    for (float x : PLINTH_VALVE_X) {
      PixelMesh.box(vc, p, x, 4.4f, 0.3f, x + 1.2f, 5.6f, 1.0f, MachineParts.BRASS, -1, light);
      PixelMesh.box(vc, p, x - 0.3f, 5.6f, 0.2f, x + 1.5f, 6.1f, 0.8f, MachineParts.BRASS, 0xFFE8C878, light);
    }
    // Pressure gauge and a small brass knob.
    PixelMesh.fitWall(vc, p, 2.2f, 4.2f, 5.8f, 7.8f, 0.5f, MachineParts.GAUGE, -1, light);
    PixelMesh.box(vc, p, 3.6f, 3.6f, 0.6f, 4.4f, 4.3f, 1.0f, MachineParts.BRASS, -1, light);

    // ── Body: frame around the flask ──
    for (float[] c : FRAME_CORNERS) {
      PixelMesh.box(vc, p, c[0], 7.6f, c[1], c[0] + 1.2f, 22.4f, c[1] + 1.2f, MachineParts.FRAME, -1, light);
    }
    PixelMesh.box(vc, p, 1.8f, 7.6f, 1.8f, 14.2f, 8.5f, 14.2f, MachineParts.FRAME, -1, light);
    PixelMesh.box(vc, p, 1.8f, 21.5f, 1.8f, 14.2f, 22.4f, 14.2f, MachineParts.FRAME, -1, light);

    // ── Dome with ribs, snow cap and icicles ──
    PixelMesh.box(vc, p, 2.2f, 22.4f, 2.2f, 13.8f, 28f, 13.8f, MachineParts.BRASS, 0xFFD8B880, light);
    // The ribs start at y = 23.2, 24.6 and 26.0, three in all, each 0.6 thick and inside the
    // dome's 22.4 to 28 span.
    for (float y = 23.2f; y < 27.5f; y += 1.4f) {
      PixelMesh.box(vc, p, 1.6f, y, 1.6f, 14.4f, y + 0.6f, 14.4f, MachineParts.BRASS, -1, light);
    }
    PixelMesh.box(vc, p, 1.4f, 28f, 1.4f, 14.6f, 29.4f, 14.6f, MachineParts.SNOW, -1, light); // snow cap.
    for (float[] i : CAP_ICICLES) {
      // Each icicle hangs down from the cap's underside at y = 28 by its second value; for
      // example, {8.6, 2.1} runs from y = 25.9 to 28.
      PixelMesh.box(vc, p, i[0], 28f - i[1], 1.2f, i[0] + 0.6f, 28f, 1.8f, MachineParts.ICE, -1, light);
    }
  }
}
