// Stand-in for net.minecraft.client.renderer.block.model.BlockDisplayContext (host API, not served by any registry): only what the mod calls.
package net.minecraft.client.renderer.block.model;

public class BlockDisplayContext {
}
