// Stand-in for top.theillusivec4.curios.api.SlotResult (a found curio and its slot): only what the mod calls.
package top.theillusivec4.curios.api;

import net.minecraft.world.item.ItemStack;

public record SlotResult(SlotContext slotContext, ItemStack stack) {
}
