// Stand-in for net.minecraft.network.protocol.game.ClientGamePacketListener (the client's packet handler): only what the mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
}
