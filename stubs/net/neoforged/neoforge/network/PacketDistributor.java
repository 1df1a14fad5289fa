// Stand-in for net.neoforged.neoforge.network.PacketDistributor (server to client sends): through the in-process loopback.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        NetworkRegistry.sendToClient(player, payload);
        // Sent one by one here, while NeoForge bundles extra payloads into one packet.
        for (CustomPacketPayload more : payloads) NetworkRegistry.sendToClient(player, more);
    }
}
