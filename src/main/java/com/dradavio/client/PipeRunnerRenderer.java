/*
 * Draws a small runner that travels through a snow pipe block and carries cargo. On dense pipes
 * the runner is a pumpkin-headed snowman, and otherwise it is a lone pumpkin block. renderRunner
 * asks PipeRunners.locate where the runner is and then picks cargo items through getCargoItem.
 * That method samples the golem network or the neighbouring containers and caches the result per
 * pipe position for a short while. While the runner turns, a ceiling arm lowers a copper golem
 * that hands over the outgoing item as the runner drops the incoming one, spins round and catches.
 * The methods share static scratch vectors, a scratch pose and caches, so one render call must
 * finish before the next one starts.
 */
package com.dradavio.client;

import com.dradavio.blocks.SnowPipeBlock;
import com.dradavio.client.render.BerBuffers;
import com.dradavio.client.render.BlockQuads;
import com.dradavio.client.render.PixelMesh;
import com.dradavio.client.render.Sprites;
import com.dradavio.init.ModItems;
import com.dradavio.system.GolemNetwork;
import com.google.common.base.Suppliers;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Every member is static and the constructor is private, so this class is only a holder for render
 * helpers.
 */
final class PipeRunnerRenderer {

    /**
     * Turn progress runs from 0 to 1 in four stages: unload up to 0.35, spin up to 0.65 (a span of
     * 0.3), reach up to 0.80 (0.15) and catch up to 1.0 (0.2). The phase code divides by these
     * span lengths as literals, so moving a boundary means updating those divisors too.
     */
    private static final float PHASE_UNLOAD_END = 0.35f;
    private static final float PHASE_TURN_END = 0.65f;
    private static final float PHASE_REACH_END = 0.80f;
    /**
     * Window of trip progress in which the carried item shrinks away and the cargo box grows in
     * its place.
     */
    private static final float MORPH_START = 0.44f;
    private static final float MORPH_END = 0.56f;
    /**
     * Window of turn progress in which the golem's released item falls. DROP_END also marks the
     * point where the arm starts to retract.
     */
    private static final float DROP_START = 0.70f;
    private static final float DROP_END = 0.82f;

    /**
     * The dense values scale the snowman puppet and its held cargo. The basic values are box sizes
     * in blocks, since the baked meshes are unit cubes.
     */
    private static final float DENSE_SCALE = 0.20f;
    private static final float DENSE_ITEM_SCALE = 0.44f;
    private static final float DENSE_BOX_SCALE = 0.42f;
    private static final float BASIC_PUMPKIN_SCALE = 0.19f;
    private static final float BASIC_ITEM_SCALE = 0.12f;
    private static final float BASIC_BOX_SCALE = 0.11f;

    private static final Vector3f UP = new Vector3f(0.0f, 1.0f, 0.0f);
    /**
     * Orientation handed to the golem puppet, tilted slightly downward and normalised to unit
     * length.
     */
    private static final Vector3f ARM_FORWARD = new Vector3f(0.0f, -0.2f, 0.98f).normalize();

    /**
     * Neutral stance with both arms at rest, used while the snowman spins and holds nothing.
     */
    private static final SnowmanPuppet.Pose TURN_POSE = new SnowmanPuppet.Pose(
            0.0f, 0.0f, 0.0f, 0.0f, SnowmanPuppet.REST_LEFT, SnowmanPuppet.REST_RIGHT);

    /**
     * Spread arm angles used once the golem has let go of its item.
     */
    private static final CopperGolemPuppet.Arms OPEN_ARMS =
            new CopperGolemPuppet.Arms(0.10f, -0.55f, 0.10f, 0.55f, 0.0f);

    /**
     * Scratch vectors that are overwritten on every call and never kept between frames.
     */
    private static final Vector3f FEET_POS     = new Vector3f();
    private static final Vector3f GOLEM_POS    = new Vector3f();
    private static final Vector3f HAND_L       = new Vector3f();
    private static final Vector3f HAND_R       = new Vector3f();

    private static final BlockPos.MutableBlockPos CONTAINER_POS = new BlockPos.MutableBlockPos();
    /**
     * Private pose stack whose top entry drawBakedBox overwrites, so the caller's stack is never
     * pushed.
     */
    private static final PoseStack SCRATCH_BOX_POSE = new PoseStack();

