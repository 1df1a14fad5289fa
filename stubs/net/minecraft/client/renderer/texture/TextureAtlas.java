// Stand-in for net.minecraft.client.renderer.texture.TextureAtlas (sprites by name; no pixels are loaded): only what the mod calls.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public class TextureAtlas {
    public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");

    private final Identifier location;
    private final Map<Identifier, TextureAtlasSprite> sprites = new ConcurrentHashMap<>();

    public TextureAtlas(Identifier location) {
        this.location = location;
    }

    /** Every name gets a sprite covering the whole atlas, as no sprite sheet is stitched here. */
    public TextureAtlasSprite getSprite(Identifier name) {
        // The game gives a name with no stitched sprite the missing sprite instead.
        return sprites.computeIfAbsent(name, n -> new TextureAtlasSprite(location, new SpriteContents(n), 0f, 1f, 0f, 1f));
    }
}
