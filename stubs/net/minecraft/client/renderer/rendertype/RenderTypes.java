// Stand-in for net.minecraft.client.renderer.rendertype.RenderTypes (the stock render types, one instance per texture): only what the mod calls.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

/**
 * Caches types under a key of name, a bar and texture, and gives all four the entity vertex
 * format.
 */
public final class RenderTypes {
    private static final Map<String, RenderType> TYPES = new ConcurrentHashMap<>();

    private RenderTypes() {
    }

    private static RenderType of(String name, boolean blending, Identifier texture) {
        return TYPES.computeIfAbsent(name + "|" + texture,
                k -> new RenderType(name, DefaultVertexFormat.ENTITY, blending, texture));
    }

    public static RenderType entityCutout(Identifier texture) {
        return of("entity_cutout", false, texture);
    }

    public static RenderType entityTranslucent(Identifier texture) {
        return of("entity_translucent", true, texture);
    }

    public static RenderType entityTranslucentEmissive(Identifier texture) {
        return of("entity_translucent_emissive", true, texture);
    }

    public static RenderType eyes(Identifier texture) {
        return of("eyes", true, texture);
    }
}
