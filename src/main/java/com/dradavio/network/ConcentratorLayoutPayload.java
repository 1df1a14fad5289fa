/*
 * Sends the rows a concentrator screen should display from the server to the client and installs
 * them on the matching open menu. Each row carries a header flag, an icon stack, a text title and
 * a count. The encoder writes at most MAX_ROWS rows. The decoder reads the same number back and
 * clamps each count into the menu's column range. handle passes the list to setClientRows only
 * while the open menu's id matches.
 */
package com.dradavio.network;

import com.dradavio.menu.ConcentratorMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server→client concentrator layout: one row per visible line (header flag,
 * icon, title and count), applied to the open {@link ConcentratorMenu} with a
 * matching id.
 */
public record ConcentratorLayoutPayload(int containerId,
                                        List<ConcentratorMenu.RowInfo> rows)
        implements CustomPacketPayload {
    public static final Type<ConcentratorLayoutPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("golem_logix", "concentrator_layout"));

    /** Upper bound on the rows sent or accepted. */
    public static final int MAX_ROWS = 4096;

    public static final StreamCodec<RegistryFriendlyByteBuf, ConcentratorLayoutPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.containerId);
                // Rows past 4096 are dropped; the decoder loops on the count written here, not on
                // the list size.
                int n = Math.min(MAX_ROWS, p.rows.size());
                buf.writeVarInt(n);
                for (int i = 0; i < n; i++) {
                    ConcentratorMenu.RowInfo r = p.rows.get(i);
                    buf.writeBoolean(r.header());
                    ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, r.icon());
                    // Titles go through the component codec, so styled and translatable text
                    // arrive intact.
                    ComponentSerialization.STREAM_CODEC.encode(buf, r.title());
                    // writeByte keeps only the low 8 bits, so count has to fit in a byte; the
                    // decoder clamps it anyway.
                    buf.writeByte(r.count());
                }
            },
            buf -> {
                int containerId = buf.readVarInt();
                int n = PayloadCodecs.readCount(buf, MAX_ROWS);
                List<ConcentratorMenu.RowInfo> rows = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    boolean header = buf.readBoolean();
                    ItemStack icon = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
                    Component title = ComponentSerialization.STREAM_CODEC.decode(buf);
                    // Clamps into 0..COLS: a byte of -3 becomes 0, and anything above COLS becomes
                    // COLS, so a row's count never exceeds the grid's column count.
                    int count = Math.clamp(buf.readByte(), 0, ConcentratorMenu.COLS); // defensive
                    rows.add(new ConcentratorMenu.RowInfo(header, icon, title, count));
                }
                return new ConcentratorLayoutPayload(containerId, rows);
            });

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(ConcentratorLayoutPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player().containerMenu instanceof ConcentratorMenu menu
                    && menu.containerId == payload.containerId) {
                // Layouts for a menu that is no longer open are ignored by the id check.
                menu.setClientRows(payload.rows);
            }
        });
    }
}
