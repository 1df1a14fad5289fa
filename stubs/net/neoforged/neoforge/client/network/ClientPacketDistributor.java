// Stand-in for net.neoforged.neoforge.client.network.ClientPacketDistributor (client to server sends): the client half of the
// in-process loopback; each payload is encoded, decoded and handled on the server as sent by the attached server player.
package net.neoforged.neoforge.client.network;

import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class ClientPacketDistributor {
    /** The server-side player of the joined client (set by the launcher when the client joins, null after it leaves). */
    @Nullable
    private static Supplier<ServerPlayer> connection;

    private ClientPacketDistributor() {
    }

    /** Launcher: the client is joined to the in-process server as this server player (null: not connected). */
    public static void attach(@Nullable Supplier<ServerPlayer> serverPlayer) {
        connection = serverPlayer;
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ServerPlayer sender = connection == null ? null : connection.get();
        if (sender == null) throw new IllegalStateException("Cannot send " + payload.type().id() + " to the server: the client is not connected");
        NetworkRegistry.sendToServer(sender, payload);
        for (CustomPacketPayload more : payloads) NetworkRegistry.sendToServer(sender, more);
    }
}
