// Stand-in for net.minecraft.client.renderer.Sheets (render types over the block atlas): only what the mod calls.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlas;

public final class Sheets {
    private Sheets() {
    }

    public static RenderType cutoutBlockSheet() {
        return RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS);
    }

    public static RenderType translucentBlockSheet() {
        return RenderTypes.entityTranslucent(TextureAtlas.LOCATION_BLOCKS);
    }

    public static RenderType cutoutBlockItemSheet() {
        return RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS);
    }

    public static RenderType translucentBlockItemSheet() {
        return RenderTypes.entityTranslucent(TextureAtlas.LOCATION_BLOCKS);
    }
}
