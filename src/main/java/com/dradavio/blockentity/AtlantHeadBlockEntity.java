package com.dradavio.blockentity;

import com.dradavio.blocks.AtlantBlock;
import com.dradavio.blocks.RemovalAware;
import com.dradavio.client.ClientHooks;
import com.dradavio.init.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The atlant head's client-side gaze: it eases toward the local player when they are near and
 * inside its turning arc, and back to forward otherwise. Nothing here is synced or saved.
 */
public class AtlantHeadBlockEntity extends BlockEntity {
  /** Current and previous-tick head angles, in degrees off forward. */
  public float yaw;
  public float yawPrev;
  public float pitch;
  public float pitchPrev;

  /** Scratch for the tracking step, so the tick does not allocate. */
  private final float[] look = new float[2];

  /** Follow distance, in blocks. */
  private static final double RANGE = 12.0;
  /** Head turn limits, in degrees. */
  private static final float MAX_YAW = 70.0F;
  private static final float MAX_PITCH = 35.0F;

  public AtlantHeadBlockEntity(BlockPos pos, BlockState state) {
    super(ModBlockEntities.ATLANT_HEAD.get(), pos, state);
  }

  public static void clientTick(Level level, BlockPos pos, BlockState state, AtlantHeadBlockEntity be) {
    // The previous-tick angles are saved before the step, so the renderer can interpolate between
    // the two ticks.
    be.yawPrev = be.yaw;
    be.pitchPrev = be.pitch;
    be.look[0] = be.yaw;
    be.look[1] = be.pitch;
    track(level, pos, state.getValue(AtlantBlock.FACING), be.look);
    be.yaw = be.look[0];
    be.pitch = be.look[1];
  }

  /**
   * One step of the gaze settle: ease {@code look} - degrees off forward, yaw then pitch -
   * toward the local player if they stand within range and inside the head's turning arc, else
   * toward forward.
   */
  public static void track(Level level, BlockPos headPos, Direction facing, float[] look) {
    float tYaw = 0.0F;
    float tPitch = 0.0F;
    Player player = ClientHooks.localPlayer();
    double hx = headPos.getX() + 0.5;
    // The eye point sits 0.8 above the block base, and both distance and pitch are measured from
    // it.
    double hy = headPos.getY() + 0.8;
    double hz = headPos.getZ() + 0.5;
    if (player != null && player.level() == level
        && player.distanceToSqr(hx, hy, hz) < RANGE * RANGE) {
      double dx = player.getX() - hx;
      double dy = player.getEyeY() - hy;
      double dz = player.getZ() - hz;
      // Yaw follows Minecraft's convention, with 0 facing south (+z), so it can be compared with
      // Direction.toYRot.
      float world = (float) Math.toDegrees(Math.atan2(-dx, dz));
      float rel = Mth.wrapDegrees(world - facing.toYRot());
      // Outside 110 degrees either side of the head's facing the player is ignored and the head
      // returns to forward; between 70 and 110 degrees it holds at the yaw limit.
      if (Math.abs(rel) < 110.0F) {
        tYaw = Mth.clamp(rel, -MAX_YAW, MAX_YAW);
        tPitch = Mth.clamp((float) Math.toDegrees(Math.atan2(dy, Math.hypot(dx, dz))),
            -MAX_PITCH, MAX_PITCH);
      }
    }
    // Ease toward the target.
    look[0] += Mth.wrapDegrees(tYaw - look[0]) * 0.15F;
    look[1] += (tPitch - look[1]) * 0.15F;
  }

  /** Lets the block react to its removal. */
  @Override
  public void preRemoveSideEffects(BlockPos pos, BlockState state) {
    super.preRemoveSideEffects(pos, state);
    // The block is only notified when the level is set and the block implements RemovalAware.
    if (level != null && state.getBlock() instanceof RemovalAware aware) {
      aware.onRemoved(state, level, pos);
    }
  }
}
