// Stand-in for net.minecraft.server.network.ServerGamePacketListenerImpl (a server player's connection): only what the mod calls.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final MinecraftServer server;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    /** Vanilla packets go to the in-process client through NetworkRegistry (nothing happens while no client is attached). */
    public void send(Packet<?> packet) {
        NetworkRegistry.sendVanilla(player, packet);
    }
}
