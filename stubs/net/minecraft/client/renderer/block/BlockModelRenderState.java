// Stand-in for net.minecraft.client.renderer.block.BlockModelRenderState (what a lone block model is drawn from): only what the mod calls.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class BlockModelRenderState {
    @Nullable BlockState state;
    final List<BlockStateModelPart> parts = new ArrayList<>();

    /** Nothing is drawn in the stand-in host. */
    public void submitMultiLayer(PoseStack pose, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {
    }
}
