// Stand-in for net.minecraft.client.renderer.block.BlockModelShaper (block state models by state): only what callers need.
package net.minecraft.client.renderer.block;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelShaper {
    private final Map<BlockState, BlockStateModel> models = new ConcurrentHashMap<>();

    /** A state's model; states without one (no model files here) get a model with no parts. */
    public BlockStateModel getBlockModel(BlockState state) {
        // Minecraft falls back to its missing model, not an empty one.
        return models.getOrDefault(state, BlockStateModel.EMPTY);
    }

    /** Host side: takes the block state models of a finished bake. */
    public void replaceCache(Map<BlockState, BlockStateModel> baked) {
        models.clear();
        models.putAll(baked);
    }
}
