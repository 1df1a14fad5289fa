/*
 * Carries a client's chosen item for one ghost slot of a Golem menu, sent through ItemStack's
 * optional codec, which also accepts an empty stack. On the server the request is applied only to
 * a matching, still-valid Golem menu, and only for a slot that the menu's isGhost accepts.
 */
package com.dradavio.network;

import com.dradavio.menu.GolemMenu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Sets the item of a ghost slot in the open Golem menu, server-authoritative. */
public record GhostSetPayload(int containerId, int slot, ItemStack stack) implements CustomPacketPayload {
    public static final Type<GhostSetPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("golem_logix", "ghost_set"));

    /**
     * Encoder and decoder must keep the same order: container id, slot, then the stack. Java
     * evaluates the constructor arguments left to right, which keeps the decoder's reads in that
     * order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, GhostSetPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeVarInt(p.containerId);
                        buf.writeVarInt(p.slot);
                        ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, p.stack);
                    },
                    buf -> new GhostSetPayload(buf.readVarInt(), buf.readVarInt(),
                            ItemStack.OPTIONAL_STREAM_CODEC.decode(buf)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(GhostSetPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp
                    && sp.containerMenu instanceof GolemMenu menu
                    && menu.containerId == p.containerId
                    && menu.stillValid(sp)
                    && menu.isGhost(p.slot)) {
                // The server decides what the ghost becomes.
                menu.setGhost(sp, p.slot, p.stack);
                menu.broadcastChanges();
            }
        });
    }
}
