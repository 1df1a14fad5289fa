// Stand-in for net.minecraft.client.renderer.rendertype.RenderTypes (host API, not served by any registry): only what the mod calls.
package net.minecraft.client.renderer.rendertype;

public class RenderTypes {
}
