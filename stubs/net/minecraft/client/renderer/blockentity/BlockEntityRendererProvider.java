// Stand-in for net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider (host API, not served by any registry): only what the mod calls.
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRendererProvider {
}