    /**
     * The value is 32 squared, so runners more than 32 blocks from the camera are skipped.
     */
    private static final double RUNNER_SIGHT_SQ = 1024.0;

    /**
     * atlasMark is kept only to compare by identity and detect that the block atlas was rebuilt.
     */
    private record RunnerBlockMeshes(
            TextureAtlasSprite atlasMark,
            BerBuffers.Baked pumpkin,
            BerBuffers.Baked barrel,
            BerBuffers.Baked copperBlock,
            BerBuffers.Baked chest,
            BerBuffers.Baked cutCopperSlab,
            BerBuffers.Baked rawCopper) {}

    /**
     * Built lazily on the first call and replaced whenever the brass sprite instance changes.
     */
    private static RunnerBlockMeshes blockMeshesCache;

    // Rebakes the meshes whenever the block atlas has been reloaded.
    private static RunnerBlockMeshes blockMeshes() {
        TextureAtlasSprite mark = Sprites.block(MachineParts.BRASS);
        // The check uses reference comparison: a reloaded atlas yields a new sprite object even if
        // the texture is the same.
        if (blockMeshesCache == null || blockMeshesCache.atlasMark() != mark) {
            blockMeshesCache = new RunnerBlockMeshes(
                    mark,
                    bakeUnitBlock(Blocks.CARVED_PUMPKIN.defaultBlockState()),
                    bakeUnitBlock(Blocks.BARREL.defaultBlockState()),
                    bakeUnitBlock(Blocks.COPPER_BLOCK.defaultBlockState()),
                    bakeUnitBlock(Blocks.CHEST.defaultBlockState()),
                    bakeUnitBlock(Blocks.CUT_COPPER_SLAB.defaultBlockState()),
                    bakeUnitBlock(Blocks.RAW_COPPER_BLOCK.defaultBlockState()));
        }
        return blockMeshesCache;
    }

    /**
     * Shifts the model by half a block so the baked mesh spans -0.5 to 0.5 around the origin.
     * Because of that, the scale passed to drawBakedBox equals the box's edge length.
     */
    private static BerBuffers.Baked bakeUnitBlock(BlockState state) {
        return BerBuffers.bake((vc, p) -> {
            p.translate(-0.5f, -0.5f, -0.5f);
            BlockQuads.draw(p.last(), vc, state, 0, OverlayTexture.NO_OVERLAY);
        });
    }

    /**
     * Copies the caller's current pose into the scratch entry, then translates and applies a
     * non-uniform scale. For example, sx=0.12 and sy=0.022 give a flat plate.
     */
    private static void drawBakedBox(PoseStack pose, MultiBufferSource buffers, BerBuffers.Baked mesh,
                                     double x, double y, double z, float sx, float sy, float sz, int light) {
        PoseStack.Pose p = SCRATCH_BOX_POSE.last();
        p.set(pose.last());
        p.pose().translate((float) x, (float) y, (float) z).scale(sx, sy, sz);
        mesh.draw(buffers, Sheets.cutoutBlockSheet(), p, light, 0);
    }

    /**
     * Barrels, copper blocks and chests use the cached baked meshes. Any other state is handed to
     * SnowPipeRenderer.renderBlockBox instead.
     */
    private static void drawCargoState(PoseStack pose, MultiBufferSource buffers, BlockState state,
                                       double x, double y, double z, float size, int light) {
        RunnerBlockMeshes m = blockMeshes();
        BerBuffers.Baked mesh;
        if (state.is(Blocks.BARREL)) mesh = m.barrel();
        else if (state.is(Blocks.COPPER_BLOCK)) mesh = m.copperBlock();
        else if (state.is(Blocks.CHEST)) mesh = m.chest();
        else {
            SnowPipeRenderer.renderBlockBox(pose, buffers, state, x, y, z, size, light);
            return;
        }
        drawBakedBox(pose, buffers, mesh, x, y, z, size, size, size, light);
    }

    /**
     * Fallback fluids used when the sampled pool has none. The list is built on the first get and
     * then reused.
     */
    private static final Supplier<List<ItemStack>> FLUID_BUCKETS = Suppliers.memoize(() -> List.of(
        new ItemStack(Items.WATER_BUCKET),
        new ItemStack(Items.LAVA_BUCKET),
        new ItemStack(Items.MILK_BUCKET)
    ));

