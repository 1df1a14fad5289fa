/*
 * Carries a pre-craft request from the client as parallel lists of items and counts, where entry i
 * of counts belongs to entry i of items. The server passes both lists to handlePrecraft after
 * checking that the sender's open menu is that Terminal and is still valid.
 */
package com.dradavio.network;

import com.dradavio.menu.TerminalMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: pre-craft the given items and counts through the open Terminal; the menu
 * handles the request.
 */
public record PrecraftPayload(int containerId, List<ItemStack> items, List<Integer> counts)
        implements CustomPacketPayload {

    /** Cap on the number of output stacks accepted from the client. */
    public static final int MAX_ITEMS = 9;

    public static final Type<PrecraftPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("golem_logix", "precraft"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PrecraftPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeVarInt(p.containerId);
                        // Only as many pairs as both lists share are sent, up to MAX_ITEMS. With
                        // 12 items and 10 counts n is 9; with 3 items and 5 counts n is 3 and the
                        // extra counts are dropped.
                        int n = Math.min(MAX_ITEMS, Math.min(p.items.size(), p.counts.size()));
                        buf.writeVarInt(n);
                        for (int i = 0; i < n; i++) {
                            // Items go out as count-1 copies, so the quantity of each entry comes
                            // only from the matching counts value.
                            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, p.items.get(i).copyWithCount(1));
                            buf.writeVarInt(p.counts.get(i));
                        }
                    },
                    buf -> {
                        int id = buf.readVarInt();
                        // A count above 9 or below zero fails decoding in readCount, so the server
                        // never builds lists longer than MAX_ITEMS.
                        int n = PayloadCodecs.readCount(buf, MAX_ITEMS);
                        List<ItemStack> items = new ArrayList<>(n);
                        List<Integer> counts = new ArrayList<>(n);
                        for (int i = 0; i < n; i++) {
                            items.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(buf));
                            counts.add(buf.readVarInt());
                        }
                        return new PrecraftPayload(id, items, counts);
                    });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(PrecraftPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp && sp.containerMenu instanceof TerminalMenu menu
                    && menu.containerId == payload.containerId && menu.stillValid(sp)) {
                menu.handlePrecraft(sp, payload.items(), payload.counts());
            }
        });
    }
}
