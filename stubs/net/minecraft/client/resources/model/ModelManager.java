// Stand-in for net.minecraft.client.resources.model.ModelManager (the client's baked models): only what the mod calls,
// plus the host-side hooks the model events fill it through.
package net.minecraft.client.resources.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.block.FluidStateModelSet;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.standalone.StandaloneModelKey;
import net.neoforged.neoforge.client.model.standalone.UnbakedStandaloneModel;

import org.jetbrains.annotations.Nullable;

public class ModelManager {
    private final Map<StandaloneModelKey<?>, Object> standalone = new ConcurrentHashMap<>();
    private final Map<BlockState, BlockStateModel> blockStateModels = new ConcurrentHashMap<>();
    private final FluidStateModelSet fluidStateModelSet =
            new FluidStateModelSet(new TextureAtlas(TextureAtlas.LOCATION_BLOCKS)::getSprite);

    /** The baked standalone model, or null when none was registered and baked under that key. */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T getStandaloneModel(StandaloneModelKey<T> key) {
        return (T) standalone.get(key);
    }

    public FluidStateModelSet getFluidStateModelSet() {
        return fluidStateModelSet;
    }

    /** A state's block model; states without one (no model files here) get a model with no parts. */
    public BlockStateModel getBlockStateModel(BlockState state) {
        return blockStateModels.getOrDefault(state, BlockStateModel.EMPTY);
    }

    /** Host side: bakes a model registered through ModelEvent.RegisterStandalone. */
    public <T> void bakeStandalone(StandaloneModelKey<T> key, UnbakedStandaloneModel<T> model) {
        standalone.put(key, model.bake());
    }

    /** Host side: takes the block state models of a finished bake (after ModelEvent.ModifyBakingResult). */
    public void apply(ModelBakery.BakingResult result) {
        blockStateModels.clear();
        blockStateModels.putAll(result.blockStateModels());
    }
}
