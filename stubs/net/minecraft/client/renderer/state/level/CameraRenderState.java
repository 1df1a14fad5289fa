// Stand-in for net.minecraft.client.renderer.state.level.CameraRenderState (host API, not served by any registry): only what the mod calls.
package net.minecraft.client.renderer.state.level;

public class CameraRenderState {
}