    /**
     * Fallback items for positions with no sampled cargo, or when no level or position is given.
     */
    private static final Supplier<List<ItemStack>> FALLBACK_ITEMS = Suppliers.memoize(() -> List.of(
            new ItemStack(ModItems.COPPER_PUNCH_CARD.get()),
            new ItemStack(ModItems.FLATTENED_COPPER_MATRIX.get()),
            new ItemStack(ModItems.FLATTENED_IRON_CORE.get()),
            new ItemStack(ModItems.FLATTENED_CRYO_SUBSTRATE.get()),
            new ItemStack(ModItems.COMPRESSED_COPROCESSOR.get()),
            new ItemStack(ModItems.COPPER_DISK_16K.get()),
            new ItemStack(ModItems.PORTABLE_CHRONOMETER.get()),
            new ItemStack(ModItems.PIPE_PLUG.get()),
            new ItemStack(ModItems.AUTOCRAFT_MODULE.get()),
            new ItemStack(Items.COPPER_INGOT),
            new ItemStack(Items.RAW_COPPER),
            new ItemStack(Items.REDSTONE),
            new ItemStack(Items.LAPIS_LAZULI),
            new ItemStack(Items.AMETHYST_SHARD),
            new ItemStack(Items.SNOWBALL),
            new ItemStack(Items.BLUE_ICE),
            new ItemStack(Items.COMPASS),
            new ItemStack(Items.CLOCK),
            new ItemStack(Items.GOLD_INGOT),
            new ItemStack(Items.IRON_INGOT)
    ));

    /**
     * Single-count item and fluid stacks sampled for one pipe position, valid until the game time
     * passes expireTime.
     */
    private static final class CargoPool {
        long expireTime = 0;
        final List<ItemStack> items = new ArrayList<>();
        final List<ItemStack> fluids = new ArrayList<>();
    }

    /**
     * Keyed by pipe position. The map is cleared when the level changes or when it grows past 512
     * entries.
     */
    private static final Map<BlockPos, CargoPool> CARGO_POOLS = new HashMap<>();
    /**
     * Held through a weak reference, so this field alone does not keep a level from being
     * collected.
     */
    private static java.lang.ref.WeakReference<Level> cargoLevel = new java.lang.ref.WeakReference<>(null);

    /**
     * Six box states built on first use. Barrels fill four slots, so most cargo ids map to a
     * barrel.
     */
    private static BlockState[] cargoBoxes;

    private PipeRunnerRenderer() {}

    /**
     * Drops every sampled pool and forgets the level, so the next getCargoItem call resamples from
     * scratch.
     */
    static void clearCache() {
        CARGO_POOLS.clear();
        cargoLevel = new java.lang.ref.WeakReference<>(null);
    }

