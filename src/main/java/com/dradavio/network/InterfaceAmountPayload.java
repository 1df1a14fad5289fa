/*
 * Carries a client edit for one Interface slot. The server checks the slot against
 * InterfaceBlockEntity.SLOTS and applies the edit only to the sender's matching, still-valid
 * Interface menu, then syncs the menu back.
 */
package com.dradavio.network;

import com.dradavio.blockentity.InterfaceBlockEntity;
import com.dradavio.menu.InterfaceMenu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Sets the amount on an interface slot, or clears the slot when the amount is negative. */
public record InterfaceAmountPayload(int containerId, int slot, int amount) implements CustomPacketPayload {
    public static final Type<InterfaceAmountPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("golem_logix", "interface_amount"));

    public static final StreamCodec<RegistryFriendlyByteBuf, InterfaceAmountPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeVarInt(p.containerId);
                        buf.writeVarInt(p.slot);
                        // The amount is a fixed four-byte int rather than a VarInt, so a negative
                        // clear marker such as -1 costs four bytes instead of the five a negative
                        // VarInt takes.
                        buf.writeInt(p.amount);
                    },
                    buf -> new InterfaceAmountPayload(buf.readVarInt(), buf.readVarInt(), buf.readInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(InterfaceAmountPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp
                    && sp.containerMenu instanceof InterfaceMenu menu
                    && menu.containerId == p.containerId
                    && menu.stillValid(sp)
                    && p.slot >= 0 && p.slot < InterfaceBlockEntity.SLOTS) {
                // Any negative amount clears the slot, so -1 and -500 act the same. An amount of 0
                // goes to setAmount like any other non-negative value.
                if (p.amount < 0) menu.clearSlot(p.slot);
                else menu.setAmount(p.slot, p.amount);
                menu.broadcastChanges();
            }
        });
    }
}
