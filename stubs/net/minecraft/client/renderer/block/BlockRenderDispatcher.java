// Stand-in for net.minecraft.client.renderer.block.BlockRenderDispatcher (host API, not served by any registry): only what the mod calls.
package net.minecraft.client.renderer.block;

public class BlockRenderDispatcher {
}
