/*
 * Delivers the terminal's status snapshot from server to client for display in the open
 * TerminalMenu. The encoder writes a fixed sequence of scalars, then a capped fluid list, then the
 * charge and resonator flag, and the decoder reads them back in that exact order into a new
 * record. The handler runs on the client main thread. It hands the payload to clientReceiveInfo
 * only if the open menu is a TerminalMenu with the same container id, so a late packet for a
 * closed terminal is ignored.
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
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server→client: the viewer's popup info (status line, channel load, storage counts, CPU load, fluids, charge,
 *  resonator flag). */
public record TerminalInfoPayload(int containerId, String error, int channelsUsed, int channelCapacity, long itemsUsed,
        long itemsCapacity, long fluidsUsed, long fluidsCapacity, int cpuBusy, int cpuTotal,
        List<FluidStack> fluids, int charge, boolean resonator) implements CustomPacketPayload {

    public static final Type<TerminalInfoPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("golem_logix", "terminal_info"));

    /**
     * Upper bound on fluid entries per packet, applied when writing by truncation and when reading
     * through PayloadCodecs.readCount.
     */
    public static final int MAX_FLUIDS = 4096;

    public static final StreamCodec<RegistryFriendlyByteBuf, TerminalInfoPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.containerId);
                buf.writeUtf(p.error);
                buf.writeVarInt(p.channelsUsed);
                buf.writeVarInt(p.channelCapacity);
                buf.writeVarLong(p.itemsUsed);
                buf.writeVarLong(p.itemsCapacity);
                buf.writeVarLong(p.fluidsUsed);
                buf.writeVarLong(p.fluidsCapacity);
                buf.writeVarInt(p.cpuBusy);
                buf.writeVarInt(p.cpuTotal);
                // With 5000 fluids in the list, only the first 4096 are sent and n records 4096,
                // keeping the count consistent with the entries that follow.
                int n = Math.min(MAX_FLUIDS, p.fluids.size());
                buf.writeVarInt(n);
                for (int i = 0; i < n; i++) {
                    FluidStack.STREAM_CODEC.encode(buf, p.fluids.get(i));
                }
                // Charge is written as a fixed four-byte int rather than a var-int, and must be
                // read with readInt to stay aligned.
                buf.writeInt(p.charge);
                buf.writeBoolean(p.resonator);
            },
            buf -> {
                int id = buf.readVarInt();
                String error = buf.readUtf();
                int cu = buf.readVarInt();
                int cc = buf.readVarInt();
                long iu = buf.readVarLong();
                long ic = buf.readVarLong();
                long fu = buf.readVarLong();
                long fc = buf.readVarLong();
                int busy = buf.readVarInt();
                int total = buf.readVarInt();
                int n = PayloadCodecs.readCount(buf, MAX_FLUIDS);
                List<FluidStack> fluids = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    fluids.add(FluidStack.STREAM_CODEC.decode(buf));
                }
                int charge = buf.readInt();
                boolean resonator = buf.readBoolean();
                return new TerminalInfoPayload(id, error, cu, cc, iu, ic, fu, fc, busy, total, fluids, charge, resonator);
            });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(TerminalInfoPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            AbstractContainerMenu open = ctx.player().containerMenu;
            // Unlike the client→server handlers there is no stillValid check here; the container
            // id match alone decides.
            if (open instanceof TerminalMenu menu && menu.containerId == payload.containerId()) {
                menu.clientReceiveInfo(payload);
            }
        });
    }
}
