// Stand-in for net.minecraft.client.resources.model.AtlasManager (the client's texture atlases by id): only what the mod calls.
package net.minecraft.client.resources.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;

/**
 * Knows only the blocks atlas, so getAtlasOrThrow rejects every other id with
 * IllegalArgumentException.
 */
public class AtlasManager {
    private final Map<Identifier, TextureAtlas> atlases = new ConcurrentHashMap<>();

    public AtlasManager() {
        atlases.put(AtlasIds.BLOCKS, new TextureAtlas(TextureAtlas.LOCATION_BLOCKS));
    }

    public TextureAtlas getAtlasOrThrow(Identifier id) {
        TextureAtlas atlas = atlases.get(id);
        if (atlas == null) throw new IllegalArgumentException("Unknown atlas " + id);
        return atlas;
    }
}
