// Stand-in for net.minecraft.network.protocol.Packet (a game packet, kept as plain data here): only what the mod calls.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
}