    static void renderRunner(Level level, BlockPos pos, BlockState state,
                             float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        if (MachineParts.cameraDistSq(pose, 0.5f, 0.5f, 0.5f) > RUNNER_SIGHT_SQ) return;
        // Time wraps every 24000 ticks and adds partialTick, so the sway moves smoothly between
        // ticks.
        float time = (level.getGameTime() % 24000L) + partialTick;
        PipeRunners.Spot spot = PipeRunners.locate(level, pos, state, level.getGameTime(), partialTick);
        // A null spot means no runner is shown in this block, so nothing is drawn.
        if (spot == null) return;

        // The pipe block decides the variant: dense pipes get the snowman, and all others get the
        // bare pumpkin.
        boolean dense     = state.getBlock() instanceof SnowPipeBlock pipe && pipe.isDense();
        float   turn      = spot.turnProgress();
        boolean turning   = spot.isTurning();
        float   tripProg  = spot.tripProgress();

        // The same pipe position feeds both lookups, so both items come from one cached pool.
        ItemStack inItem  = getCargoItem(spot.incomingCargo(), level, pos);
        ItemStack outItem = getCargoItem(spot.outgoingCargo(), level, pos);
        BlockState carriedBox = getCargoBox(spot.outgoingCargo());

        pose.pushPose();
        // Moves to the block centre plus the runner's offset along the pipe.
        pose.translate(0.5 + spot.dx(), 0.5 + spot.dy(), 0.5 + spot.dz());
        // Turns the runner to face its heading. Vertical headings share 180 degrees, since yaw
        // cannot point up or down.
        float baseYaw = switch (spot.heading()) {
            case NORTH -> 0.0f;
            case EAST  -> 270.0f;
            case SOUTH -> 180.0f;
            case WEST  -> 90.0f;
            case UP, DOWN -> 180.0f;
        };
        boolean vertical = spot.heading().getAxis() == Direction.Axis.Y;
        float yaw = baseYaw;
        float wobble = (float) Math.sin(time * 0.55f);

        // The arm and golem are drawn at the unspun base yaw, so they stay fixed while the runner
        // turns beneath them.
        if (turning) {
            pose.pushPose();
            pose.mulPose(Axis.YP.rotationDegrees(baseYaw));
            renderMechanicalArmAndGolem(pose, buffers, level, outItem, dense, turn, time, light);
            pose.popPose();
            // Horizontal runners spin around once the unload phase is over.
            if (!vertical && turn >= PHASE_UNLOAD_END) {
                if (turn <= PHASE_TURN_END) {
                    // For example, turn 0.5 gives (0.5-0.35)/0.3 = 0.5, smoothstep keeps 0.5, and
                    // the yaw becomes the base plus 90 degrees.
                    float p = PixelMesh.smoothstep((turn - PHASE_UNLOAD_END) / 0.3f);
                    yaw = baseYaw + p * 180.0f;
                } else {
                    yaw = baseYaw + 180.0f;
                }
            }
            // Cleared so that no sway reaches the turning poses.
            wobble = 0;
        }
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        if (!turning) {
            // Rolls up to 3 degrees and bobs up by at most 0.012 blocks, in step with the sine
            // sway.
            pose.mulPose(Axis.ZP.rotationDegrees(wobble * 3.0f));
            pose.translate(0, Math.abs(wobble) * 0.012, 0);
        }

        if (dense) {
            renderDenseSnowman(pose, buffers, level, inItem, outItem, carriedBox, vertical, turning, turn, tripProg, wobble, time, light);
        } else {
            renderBasicPumpkin(pose, buffers, level, inItem, outItem, carriedBox, turning, turn, tripProg, time, light);
        }
        pose.popPose();
    }

