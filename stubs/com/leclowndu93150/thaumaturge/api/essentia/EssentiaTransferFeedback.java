// Stand-in for com.leclowndu93150.thaumaturge.api.essentia.EssentiaTransferFeedback (sound and particles of an essentia move; does nothing here): only what the mod calls.
package com.leclowndu93150.thaumaturge.api.essentia;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class EssentiaTransferFeedback {
    private EssentiaTransferFeedback() {
    }

    public static void playDrain(Player player, ItemStack stack, int amount) {
    }
}
