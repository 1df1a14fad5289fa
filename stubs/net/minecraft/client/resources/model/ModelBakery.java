// Stand-in for net.minecraft.client.resources.model.ModelBakery (holds the result of a model bake): only what the mod calls.
package net.minecraft.client.resources.model;

import java.util.Map;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.world.level.block.state.BlockState;

public class ModelBakery {
    /** The baked block state models; ModelEvent.ModifyBakingResult may replace entries. */
    public record BakingResult(Map<BlockState, BlockStateModel> blockStateModels) {
    }
}
