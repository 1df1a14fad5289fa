/*
 * Sends the player's three discovery flags from server to client and stores them in ClientSecrets.
 */
package com.dradavio.network;

import com.dradavio.client.ClientSecrets;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server→client: which secrets this player has discovered. The client caches it in {@code ClientSecrets}. */
public record SecretStatePayload(boolean wither, boolean dimension, boolean mind) implements CustomPacketPayload {

    public static final Type<SecretStatePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("golem_logix", "secret_state"));

    /**
     * Writes the three booleans in record component order, one byte each, and rebuilds the record
     * through its canonical constructor in the same order. Reordering the components would swap
     * flags on the wire.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SecretStatePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, SecretStatePayload::wither,
            ByteBufCodecs.BOOL, SecretStatePayload::dimension,
            ByteBufCodecs.BOOL, SecretStatePayload::mind,
            SecretStatePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SecretStatePayload payload, IPayloadContext ctx) {
        // The update is queued onto the client main thread, so this write to ClientSecrets happens
        // there rather than on the network thread.
        ctx.enqueueWork(() -> ClientSecrets.set(payload.wither(), payload.dimension(), payload.mind()));
    }
}
