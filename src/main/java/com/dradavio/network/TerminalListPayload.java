/*
 * Streams the terminal's item list from server to client in pages of at most CHUNK entries. Each
 * entry is encoded as the item stack, then its count as a var-long, then the craftable flag. The
 * reset flag travels with the page for TerminalMenu.clientReceiveList to interpret. On the client
 * main thread, the handler delivers the page only to an open TerminalMenu whose container id
 * matches.
 */
package com.dradavio.network;

import com.dradavio.menu.TerminalMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server→client: a page of item list entries for the viewer's open TerminalMenu. Each entry is an item stack
  *  (components included) with its available count and whether it is craftable. */
public record TerminalListPayload(int containerId, boolean reset, List<Entry> entries) implements CustomPacketPayload {

    public static final Type<TerminalListPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("golem_logix", "terminal_list"));

    /** Maximum entries per packet; encoding and decoding both cap at this. */
    public static final int CHUNK = 1200;

    public record Entry(ItemStack key, long count, boolean craftable) {
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, TerminalListPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.containerId);
                buf.writeBoolean(p.reset);
                // Entries past CHUNK are silently dropped: a 3000-entry list sends only indices 0
                // to 1199, so a caller with more entries has to split them over several payloads.
                int n = Math.min(CHUNK, p.entries.size());
                buf.writeVarInt(n);
                for (int i = 0; i < n; i++) {
                    Entry e = p.entries.get(i);
                    // The non-optional ItemStack codec is used here, unlike the request payloads,
                    // so each key is expected to be a non-empty stack.
                    ItemStack.STREAM_CODEC.encode(buf, e.key);
                    // Counts are longs sent as var-longs, so totals above the int range survive
                    // the trip.
                    buf.writeVarLong(e.count);
                    buf.writeBoolean(e.craftable);
                }
            },
            buf -> {
                int id = buf.readVarInt();
                boolean reset = buf.readBoolean();
                int n = PayloadCodecs.readCount(buf, CHUNK);
                List<Entry> list = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    ItemStack key = ItemStack.STREAM_CODEC.decode(buf);
                    long count = buf.readVarLong();
                    boolean craftable = buf.readBoolean();
                    list.add(new Entry(key, count, craftable));
                }
                return new TerminalListPayload(id, reset, list);
            });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(TerminalListPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            AbstractContainerMenu open = ctx.player().containerMenu;
            if (open instanceof TerminalMenu menu && menu.containerId == payload.containerId()) {
                menu.clientReceiveList(payload);
            }
        });
    }
}
