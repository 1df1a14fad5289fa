// Stand-in for net.minecraft.client.renderer.RenderPipelines (the stock pipelines): only what the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

public final class RenderPipelines {
    public static final RenderPipeline GUI_TEXTURED = RenderPipeline.builder()
            .withLocation(Identifier.withDefaultNamespace("pipeline/gui_textured")).withBlend(true).build();

    private RenderPipelines() {
    }
}
