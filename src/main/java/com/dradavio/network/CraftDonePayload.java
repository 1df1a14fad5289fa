/*
 * Tells the client which stacks a finished craft produced and hands them to ClientHooks.craftDone.
 * At most MAX_ITEMS stacks travel per packet, and the decoder rebuilds each one with its sent
 * count.
 */
package com.dradavio.network;

import com.dradavio.client.ClientHooks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server→client craft completion notice: the finished stacks, handed to
 * {@link ClientHooks#craftDone} on the client.
 */
public record CraftDonePayload(List<ItemStack> items) implements CustomPacketPayload {
    public static final Type<CraftDonePayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("golem_logix", "craft_done"));

    /** Upper bound on the stacks sent or accepted. */
    public static final int MAX_ITEMS = 8;

    // each stack is sent with count 1, followed by its real count as a VarInt
    public static final StreamCodec<RegistryFriendlyByteBuf, CraftDonePayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // Only the first 8 results are reported; any further stacks are cut off.
                int n = Math.min(MAX_ITEMS, p.items.size());
                buf.writeVarInt(n);
                for (int i = 0; i < n; i++) {
                    ItemStack s = p.items.get(i);
                    // copyWithCount encodes a copy, so the stacks in the payload's list keep their
                    // counts.
                    ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, s.copyWithCount(1));
                    buf.writeVarInt(s.getCount());
                }
            },
            buf -> {
                int n = PayloadCodecs.readCount(buf, MAX_ITEMS);
                List<ItemStack> items = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    ItemStack s = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
                    int count = buf.readVarInt();
                    // A count of zero or below becomes 1 (for example, 0 → 1), so each decoded
                    // entry carries a positive count.
                    items.add(s.copyWithCount(Math.max(1, count))); // defensive
                }
                return new CraftDonePayload(items);
            });

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(CraftDonePayload payload, IPayloadContext ctx) {
        // The whole list is handed over in one call, on the main thread.
        ctx.enqueueWork(() -> ClientHooks.craftDone(payload.items()));
    }
}
