// Stand-in for net.minecraft.client.renderer.texture.MissingTextureAtlasSprite (the "missing" sprite's name): only what the mod calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public final class MissingTextureAtlasSprite {
    private static final Identifier LOCATION = Identifier.withDefaultNamespace("missingno");

    private MissingTextureAtlasSprite() {
    }

    public static Identifier getLocation() {
        return LOCATION;
    }
}
