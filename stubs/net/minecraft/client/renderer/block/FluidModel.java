// Stand-in for net.minecraft.client.renderer.block.FluidModel (a fluid's sprites and tint): only what the mod calls.
package net.minecraft.client.renderer.block;

import java.util.function.Function;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.fluid.FluidTintSource;

import org.jetbrains.annotations.Nullable;

public record FluidModel(Material.Baked stillMaterial, Material.Baked flowingMaterial,
                         @Nullable Material.Baked overlayMaterial, @Nullable FluidTintSource fluidTintSource) {

    public record Unbaked(Material stillMaterial, Material flowingMaterial, @Nullable Material overlayMaterial,
                          @Nullable FluidTintSource fluidTintSource) {
        public FluidModel bake(Function<Identifier, TextureAtlasSprite> sprites) {
            return new FluidModel(stillMaterial.bake(sprites), flowingMaterial.bake(sprites),
                    overlayMaterial == null ? null : overlayMaterial.bake(sprites), fluidTintSource);
        }
    }
}
