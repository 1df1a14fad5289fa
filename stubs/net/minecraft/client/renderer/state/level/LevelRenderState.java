// Stand-in for net.minecraft.client.renderer.state.level.LevelRenderState (what a level frame is drawn from): only what the mod calls.
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
}
