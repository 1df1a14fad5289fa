// Stand-in for net.minecraft.client.renderer.item.ItemModelResolver (fills item render states; no model files here, so each stack is one plain layer): only what the mod calls.
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class ItemModelResolver {
    public void updateForTopItem(ItemStackRenderState output, ItemStack stack, ItemDisplayContext context,
                                 @Nullable Level level, @Nullable ItemOwner owner, int seed) {
        output.clear();
        appendItemLayers(output, stack, context, level, owner, seed);
    }

    public void appendItemLayers(ItemStackRenderState output, ItemStack stack, ItemDisplayContext context,
                                 @Nullable Level level, @Nullable ItemOwner owner, int seed) {
        if (stack.isEmpty()) return;
        output.appendModelIdentityElement(stack.getItem());
        output.addLayer(stack);
    }
}
