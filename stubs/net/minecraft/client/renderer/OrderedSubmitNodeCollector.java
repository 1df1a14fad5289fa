// Stand-in for net.minecraft.client.renderer.OrderedSubmitNodeCollector (takes draw submissions of one order): only what the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.rendertype.RenderType;

public interface OrderedSubmitNodeCollector {
    void submitCustomGeometry(PoseStack pose, RenderType type, SubmitNodeCollector.CustomGeometryRenderer renderer);
}
