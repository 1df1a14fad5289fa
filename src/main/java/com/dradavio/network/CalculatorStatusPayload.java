/*
 * Pushes a snapshot of a calculator's status from the server to the client and stores it on the
 * matching open menu. The encoder writes the scalar fields in record order, then the target stack,
 * the amount, up to MAX_CONTENTS grid stacks and finally the helping flag. The decoder must read
 * them back in exactly that order. handle replaces menu.clientStatus as a whole, so each packet
 * supersedes the previous snapshot instead of merging into it.
 */
package com.dradavio.network;

import com.dradavio.menu.CalculatorMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server→client calculator-menu status: progress counters, coprocessor and
 * worker counts, the network's online state, the current target and the grid
 * contents. Applied to the open {@link CalculatorMenu} with a matching id.
 */
public record CalculatorStatusPayload(int containerId,
                                      int state,
                                      long done,
                                      long total,
                                      int coprocessors,
                                      int workers,
                                      long awaiting,
                                      boolean online,
                                      ItemStack target,
                                      long amount,
                                      List<ItemStack> contents,
                                      boolean helping)
        implements CustomPacketPayload {
    /**
     * Id returned by type(); the registrar routes this payload by it.
     */
    public static final Type<CalculatorStatusPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("golem_logix", "calculator_status"));

    /** Upper bound on the contents list sent or accepted. */
    public static final int MAX_CONTENTS = 64;

    /**
     * Counters use VarInt and VarLong, so small values take one byte each; done, total, awaiting
     * and amount are longs and may exceed int range.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CalculatorStatusPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.containerId);
                buf.writeVarInt(p.state);
                buf.writeVarLong(p.done);
                buf.writeVarLong(p.total);
                buf.writeVarInt(p.coprocessors);
                buf.writeVarInt(p.workers);
                buf.writeVarLong(p.awaiting);
                buf.writeBoolean(p.online);
                // The optional stack codec accepts an empty target, which the plain stack codec
                // would refuse.
                ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, p.target);
                buf.writeVarLong(p.amount);
                // Stacks beyond 64 are dropped: with 70 stacks, n is 64 and stacks 64 to 69 are
                // never sent.
                int n = Math.min(MAX_CONTENTS, p.contents.size());
                buf.writeVarInt(n);
                for (int i = 0; i < n; i++) ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, p.contents.get(i));
                // helping comes after the variable-length list, so the decoder can only read it
                // once every stack has been consumed.
                buf.writeBoolean(p.helping);
            },
            buf -> {
                int containerId = buf.readVarInt();
                int state = buf.readVarInt();
                long done = buf.readVarLong();
                long total = buf.readVarLong();
                int coprocessors = buf.readVarInt();
                int workers = buf.readVarInt();
                long awaiting = buf.readVarLong();
                boolean online = buf.readBoolean();
                ItemStack target = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
                long amount = buf.readVarLong();
                // The count is read through PayloadCodecs.readCount with MAX_CONTENTS as the
                // limit, matching the cap the encoder applied.
                int n = PayloadCodecs.readCount(buf, MAX_CONTENTS);
                List<ItemStack> contents = new ArrayList<>(n);
                for (int i = 0; i < n; i++) contents.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(buf));
                // The buf.readBoolean() inside the constructor call runs after the loop, which
                // keeps helping last, as it was written.
                return new CalculatorStatusPayload(containerId, state, done, total, coprocessors,
                        workers, awaiting, online, target, amount, contents, buf.readBoolean());
            });

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(CalculatorStatusPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // The id check drops snapshots meant for a menu the player has since closed or
            // replaced.
            if (ctx.player().containerMenu instanceof CalculatorMenu menu
                    && menu.containerId == payload.containerId) {
                menu.clientStatus = payload;
            }
        });
    }
}