    private static void renderDenseSnowman(PoseStack pose, MultiBufferSource buffers, @Nullable Level level,
            ItemStack inItem, ItemStack outItem, BlockState carriedBox, boolean vertical, boolean turning, float turn, float tripProg, 
            float wobble, float time, int light) {
        // The feet sit higher in vertical pipes than in horizontal ones.
        FEET_POS.set(0, vertical ? -0.16f : -0.355f, 0);

        if (!turning) {
            // The hand callback draws the outgoing cargo, which turns into its box mid-trip.
            SnowmanPuppet.render(pose, buffers, light, FEET_POS, 180.0f, DENSE_SCALE, SnowmanPuppet.Head.PUMPKIN,
                    SnowmanPuppet.Pose.holding(Math.abs(wobble) * 0.6f),
                    hp -> renderMorphingCargo(hp, buffers, level, outItem, carriedBox, tripProg, 0, 0, DENSE_ITEM_SCALE, DENSE_BOX_SCALE, time, light));
        } else if (turn < PHASE_UNLOAD_END) {
            // During unloading the hands lower from height 13.5 to 3.5 and move forward from 9 to
            // 11.5, while the lean grows to 20.
            float p = turn / PHASE_UNLOAD_END;
            float armY = Mth.lerp(p, 13.5f, 3.5f);
            float armZ = Mth.lerp(p, 9.0f, 11.5f);
            HAND_L.set(3.2f, armY, armZ);
            HAND_R.set(-3.2f, armY, armZ);
            SnowmanPuppet.Pose downPose = new SnowmanPuppet.Pose(0.0f, p * 0.12f, 0.0f, p * 20.0f, HAND_L, HAND_R);
            
            float itemY = Mth.lerp(p, 0.0f, -0.60f);
            float itemZ = Mth.lerp(p, 0.0f, 0.12f);
            // The incoming item shrinks over the last quarter. At p=0.875 it is (1-0.5)*0.44 =
            // 0.22, and it is hidden below 0.01.
            float tailScale = p > 0.75f ? (1f - ((p - 0.75f) / 0.25f)) * DENSE_ITEM_SCALE : DENSE_ITEM_SCALE;
            
            SnowmanPuppet.render(pose, buffers, light, FEET_POS, 180.0f, DENSE_SCALE, SnowmanPuppet.Head.PUMPKIN, downPose, hp -> {
                if (tailScale > 0.01f) renderItem(buffers, level, inItem, hp, 0, itemY, itemZ, tailScale, time * 3.0f, light);
            });
        } else if (turn < PHASE_TURN_END) {
            // The spin stage carries nothing, because the incoming item has been dropped and the
            // outgoing one is not yet caught.
            SnowmanPuppet.render(pose, buffers, light, FEET_POS, 180.0f, DENSE_SCALE, SnowmanPuppet.Head.PUMPKIN, TURN_POSE, null);
        } else if (turn < PHASE_REACH_END) {
            // The hands rise from 9 to 18 and the body leans back to -14 as the snowman reaches up
            // toward the golem.
            float p = (turn - PHASE_TURN_END) / 0.15f;
            float armY = Mth.lerp(p, 9.0f, 18.0f);
            float armZ = Mth.lerp(p, 1.5f, 7.5f);
            HAND_L.set(3.2f, armY, armZ);
            HAND_R.set(-3.2f, armY, armZ);
            SnowmanPuppet.Pose reachPose = new SnowmanPuppet.Pose(0.0f, 0.0f, 0.0f, -14.0f, HAND_L, HAND_R);
            SnowmanPuppet.render(pose, buffers, light, FEET_POS, 180.0f, DENSE_SCALE, SnowmanPuppet.Head.PUMPKIN, reachPose, null);
        } else {
            float p = (turn - PHASE_REACH_END) / 0.2f;
            // The squash follows a sine arch that peaks at 0.14 when p is 0.5 and is zero at both
            // ends of the catch.
            float squash = (float)Math.sin((1.0f - p) * Math.PI) * 0.14f;
            float armY = Mth.lerp(p, 18.0f, 13.5f);
            float armZ = Mth.lerp(p, 7.5f, 9.0f);
            HAND_L.set(3.2f, armY, armZ);
            HAND_R.set(-3.2f, armY, armZ);
            // The lean swings from -14 to 8 while the caught outgoing item is drawn in the hands.
            SnowmanPuppet.Pose catchPose = new SnowmanPuppet.Pose(0.0f, squash, 0.0f, Mth.lerp(p, -14.0f, 8.0f), HAND_L, HAND_R);
            SnowmanPuppet.render(pose, buffers, light, FEET_POS, 180.0f, DENSE_SCALE, SnowmanPuppet.Head.PUMPKIN, catchPose, 
                hp -> renderItem(buffers, level, outItem, hp, 0, 0, 0, DENSE_ITEM_SCALE, time * 3.0f, light));
        }
    }

