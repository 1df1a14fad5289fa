// Stand-in for net.minecraft.client.renderer.rendertype.RenderType (a named way to draw; nothing is drawn): only what the mod calls.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps only the name, the pipeline's vertex format, whether the pipeline has a blend function,
 * and the setup's texture.
 */
public class RenderType {
    private final String name;
    private final VertexFormat format;
    private final boolean blending;
    @Nullable private final Identifier texture;

    RenderType(String name, VertexFormat format, boolean blending, @Nullable Identifier texture) {
        this.name = name;
        this.format = format;
        this.blending = blending;
        this.texture = texture;
    }

    public static RenderType create(String name, RenderSetup setup) {
        return new RenderType(name, setup.pipeline().getVertexFormat(), setup.pipeline().getBlendFunction().isPresent(), setup.texture());
    }

    public VertexFormat format() {
        return format;
    }

    public boolean hasBlending() {
        return blending;
    }

    @Nullable
    public Identifier texture() {
        return texture;
    }

    @Override
    public String toString() {
        return texture == null ? name : name + "[" + texture + "]";
    }
}
