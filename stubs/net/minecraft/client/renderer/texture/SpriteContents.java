// Stand-in for net.minecraft.client.renderer.texture.SpriteContents (a sprite's name; no pixels): only what the mod calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public class SpriteContents {
    private final Identifier name;

    public SpriteContents(Identifier name) {
        this.name = name;
    }

    public Identifier name() {
        return name;
    }
}
