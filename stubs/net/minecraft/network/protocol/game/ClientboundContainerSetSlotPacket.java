// Stand-in for net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket (sets one slot of the client's open menu): only what the mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public record ClientboundContainerSetSlotPacket(int containerId, int stateId, int slot, ItemStack item)
        implements Packet<ClientGamePacketListener> {
    public ClientboundContainerSetSlotPacket {
        item = item.copy();
    }
}
