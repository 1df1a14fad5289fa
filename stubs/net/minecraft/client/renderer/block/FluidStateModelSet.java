// Stand-in for net.minecraft.client.renderer.block.FluidStateModelSet (fluid models by fluid): only what the mod calls.
package net.minecraft.client.renderer.block;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

public class FluidStateModelSet {
    private final Map<Fluid, FluidModel> models = new ConcurrentHashMap<>();
    private final FluidModel fallback;

    public FluidStateModelSet(Function<Identifier, TextureAtlasSprite> sprites) {
        Material water = new Material(Identifier.withDefaultNamespace("block/water_still"));
        fallback = new FluidModel(water.bake(sprites), water.bake(sprites), null, null);
    }

    /** Host side: binds a baked model to the fluids RegisterFluidModelsEvent named. */
    public void put(FluidModel model, Fluid... fluids) {
        for (Fluid f : fluids) models.put(f, model);
    }

    /** A fluid without a registered model answers with the water sprites and no tint. */
    public FluidModel get(FluidState state) {
        return models.getOrDefault(state.getType(), fallback);
    }
}
