/*
 * Carries a client request to advance one slot's fuzzy mode in a Golem menu. It sends two VarInts
 * on the wire, and handle applies the change on the server only while the sender still has that
 * exact menu open.
 */
package com.dradavio.network;

import com.dradavio.menu.GolemMenu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Cycles the fuzzy match mode of a slot in the open Golem menu, server-side. */
public record FuzzyCyclePayload(int containerId, int slot) implements CustomPacketPayload {
    public static final Type<FuzzyCyclePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("golem_logix", "fuzzy_cycle"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FuzzyCyclePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, FuzzyCyclePayload::containerId,
                    ByteBufCodecs.VAR_INT, FuzzyCyclePayload::slot,
                    FuzzyCyclePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(FuzzyCyclePayload p, IPayloadContext ctx) {
        // Queued so the menu is changed on the main game thread rather than on the network thread.
        ctx.enqueueWork(() -> {
            // A matching container id drops packets meant for a menu the player has since closed
            // or swapped.
            if (ctx.player() instanceof ServerPlayer sp
                    && sp.containerMenu instanceof GolemMenu menu
                    && menu.containerId == p.containerId
                    && menu.stillValid(sp)) {
                menu.cycleFuzzy(p.slot);
                // Sends the resulting changes back to the client.
                menu.broadcastChanges();
            }
        });
    }
}
