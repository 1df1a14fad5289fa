// Stand-in for com.leclowndu93150.thaumaturge.api.essentia.ItemEssentiaTransferResult (what an item essentia move did): only what the mod calls.
package com.leclowndu93150.thaumaturge.api.essentia;

import net.minecraft.world.item.ItemStack;

public record ItemEssentiaTransferResult(int amountMoved, ItemStack resultingStack) {
}