    private static void renderBasicPumpkin(PoseStack pose, MultiBufferSource buffers, @Nullable Level level,
            ItemStack inItem, ItemStack outItem, BlockState carriedBox, boolean turning, float turn, float tripProg, float time, int light) {
        // The bare pumpkin has no arms, so cargo is placed relative to the pumpkin box.
        BerBuffers.Baked pumpkin = blockMeshes().pumpkin();
        if (!turning) {
            drawBakedBox(pose, buffers, pumpkin, 0, 0, 0, BASIC_PUMPKIN_SCALE, BASIC_PUMPKIN_SCALE, BASIC_PUMPKIN_SCALE, light);
            // Item and box sit just above the pumpkin, at heights 0.15 and 0.16.
            renderMorphingCargo(pose, buffers, level, outItem, carriedBox, tripProg, 0.15, 0.16, BASIC_ITEM_SCALE, BASIC_BOX_SCALE, time, light);
        } else if (turn < PHASE_UNLOAD_END) {
            float p = turn / PHASE_UNLOAD_END;
            // A small hop, at most 0.03 high, at the middle of the unload.
            float hop = (float)Math.sin(p * Math.PI) * 0.03f;
            drawBakedBox(pose, buffers, pumpkin, 0, hop, 0, BASIC_PUMPKIN_SCALE, BASIC_PUMPKIN_SCALE, BASIC_PUMPKIN_SCALE, light);
            
            // The item reaches its end point at p=0.85 and then holds there. Squaring the progress
            // for y makes it fall slowly first and then faster.
            float itemProgress = Mth.clamp(p / 0.85f, 0.0f, 1.0f);
            float yP = 0.15f + hop;
            float y = Mth.lerp(itemProgress * itemProgress, yP, -0.14f); 
            float z = Mth.lerp(itemProgress, 0.0f, 0.18f);
            // The item shrinks after 70% of its path. At itemProgress 0.85 its scale is
            // (1-0.5)*0.12 = 0.06, and it is no longer drawn at 0.005 or less.
            float scale = itemProgress > 0.7f ? (1f - ((itemProgress - 0.7f) / 0.3f)) * BASIC_ITEM_SCALE : BASIC_ITEM_SCALE;
            if (scale > 0.005f) {
                renderItem(buffers, level, inItem, pose, 0, y, z, scale, time * 3.0f + itemProgress * 120.0f, light);
            }
        } else if (turn < PHASE_REACH_END) {
            drawBakedBox(pose, buffers, pumpkin, 0, 0, 0, BASIC_PUMPKIN_SCALE, BASIC_PUMPKIN_SCALE, BASIC_PUMPKIN_SCALE, light);
        } else {
            float p = (turn - PHASE_REACH_END) / 0.2f;
            // The sign is negative, so this is a dip rather than a hop: the pumpkin sinks up to
            // 0.03 as it catches the outgoing item.
            float hop = (float)-Math.sin((1.0f - p) * Math.PI) * 0.03f;
            drawBakedBox(pose, buffers, pumpkin, 0, hop, 0, BASIC_PUMPKIN_SCALE, BASIC_PUMPKIN_SCALE, BASIC_PUMPKIN_SCALE, light);
            renderItem(buffers, level, outItem, pose, 0, 0.15f + hop, 0, BASIC_ITEM_SCALE, time * 3.0f, light);
        }
    }

    // Mid-trip the carried item shrinks away and the cargo box grows in its place.
    private static void renderMorphingCargo(PoseStack pose, MultiBufferSource buffers, @Nullable Level level, 
            ItemStack outItem, BlockState carriedBox, float tripProg, double itemY, double boxY, float itemS, float boxS, float time, int light) {
        // Before the morph window the item is shown at full size, and after it only the box.
        if (tripProg < MORPH_START) {
            renderItem(buffers, level, outItem, pose, 0, itemY, 0, itemS, time * 3.0f, light);
            return;
        }
        if (tripProg > MORPH_END) {
            drawCargoState(pose, buffers, carriedBox, 0, boxY, 0, boxS, light);
            return;
        }
        // The morph progress m maps the 0.44–0.56 window onto 0 to 1. The first half shrinks the
        // item while speeding up its spin, and the second half grows the box.
        float m = (tripProg - MORPH_START) / (MORPH_END - MORPH_START);
        if (m < 0.5f) {
            // For example, tripProg 0.47 gives m 0.25 and p 0.5: half-size item spinning at 9
            // times the time. At tripProg 0.53, m is 0.75 and the box is half size.
            float p = m / 0.5f;
            float scale = (1f - p) * itemS;
            float spin = 3.0f + (p * 12.0f);
            renderItem(buffers, level, outItem, pose, 0, itemY, 0, scale, time * spin, light);
        } else {
            float p = (m - 0.5f) / 0.5f;
            float scale = p * boxS;
            drawCargoState(pose, buffers, carriedBox, 0, boxY, 0, scale, light);
        }
    }

