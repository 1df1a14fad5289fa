// Stand-in for net.minecraft.client.renderer.MultiBufferSource (a vertex sink per render type): only what the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.rendertype.RenderType;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /** Keeps one builder per render type until the batch ends; nothing is drawn. */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> builders = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return builders.computeIfAbsent(type, t -> new BufferBuilder());
        }

        public void endBatch(RenderType type) {
            builders.remove(type);
        }

        public void endBatch() {
            builders.clear();
        }
    }
}
