// Stand-in for net.minecraft.client.resources.model.sprite.Material (a sprite named for baking, and its baked form): only what the mod calls.
package net.minecraft.client.resources.model.sprite;

import java.util.function.Function;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

public record Material(Identifier sprite) {
    public Baked bake(Function<Identifier, TextureAtlasSprite> sprites) {
        return new Baked(sprites.apply(sprite));
    }

    public record Baked(TextureAtlasSprite sprite) {
    }
}
