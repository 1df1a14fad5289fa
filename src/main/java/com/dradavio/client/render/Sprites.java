/*
 * Looks up the client's block texture atlas and resolves block sprite identifiers against it.
 */
package com.dradavio.client.render;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;

public final class Sprites {

    private Sprites() {
    }

    public static TextureAtlas blocks() {
        // Throws if the atlas manager has no block atlas.
        return Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS);
    }

    public static TextureAtlasSprite block(Identifier id) {
        return blocks().getSprite(id);
    }
}
