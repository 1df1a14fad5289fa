// Stand-in for top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler (the stacks of one curio slot kind): only what the mod calls.
package top.theillusivec4.curios.api.type.inventory;

import net.minecraft.world.item.ItemStack;

public interface IDynamicStackHandler {
    int getSlots();

    ItemStack getStackInSlot(int slot);

    void setStackInSlot(int slot, ItemStack stack);
}