    private static void renderMechanicalArmAndGolem(PoseStack pose, MultiBufferSource buffers, @Nullable Level level,
            ItemStack cargo, boolean dense, float trip, float time, int light) {
        // Every size comes in a dense and a basic value, so the arm fits either pipe.
        float ceilY = dense ? 0.28f : 0.165f;
        float baseFinalY = dense ? 0.02f : 0.01f;
        float baseHomeY = dense ? 0.10f : 0.07f;
        float golemScale = dense ? 0.095f : 0.055f;
        float railThickness = dense ? 0.035f : 0.022f;
        RunnerBlockMeshes m = blockMeshes();
        float railW = dense ? 0.18f : 0.12f;
        float railH = railThickness * 1.0f;
        // A thin slab at the ceiling serves as the rail that the housing hangs from.
        drawBakedBox(pose, buffers, m.cutCopperSlab(), 0, ceilY + 0.02f, 0, railW, railH, railW, light);
        float ext;
        // The extension goes from 0 to 1 over the first 0.28 of the turn and holds until DROP_END.
        // It then falls back to 0 over the final 0.18, ending exactly at 1.0.
        if (trip < 0.28f) ext = Mth.clamp(trip / 0.28f, 0f, 1f);
        else if (trip < DROP_END) ext = 1.0f;
        else ext = 1.0f - Mth.clamp((trip - DROP_END) / 0.18f, 0f, 1f);
        ext = (float) Mth.smoothstep(ext);
        // Full extension puts the golem at its lowest height, baseFinalY.
        float baseY = Mth.lerp(ext, baseHomeY, baseFinalY);
        float housingSize = dense ? 0.13f : 0.08f;
        float housingHeight = dense ? 0.035f : 0.022f;
        float housingDepth = dense ? 0.11f : 0.07f;
        drawBakedBox(pose, buffers, m.copperBlock(), 0, ceilY, 0, housingSize, housingHeight, housingDepth, light);
        float beamTopY = ceilY - 0.015f;
        // The beam runs from just under the housing down to the collar above the golem's head.
        float beamBotY = baseY + golemScale * 1.15f;
        // The beam is only drawn while a positive gap exists between its top and bottom.
        if (beamTopY > beamBotY) {
            float midY = (beamTopY + beamBotY) / 2.0f;
            float beamH = beamTopY - beamBotY;
            float beamWid = dense ? 0.035f : 0.022f; 
            drawBakedBox(pose, buffers, m.cutCopperSlab(), 0, midY, 0, beamWid, beamH, beamWid, light);
        }
        float cW = dense ? 0.060f : 0.038f; 
        drawBakedBox(pose, buffers, m.rawCopper(), 0, beamBotY, 0, cW, 0.02f, cW, light);
        // The golem grips the item until DROP_START. After that its arms open and the item is
        // drawn falling on its own below.
        boolean holding = trip < DROP_START;
        CopperGolemPuppet.Anim golemAnim = new CopperGolemPuppet.Anim(time * 0.1f, false, holding, 0.12f);
        CopperGolemPuppet.Arms arms = holding ? null : OPEN_ARMS;
        float heldScale = dense ? 0.28f : 0.16f;
        GOLEM_POS.set(0f, baseY, 0f);
        CopperGolemPuppet.render(pose, buffers, light, GOLEM_POS, ARM_FORWARD, UP, golemScale, golemAnim, 0, 
            hp -> renderItem(buffers, level, cargo, hp, 0, 0, 0, heldScale, time * 3.0f, light), arms);
        if (trip >= DROP_START && trip < DROP_END) {
            // The item falls from just below the golem to the pipe floor, eased by p squared, and
            // drifts from z 0.04 back to 0. After DROP_END it is no longer drawn by the arm.
            float p = (trip - DROP_START) / (DROP_END - DROP_START);
            float startY = baseY + golemScale * 0.6f;
            float endY = dense ? 0.00f : -0.02f;
            float y = Mth.lerp(p * p, startY, endY); 
            float z = Mth.lerp(p, 0.04f, 0.0f); 
            renderItem(buffers, level, cargo, pose, 0, y, z, heldScale, time * 3.0f + p * 90.0f, light);
        }
    }

    private static BlockState getCargoBox(int id) {
        if (cargoBoxes == null) {
            BlockState b = Blocks.BARREL.defaultBlockState();
            cargoBoxes = new BlockState[] { b, b, Blocks.COPPER_BLOCK.defaultBlockState(), b, Blocks.CHEST.defaultBlockState(), b };
        }
        // floorMod keeps negative ids in range. For example, id 4 gives a chest, and id -1 gives
        // index 5, a barrel.
        return cargoBoxes[Math.floorMod(id, cargoBoxes.length)];
    }

