// Stand-in for net.minecraft.client.renderer.RenderType (host API, not served by any registry): only what the mod calls.
package net.minecraft.client.renderer;

public class RenderType {
}
