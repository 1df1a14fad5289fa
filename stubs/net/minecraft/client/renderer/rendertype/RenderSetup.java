// Stand-in for net.minecraft.client.renderer.rendertype.RenderSetup (pipeline plus texture of a render type): only what callers need.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Holds a pipeline and one texture; withTexture ignores its sampler name, and each call replaces
 * the last texture.
 */
public record RenderSetup(RenderPipeline pipeline, @Nullable Identifier texture) {
    public static Builder builder(RenderPipeline pipeline) {
        return new Builder(pipeline);
    }

    public static final class Builder {
        private final RenderPipeline pipeline;
        @Nullable private Identifier texture;

        Builder(RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }

        public Builder withTexture(String sampler, Identifier texture) {
            this.texture = texture;
            return this;
        }

        public RenderSetup createRenderSetup() {
            return new RenderSetup(pipeline, texture);
        }
    }
}