    /**
     * Chooses an item for a cargo id. It uses the sampled pool for this position when a level and
     * position are given, and the fixed fallback lists otherwise.
     */
    private static ItemStack getCargoItem(int id, @Nullable Level level, @Nullable BlockPos pos) {
        List<ItemStack> items = null, fluids = null;
        if (level != null && pos != null) {
            // Pools sampled in another level are discarded before they can be reused.
            if (cargoLevel.get() != level) {
                CARGO_POOLS.clear();
                cargoLevel = new java.lang.ref.WeakReference<>(level);
            }
            long now = level.getGameTime();
            CargoPool cache = CARGO_POOLS.get(pos);
            // A pool is resampled when it is missing or expired. Sampling sets expiry 20 ticks
            // ahead, so a gap above 40 only arises if the game time went backwards.
            if (cache == null || cache.expireTime < now || cache.expireTime - now > 40) {
                if (CARGO_POOLS.size() > 512) CARGO_POOLS.clear();
                cache = sampleCargoPool(level, pos, now);
                // The key is stored as an immutable copy, so later changes to the caller's
                // position object cannot move the entry.
                CARGO_POOLS.put(pos.immutable(), cache);
            }
            items = cache.items;
            fluids = cache.fluids;
        }
        // Ids ending in 7 carry a fluid.
        if (Math.floorMod(id, 10) == 7) {
            if (fluids != null && !fluids.isEmpty()) return fluids.get(Math.floorMod(id / 10, fluids.size()));
            List<ItemStack> ff = FLUID_BUCKETS.get();
            return ff.get(Math.floorMod(id / 10, ff.size()));
        }
        // Ordinary ids index the items directly, wrapping with floorMod.
        if (items != null && !items.isEmpty()) return items.get(Math.floorMod(id, items.size()));
        List<ItemStack> fb = FALLBACK_ITEMS.get();
        return fb.get(Math.floorMod(id, fb.size()));
    }

    /**
     * Builds a new pool that is valid for 20 ticks from now.
     */
    private static CargoPool sampleCargoPool(Level level, BlockPos pos, long now) {
        CargoPool pool = new CargoPool();
        pool.expireTime = now + 20;
        try {
            GolemNetwork net = GolemNetwork.get(level, pos);
            // The golem network's core is the first source of cargo items and fluids.
            if (net != null && net.core() != null) {
                pool.items.addAll(net.core().cargoItems());
                pool.fluids.addAll(net.core().cargoFluids());
            }
            // Without network cargo, show what the neighbouring containers hold.
            if (pool.items.isEmpty()) {
                // Checks each neighbour listed in SnowPipeRenderer.DIRS, reusing one mutable
                // position.
                for (Direction dir : SnowPipeRenderer.DIRS) {
                    CONTAINER_POS.setWithOffset(pos, dir);
                    var be = level.getBlockEntity(CONTAINER_POS);
                    if (be instanceof Container c && c.getContainerSize() > 0) {
                        for (int s = 0; s < c.getContainerSize(); s++) {
                            ItemStack st = c.getItem(s);
                            // Stores single-count copies, so the pool does not share stacks with
                            // the containers.
                            if (!st.isEmpty()) pool.items.add(st.copyWithCount(1));
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
        // Any exception thrown while sampling is ignored, and whatever was gathered is returned.
        // An empty pool makes getCargoItem use the fallbacks.
        return pool;
    }

    private static void renderItem(MultiBufferSource buffers, @Nullable Level level, ItemStack item, PoseStack pose,
                                    double x, double y, double z, float scale, float spin, int light) {
        // Empty stacks and scales of 0.001 or less draw nothing.
        if (item.isEmpty() || scale <= 0.001f) return;
        // Push and pop keep the caller's pose unchanged. The spin is measured in degrees about the
        // vertical axis, after the scale.
        pose.pushPose();
        pose.translate(x, y, z);
        pose.scale(scale, scale, scale);
        pose.mulPose(Axis.YP.rotationDegrees(spin));
        BerBuffers.item(buffers, item, ItemDisplayContext.FIXED, light, pose, level, 0);
        pose.popPose();
    }
}
