package com.dradavio.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Writes the baked quads of a block state's model straight into a vertex consumer, in the unit cube
 * under {@code pose}: the block-model counterpart of {@link StandaloneModels#render}. Used inside
 * {@link BerBuffers#bake} lambdas and for ghost cells.
 */
public final class BlockQuads {
    /** Null last: the unculled quads after the six faces. */
    private static final Direction[] SIDES = {
            Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST, null};
    /** Fixed seed so a block with model variants always draws the same variant. */
    private static final long SEED = 42L;

    /**
     * Scratch state shared by every call, so this should only run on the render thread and must
     * not be re-entered from inside a draw.
     */
    private static final List<BlockStateModelPart> PARTS = new ArrayList<>();
    private static final QuadInstance INSTANCE = new QuadInstance();

    private BlockQuads() {
    }

    /** Draws every quad of {@code state}'s model, white, with the given light and overlay. */
    public static void draw(PoseStack.Pose pose, VertexConsumer vc, BlockState state, int light, int overlay) {
        // Air has no model to draw.
        if (state.isAir()) return;
        BlockStateModel model = Minecraft.getInstance().getModelManager().getBlockModelShaper().getBlockModel(state);
        if (model == null) return;
        PARTS.clear();
        // A new random with the same seed on every call gives the same parts each time.
        model.collectParts(RandomSource.create(SEED), PARTS);
        // One instance is shared by every quad, so all of them get the same white colour, light
        // and overlay.
        INSTANCE.setColor(0xFFFFFFFF);
        INSTANCE.setLightCoords(light);
        INSTANCE.setOverlayCoords(overlay);
        try {
            for (BlockStateModelPart part : PARTS) {
                for (Direction side : SIDES) {
                    for (BakedQuad quad : part.getQuads(side)) {
                        // Going through putBakedQuad lets a wrapping consumer, such as a ghost
                        // tint, see every quad.
                        vc.putBakedQuad(pose, quad, INSTANCE);
                    }
                }
            }
        } finally {
            // The parts must not outlive the call: a model reload would leave them stale.
            PARTS.clear();
        }
    }
}
