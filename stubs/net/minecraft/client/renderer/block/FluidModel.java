// Stand-in for net.minecraft.client.renderer.block.FluidModel (host API, not served by any registry): only what the mod calls.
package net.minecraft.client.renderer.block;

public class FluidModel {
}
