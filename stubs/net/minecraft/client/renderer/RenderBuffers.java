// Stand-in for net.minecraft.client.renderer.RenderBuffers (the client's shared buffer sources): only what the mod calls.
package net.minecraft.client.renderer;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }
}
