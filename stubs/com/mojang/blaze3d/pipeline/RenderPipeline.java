// Stand-in for com.mojang.blaze3d.pipeline.RenderPipeline (a named shader setup; nothing is compiled): only what callers need.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.Identifier;

public class RenderPipeline {
    private final Identifier location;
    private final VertexFormat vertexFormat;
    private final boolean blending;

    RenderPipeline(Identifier location, VertexFormat vertexFormat, boolean blending) {
        this.location = location;
        this.vertexFormat = vertexFormat;
        this.blending = blending;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Identifier getLocation() {
        return location;
    }

    public VertexFormat getVertexFormat() {
        return vertexFormat;
    }

    public boolean hasBlending() {
        return blending;
    }

    @Override
    public String toString() {
        return location.toString();
    }

    public static final class Builder {
        private Identifier location = Identifier.withDefaultNamespace("pipeline/unnamed");
        private VertexFormat vertexFormat = DefaultVertexFormat.ENTITY;
        private boolean blending;

        Builder() {
        }

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexFormat(VertexFormat format) {
            this.vertexFormat = format;
            return this;
        }

        public Builder withBlend(boolean blend) {
            this.blending = blend;
            return this;
        }

        public RenderPipeline build() {
            return new RenderPipeline(location, vertexFormat, blending);
        }
    }
}
