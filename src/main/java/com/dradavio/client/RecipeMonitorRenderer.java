package com.dradavio.client;

import com.dradavio.blockentity.RecipeMonitorBlockEntity;
import com.dradavio.blocks.RecipeMonitorBlock;
import com.dradavio.client.render.BerBuffers;
import com.dradavio.client.render.LegacyBer;
import com.dradavio.init.ModItems;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

/**
 * Renders the golem inside the monitor, with copper punch cards circling in front of it.
 * The card count follows the block entity's eased shownCards value, lerped per frame.
 */
public class RecipeMonitorRenderer extends LegacyBer<RecipeMonitorBlockEntity> {

    /** Where the cards circle, in model coordinates. */
    private static final float CX = 8f, CY = 8.5f, RADIUS = 3.6f;

    private ItemStack card;

    public RecipeMonitorRenderer(BlockEntityRendererProvider.Context ctx) {}

    public int getViewDistance() {
        return 32;
    }

    @Override
    public AABB getRenderBoundingBox(RecipeMonitorBlockEntity be) {
        // Grows the box half a block upward so cards and golem above the block top are not culled.
        return new AABB(be.getBlockPos()).expandTowards(0, 0.5, 0);
    }

    @Override
    public void render(RecipeMonitorBlockEntity be, float partial, PoseStack pose, MultiBufferSource buffers,
            int light, int overlay) {
        if (be.getLevel() == null || !be.getBlockState().hasProperty(RecipeMonitorBlock.FACING)) return;
        // Game time wraps every 72000 ticks so the float stays small enough to keep sub-tick
        // precision in the animation angles.
        float time = (be.getLevel().getGameTime() % 72000) + partial;

        pose.pushPose();
        Quads.faceModel(pose, be.getBlockState().getValue(RecipeMonitorBlock.FACING));

        // The golem behind the front.
        LampGolem.render(pose, buffers, light, be.walker, partial, be.lampState(), time, 16f, 16.4f);

        // One circling card per whole unit of shown; the last one is scaled by the fraction,
        // so cards grow in and shrink out instead of popping.
        float shown = Mth.lerp(partial, be.shownCardsPrev, be.shownCards);
        // Below 0.02 nothing is drawn, so a fully faded-out value renders no cards at all.
        if (shown >= 0.02f) {
            if (card == null) card = new ItemStack(ModItems.COPPER_PUNCH_CARD.get());
            // The small bias stops float noise from adding a zero-sized card, e.g. shown 2.0004
            // gives 2 cards, shown 2.3 gives 3.
            int count = (int) Math.ceil(shown - 0.001f);
            for (int i = 0; i < count; i++) {
                // A full card per whole unit of shown, the last one shrinking to the fraction.
                float alive = Math.min(1f, shown - i);
                // Cards are spread evenly around the circle, e.g. 3 cards sit 120 degrees apart,
                // and all turn 2.4 degrees per tick.
                float angle = (float) Math.toRadians(time * 2.4f + i * 360f / Math.max(1, count));
                float cx = CX + Mth.cos(angle) * RADIUS;
                float cy = CY + Mth.sin(angle) * RADIUS;

                pose.pushPose();
                // Mirror x across the face, +Y up, and lift the card slightly off the face plane.
                pose.translate(1f - cx / 16f, cy / 16f, 0.05625f);
                pose.mulPose(Axis.YP.rotationDegrees(180f + Mth.sin(time * 0.08f + i) * 25f));
                pose.mulPose(Axis.ZP.rotationDegrees(Mth.sin(time * 0.05f + i * 1.7f) * 20f));
                // The last card scales with its fraction, e.g. shown 2.3 makes the third card 0.2
                // × 0.3 = 0.06.
                float s = 0.2f * alive;
                pose.scale(s, s, s);
                // Drawn at full brightness regardless of block light; i serves as the per-card
                // seed.
                BerBuffers.item(buffers, card, ItemDisplayContext.FIXED, LightTexture.FULL_BRIGHT, pose,
                        be.getLevel(), i);
                pose.popPose();
            }
        }

        pose.popPose();
    }
}
