// Stand-in for net.minecraft.client.resources.model.ModelManager (the client's baked models): only what the mod calls,
// plus the host-side hooks the model events fill it through.
package net.minecraft.client.resources.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.FluidStateModelSet;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.neoforged.neoforge.client.model.standalone.StandaloneModelKey;
import net.neoforged.neoforge.client.model.standalone.UnbakedStandaloneModel;

import org.jetbrains.annotations.Nullable;

public class ModelManager {
    private final Map<StandaloneModelKey<?>, Object> standalone = new ConcurrentHashMap<>();
    private final BlockModelShaper blockModelShaper = new BlockModelShaper();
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

    public BlockModelShaper getBlockModelShaper() {
        return blockModelShaper;
    }

    /** Host side: bakes a model registered through ModelEvent.RegisterStandalone. */
    public <T> void bakeStandalone(StandaloneModelKey<T> key, UnbakedStandaloneModel<T> model) {
        standalone.put(key, model.bake());
    }

    /** Host side: takes the block state models of a finished bake (after ModelEvent.ModifyBakingResult). */
    public void apply(ModelBakery.BakingResult result) {
        blockModelShaper.replaceCache(result.blockStateModels());
    }
}
