/*
 * Delivers the server's answer to a craft request: a status, step and execution totals, and
 * per-item rows of amounts stored, to craft and missing. The request number lets the terminal tie
 * the plan to the request that produced it. Status travels as its ordinal and is read back through
 * byId, which clamps unknown values. Entries are capped at MAX_ENTRIES on both sides.
 */
package com.dradavio.network;

import com.dradavio.menu.TerminalMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server→client craft plan: the status of a request plus, per item, the amounts
 * stored, to craft and missing. Applied to the open {@link TerminalMenu} with a
 * matching id. */
public record CraftPlanPayload(int containerId, int request, Status status,
                               int steps, long executions,
                               List<Entry> entries)
        implements CustomPacketPayload {
    public static final Type<CraftPlanPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("golem_logix", "craft_plan"));

    /** Upper bound on the entries sent or accepted. */
    public static final int MAX_ENTRIES = 256;

    /**
     * One plan row; all three amounts are longs, sent as VarLongs.
     */
    public record Entry(ItemStack stack, long stored, long craft, long missing) {}

    /**
     * The ordinal is the wire value, so reordering or inserting constants changes what the other
     * side decodes.
     */
    public enum Status {
        OK,
        MISSING,
        STARTED,
        NO_CPU,
        RESERVE_FAILED,
        OFFLINE,
        NO_PATTERN;

        /**
         * Builds a translation key from the lowercased name, for example NO_CPU →
         * gui.golem_logix.plan.status.no_cpu; Locale.ROOT keeps the lowercasing the same in every
         * locale.
         */
        public String key() {
            return "gui.golem_logix.plan.status." + name().toLowerCase(Locale.ROOT);
        }

        /**
         * Cached, because values() returns a fresh array on each call.
         */
        private static final Status[] VALUES = values();

        static Status byId(int id) {
            // Out-of-range ids are clamped instead of throwing: -1 maps to OK, and 99 maps to
            // NO_PATTERN.
            return VALUES[Math.clamp(id, 0, VALUES.length - 1)];
        }
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, CraftPlanPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.containerId);
                buf.writeVarInt(p.request);
                // Sent as the ordinal, which byId turns back into a constant.
                buf.writeVarInt(p.status.ordinal());
                buf.writeVarInt(p.steps);
                buf.writeVarLong(p.executions);
                // Entries past 256 are dropped, so a plan with 300 rows arrives with 256.
                int n = Math.min(MAX_ENTRIES, p.entries.size());
                buf.writeVarInt(n);
                for (int i = 0; i < n; i++) {
                    Entry e = p.entries.get(i);
                    ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, e.stack);
                    buf.writeVarLong(e.stored);
                    buf.writeVarLong(e.craft);
                    buf.writeVarLong(e.missing);
                }
            },
            buf -> {
                int containerId = buf.readVarInt();
                int request = buf.readVarInt();
                Status status = Status.byId(buf.readVarInt());
                int steps = buf.readVarInt();
                long executions = buf.readVarLong();
                int n = PayloadCodecs.readCount(buf, MAX_ENTRIES);
                List<Entry> entries = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    // Java evaluates arguments left to right, so the three readVarLong calls yield
                    // stored, craft and missing in the order they were written.
                    entries.add(new Entry(ItemStack.OPTIONAL_STREAM_CODEC.decode(buf),
                            buf.readVarLong(), buf.readVarLong(), buf.readVarLong()));
                }
                return new CraftPlanPayload(containerId, request, status, steps,
                        executions, entries);
            });

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(CraftPlanPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player().containerMenu instanceof TerminalMenu menu
                    && menu.containerId == payload.containerId) {
                // The plan is forwarded only while the terminal that asked for it is still the
                // open menu.
                menu.clientReceivePlan(payload);
            }
        });
    }
}
