// Stand-in for net.minecraft.client.renderer.texture.TextureAtlasSprite (host API, not served by any registry): only what the mod calls.
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
}
