// Stand-in for net.minecraft.client.renderer.RenderPipelines (host API, not served by any registry): only what the mod calls.
package net.minecraft.client.renderer;

public class RenderPipelines {
}
