// Stand-in for net.minecraft.client.renderer.texture.TextureAtlasSprite (a sprite's place in its atlas): only what the mod calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public class TextureAtlasSprite {
    private final Identifier atlasLocation;
    private final SpriteContents contents;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;

    public TextureAtlasSprite(Identifier atlasLocation, SpriteContents contents, float u0, float u1, float v0, float v1) {
        this.atlasLocation = atlasLocation;
        this.contents = contents;
        this.u0 = u0;
        this.u1 = u1;
        this.v0 = v0;
        this.v1 = v1;
    }

    public SpriteContents contents() {
        return contents;
    }

    public float getU0() {
        return u0;
    }

    public float getU1() {
        return u1;
    }

    public float getV0() {
        return v0;
    }

    public float getV1() {
        return v1;
    }

    /** {@code f} is a fraction of the sprite's width. */
    public float getU(float f) {
        return u0 + (u1 - u0) * f;
    }

    /** {@code f} is a fraction of the sprite's height. */
    public float getV(float f) {
        return v0 + (v1 - v0) * f;
    }

    @Override
    public String toString() {
        return "TextureAtlasSprite{" + contents.name() + "}";
    }
}
