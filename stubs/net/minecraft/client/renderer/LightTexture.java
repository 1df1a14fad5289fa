// Stand-in for net.minecraft.client.renderer.LightTexture (host API, not served by any registry): only what the mod calls.
package net.minecraft.client.renderer;

public class LightTexture {
}
