// Stand-in for com.mojang.blaze3d.pipeline.RenderPipeline (a named shader setup; nothing is compiled): only what callers need.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Optional;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Only a location, vertex format and blend are kept, with no shaders or depth state, so unlike
 * Minecraft's pipeline nothing here can be drawn.
 */
public class RenderPipeline {
    private final Identifier location;
    private final VertexFormat vertexFormat;
    private final Optional<BlendFunction> blendFunction;

    RenderPipeline(Identifier location, VertexFormat vertexFormat, @Nullable BlendFunction blend) {
        this.location = location;
        this.vertexFormat = vertexFormat;
        this.blendFunction = Optional.ofNullable(blend);
    }

    /** A builder starting from the settings of the given snippets, later ones winning. */
    public static Builder builder(Snippet... snippets) {
        Builder b = new Builder();
        for (Snippet s : snippets) {
            if (s.location != null) b.location = s.location;
            if (s.vertexFormat != null) b.vertexFormat = s.vertexFormat;
            if (s.blend != null) b.blend = s.blend;
        }
        return b;
    }

    public Identifier getLocation() {
        return location;
    }

    public VertexFormat getVertexFormat() {
        return vertexFormat;
    }

    public Optional<BlendFunction> getBlendFunction() {
        return blendFunction;
    }

    @Override
    public String toString() {
        return location.toString();
    }

    /** Shared settings a pipeline builder can start from. */
    public record Snippet(@Nullable Identifier location, @Nullable VertexFormat vertexFormat, @Nullable BlendFunction blend) {
    }

    public static final class Builder {
        private Identifier location = Identifier.withDefaultNamespace("pipeline/unnamed");
        private VertexFormat vertexFormat = DefaultVertexFormat.ENTITY;
        @Nullable private BlendFunction blend;

        Builder() {
        }

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withBlend(BlendFunction blend) {
            this.blend = blend;
            return this;
        }

        /**
         * The flag is ignored here; in Minecraft it sets whether the pipeline writes depth.
         */
        public Builder withDepthWrite(boolean writeDepth) {
            return this;
        }

        public Snippet buildSnippet() {
            return new Snippet(location, vertexFormat, blend);
        }

        public RenderPipeline build() {
            return new RenderPipeline(location, vertexFormat, blend);
        }
    }
}
