// Stand-in for net.minecraft.client.renderer.Rect2i (host API, not served by any registry): only what the mod calls.
package net.minecraft.client.renderer;

public class Rect2i {
}
