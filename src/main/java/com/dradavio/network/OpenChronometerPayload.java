/*
 * Carries an empty request from the client. On the server, a living, non-spectating player gets
 * the Chronometer found by Chronometers.find opened through PortableChronometerItem.open, or a red
 * overlay message when none is found.
 */
package com.dradavio.network;

import com.dradavio.items.Chronometers;
import com.dradavio.items.PortableChronometerItem;

import net.minecraft.ChatFormatting;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → server: open the Chronometer the player is carrying. */
public record OpenChronometerPayload() implements CustomPacketPayload {

    public static final Type<OpenChronometerPayload> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("golem_logix", "open_chronometer"));

    /**
     * The payload has no fields, so the unit codec writes no bytes and decoding always yields the
     * same instance.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenChronometerPayload> STREAM_CODEC =
            StreamCodec.unit(new OpenChronometerPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(OpenChronometerPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Spectators and dead players are ignored without any feedback.
            if (!(ctx.player() instanceof ServerPlayer player)
                    || player.isSpectator()
                    || !player.isAlive()) return;

            Chronometers.Found found = Chronometers.find(player);
            // A null result means no Chronometer was found; the player gets the red overlay text
            // and nothing opens.
            if (found == null) {
                player.sendOverlayMessage(Component.translatable("message.golem_logix.chronometer.none")
                        .withStyle(ChatFormatting.RED));
                return;
            }
            PortableChronometerItem.open(player, found.stack(), found.slot());
        });
    }
}
