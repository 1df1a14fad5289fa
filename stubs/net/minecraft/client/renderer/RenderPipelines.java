// Stand-in for net.minecraft.client.renderer.RenderPipelines (the stock pipelines and snippets): only what the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

public final class RenderPipelines {
    public static final RenderPipeline.Snippet ENTITY_SNIPPET = RenderPipeline.builder()
            .withLocation(Identifier.withDefaultNamespace("pipeline/entity")).buildSnippet();
    /**
     * Unlike the game's pipeline, this one carries only a location and blend, with no shaders.
     */
    public static final RenderPipeline GUI_TEXTURED = RenderPipeline.builder()
            .withLocation(Identifier.withDefaultNamespace("pipeline/gui_textured"))
            .withBlend(BlendFunction.TRANSLUCENT).build();

    private RenderPipelines() {
    }
}
