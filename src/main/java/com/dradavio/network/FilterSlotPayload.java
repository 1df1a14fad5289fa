/*
 * Sets a numeric amount on a ghost slot of the golem menu the player has open, on the server. The
 * handler first checks the sender, the menu id, validity, and that the slot is a ghost slot. It
 * then dispatches on the menu's subtype to that type's setter. It finishes with broadcastChanges
 * so the new value is synced.
 */
package com.dradavio.network;

import com.dradavio.menu.BusMenu;
import com.dradavio.menu.GolemMenu;
import com.dradavio.menu.PatternEncoderMenu;
import com.dradavio.menu.StockManometerMenu;
import com.dradavio.menu.StockRequesterMenu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client→server: set the amount for a ghost slot. A negative amount clears the
 * slot, except -2, which a stock requester stores as its keep value.
 */
public record FilterSlotPayload(int containerId, int slot, int amount) implements CustomPacketPayload {
    public static final Type<FilterSlotPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("golem_logix", "filter_slot"));

    /**
     * amount is written with writeInt, a fixed four bytes, not as a VarInt, so negative markers
     * such as -1 and -2 cost no more than positive amounts.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FilterSlotPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeVarInt(p.containerId); buf.writeVarInt(p.slot); buf.writeInt(p.amount); },
            buf -> new FilterSlotPayload(buf.readVarInt(), buf.readVarInt(), buf.readInt()));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(FilterSlotPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            // All four checks must pass; isGhost ensures the amount can only reach a ghost slot.
            if (!(player.containerMenu instanceof GolemMenu m)
                    || m.containerId != payload.containerId || !m.stillValid(player) || !m.isGhost(payload.slot)) return;
            // This case is tested before the general negative one, so -2 on a stock requester is
            // stored as a keep value; -2 on any other menu clears the slot.
            if (payload.amount == -2 && m instanceof StockRequesterMenu req) {
                req.setKeep(payload.slot, payload.amount);
            } else if (payload.amount < 0) {
                // clear request
                m.setGhost(player, payload.slot, ItemStack.EMPTY);
            } else if (m instanceof BusMenu b) {
                // Non-negative amounts go to the setter of the menu's own type; the first matching
                // instanceof wins, so the order matters if one menu type extends another.
                b.setKeep(payload.slot, payload.amount);
            } else if (m instanceof StockRequesterMenu r) {
                r.setKeep(payload.slot, payload.amount);
            } else if (m instanceof PatternEncoderMenu e) {
                e.setCount(payload.slot, payload.amount);
            } else if (m instanceof StockManometerMenu manometer) {
                // A GolemMenu of none of the listed types gets no change for a non-negative
                // amount, but still reaches broadcastChanges.
                manometer.setKeep(payload.slot, payload.amount);
            }
            // Runs after every branch, so the slot's new state is sent back to the client.
            m.broadcastChanges();
        });
    }
}
