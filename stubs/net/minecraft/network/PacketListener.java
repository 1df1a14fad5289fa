// Stand-in for net.minecraft.network.PacketListener (the side that handles packets): only what the mod calls.
package net.minecraft.network;

public interface PacketListener {
}
