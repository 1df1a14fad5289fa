// Stand-in for net.minecraft.client.renderer.entity.state.EntityRenderState (host API, not served by any registry): only what the mod calls.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
}
