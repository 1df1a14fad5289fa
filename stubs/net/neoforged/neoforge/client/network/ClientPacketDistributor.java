// Stand-in for net.neoforged.neoforge.client.network.ClientPacketDistributor (client to server sends): the client half of the
// in-process loopback; each payload is encoded, decoded and handled on the server thread as sent by the joined server player.
package net.neoforged.neoforge.client.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class ClientPacketDistributor {
    private ClientPacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Minecraft mc = Minecraft.getInstanceOrNull();
        ClientPacketListener connection = mc == null ? null : mc.getConnection();
        if (connection == null)
            throw new IllegalStateException("Cannot send " + payload.type().id() + " to the server: the client is not connected");
        ServerPlayer sender = connection.serverPlayer();
        // Handled on the server thread: at once when client and server share it, else on the next server tick.
        sender.level().getServer().execute(() -> {
            NetworkRegistry.sendToServer(sender, payload);
            for (CustomPacketPayload more : payloads) NetworkRegistry.sendToServer(sender, more);
        });
    }
}
