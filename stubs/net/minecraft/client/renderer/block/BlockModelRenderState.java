// Stand-in for net.minecraft.client.renderer.block.BlockModelRenderState (host API, not served by any registry): only what the mod calls.
package net.minecraft.client.renderer.block;

public class BlockModelRenderState {
}
