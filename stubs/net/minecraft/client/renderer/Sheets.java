// Stand-in for net.minecraft.client.renderer.Sheets (host API, not served by any registry): only what the mod calls.
package net.minecraft.client.renderer;

public class Sheets {
}
