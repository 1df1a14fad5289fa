// Stand-in for net.minecraft.client.renderer.block.model.BlockDisplayContext (settings a lone block model is resolved with): only what the mod calls.
package net.minecraft.client.renderer.block.model;

public final class BlockDisplayContext {
    private BlockDisplayContext() {
    }

    public static BlockDisplayContext create() {
        return new BlockDisplayContext();
    }
}
