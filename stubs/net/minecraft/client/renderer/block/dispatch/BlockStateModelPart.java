// Stand-in for net.minecraft.client.renderer.block.dispatch.BlockStateModelPart (host API, not served by any registry): only what the mod calls.
package net.minecraft.client.renderer.block.dispatch;

public interface BlockStateModelPart {
}
