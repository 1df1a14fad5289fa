// Stand-in for net.minecraft.client.renderer.SubmitNodeStorage (a collector that replays each submission into a buffer at once): host side.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.rendertype.RenderType;

public class SubmitNodeStorage implements SubmitNodeCollector {
    private final MultiBufferSource buffers;

    public SubmitNodeStorage(MultiBufferSource buffers) {
        this.buffers = buffers;
    }

    public SubmitNodeStorage() {
        this(new MultiBufferSource.BufferSource());
    }

    @Override
    public OrderedSubmitNodeCollector order(int order) {
        return this;
    }

    @Override
    public void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer) {
        renderer.render(pose.last(), buffers.getBuffer(type));
    }
}
