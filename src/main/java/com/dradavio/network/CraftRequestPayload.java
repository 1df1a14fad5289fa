/*
 * Sends a terminal's craft or preview request from the client to the server. There it is handed,
 * with the sending player, to the open TerminalMenu. The handler forwards only for a server player
 * whose current menu has the same id and still passes stillValid.
 */
package com.dradavio.network;

import com.dradavio.menu.TerminalMenu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client→server craft request from the terminal: the item, the amount, whether
 * only a preview is wanted, and a {@code request} id for matching the answer.
 */
public record CraftRequestPayload(int containerId, ItemStack key, int amount, boolean preview,
                                  int request)
        implements CustomPacketPayload {
    public static final Type<CraftRequestPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("golem_logix", "craft_request"));

    /**
     * Fields are written and read in declaration order; because constructor arguments are
     * evaluated left to right, the decoder stays in step with the encoder.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CraftRequestPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeVarInt(p.containerId); ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, p.key);
                buf.writeVarInt(p.amount); buf.writeBoolean(p.preview); buf.writeVarInt(p.request); },
            buf -> new CraftRequestPayload(buf.readVarInt(), ItemStack.OPTIONAL_STREAM_CODEC.decode(buf),
                    buf.readVarInt(), buf.readBoolean(), buf.readVarInt()));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(CraftRequestPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            // The id and stillValid checks stop requests aimed at a closed terminal or at one the
            // player can no longer use.
            if (player.containerMenu instanceof TerminalMenu menu
                    && menu.containerId == payload.containerId && menu.stillValid(player)) {
                menu.handleCraftRequest(player, payload);
            }
        });
    }
}
