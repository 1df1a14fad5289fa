// Stand-in for net.minecraft.client.renderer.state.level.CameraRenderState (the camera of the frame being drawn): only what the mod calls.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

public class CameraRenderState {
    public boolean initialized;
    public Vec3 pos = Vec3.ZERO;
}
