/*
 * Sends a server-built picture of the crafting CPUs, together with an error string, to the
 * client's RecipeMonitorMenu. The encoder trims the CPU list to MAX_CPUS and each step list to
 * MAX_STEPS, and the decoder rejects counts above those caps through PayloadCodecs.readCount, so
 * both sides agree on the limits. Item stacks go out with count 1, and quantities travel
 * separately as VarLongs.
 */
package com.dradavio.network;

import com.dradavio.menu.RecipeMonitorMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server→client snapshot of the CPUs and their active crafting plans, delivered to the open
 * {@link RecipeMonitorMenu}.
 *
 * <p>Per CPU, three item lists are sent: {@code targets}, {@code steps} and {@code waiting}.
 * Each {@link Step} pairs the display item with the remaining quantity.
 */
public record MonitorPayload(int containerId, String error, List<MonitorPayload.Cpu> cpus)
        implements CustomPacketPayload {

    public static final Type<MonitorPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("golem_logix", "monitor"));

    /**
     * The stack's own count is not kept on the wire because it is encoded with count 1; left
     * carries the quantity instead.
     */
    public record Step(ItemStack item, long left) {}

    public record Cpu(BlockPos pos, int core, int state, int coprocessors,
                      long done, long total, ItemStack current,
                      List<Step> targets, List<Step> steps, List<Step> waiting) {}

    /** Cap on the number of steps encoded per list, keeping the packet size bounded. */
    public static final int MAX_STEPS = 64;
    /** Cap on the number of CPUs encoded, keeping the packet size bounded. */
    public static final int MAX_CPUS = 256;

    public static final StreamCodec<RegistryFriendlyByteBuf, MonitorPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeVarInt(p.containerId);
                        buf.writeUtf(p.error);
                        // Cap the wire size so a large plan can't exceed the packet size limit.
                        int n = Math.min(MAX_CPUS, p.cpus.size());
                        buf.writeVarInt(n);
                        for (int i = 0; i < n; i++) {
                            Cpu c = p.cpus.get(i);
                            buf.writeBlockPos(c.pos);
                            buf.writeVarInt(c.core);
                            buf.writeVarInt(c.state);
                            buf.writeVarInt(c.coprocessors);
                            buf.writeVarLong(c.done);
                            buf.writeVarLong(c.total);
                            // A count-1 copy is sent, so the original stack is left as it is and
                            // only its item and components matter on the wire.
                            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, c.current.copyWithCount(1));
                            // The three lists are written in a fixed order that the readSteps
                            // calls must mirror on decode.
                            writeSteps(buf, c.targets);
                            writeSteps(buf, c.steps);
                            writeSteps(buf, c.waiting);
                        }
                    },
                    buf -> {
                        int id = buf.readVarInt();
                        String error = buf.readUtf();
                        int n = PayloadCodecs.readCount(buf, MAX_CPUS);
                        List<Cpu> cpus = new ArrayList<>(n);
                        for (int i = 0; i < n; i++) {
                            BlockPos pos = buf.readBlockPos();
                            int core = buf.readVarInt();
                            int state = buf.readVarInt();
                            int cop = buf.readVarInt();
                            long done = buf.readVarLong();
                            long total = buf.readVarLong();
                            ItemStack current = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
                            // Java evaluates the three readSteps arguments left to right, so they
                            // read targets, steps and waiting in the order they were written.
                            cpus.add(new Cpu(pos, core, state, cop, done, total, current,
                                    readSteps(buf), readSteps(buf), readSteps(buf)));
                        }
                        return new MonitorPayload(id, error, cpus);
                    });

    private static void writeSteps(RegistryFriendlyByteBuf buf, List<Step> list) {
        // Each list is cut to its first 64 steps, so a list of 100 steps arrives as 64, with no
        // marker that more existed.
        int n = Math.min(MAX_STEPS, list.size());
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) {
            Step s = list.get(i);
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, s.item.copyWithCount(1));
            buf.writeVarLong(s.left);
        }
    }

    private static List<Step> readSteps(RegistryFriendlyByteBuf buf) {
        // A count above MAX_STEPS or below zero throws a DecoderException from readCount before
        // any list is allocated.
        int n = PayloadCodecs.readCount(buf, MAX_STEPS);
        List<Step> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            out.add(new Step(ItemStack.OPTIONAL_STREAM_CODEC.decode(buf), buf.readVarLong()));
        }
        return out;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(MonitorPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Runs on the receiving client. The snapshot goes to clientReceive only if the open
            // menu is a RecipeMonitorMenu with the same id, so one that arrives after the menu
            // changed is dropped.
            if (ctx.player().containerMenu instanceof RecipeMonitorMenu menu && menu.containerId == payload.containerId) {
                menu.clientReceive(payload);
            }
        });
    }
}
