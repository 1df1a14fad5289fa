// Stand-in for net.minecraft.client.renderer.item.ItemStackRenderState (what an item is drawn from): only what the mod calls.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemStack;

public class ItemStackRenderState {
    private final List<ItemStack> layers = new ArrayList<>();

    public void clear() {
        layers.clear();
    }

    public void appendModelIdentityElement(Object element) {
    }

    /** The stacks whose layers were added; the stand-in host draws none of them. */
    public List<ItemStack> layers() {
        return layers;
    }

    void addLayer(ItemStack stack) {
        layers.add(stack);
    }

    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {
    }
}
