/*
 * Carries the first visible row and the search filter from the client to whichever ScrollableMenu
 * the sender has open. The server calls view with both and then broadcasts the container's
 * changes.
 */
package com.dradavio.network;

import com.dradavio.menu.ScrollableMenu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → server: scroll/search. The new rows are sent back through the container. */
public record MenuScrollPayload(int containerId, int row, String filter) implements CustomPacketPayload {
    public static final Type<MenuScrollPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("golem_logix", "menu_scroll"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MenuScrollPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeVarInt(p.containerId);
                        buf.writeVarInt(p.row);
                        // The filter is capped at 64 characters on both sides, so a longer string
                        // makes writeUtf or readUtf throw instead of reaching view.
                        buf.writeUtf(p.filter, 64);
                    },
                    buf -> new MenuScrollPayload(buf.readVarInt(), buf.readVarInt(), buf.readUtf(64)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(MenuScrollPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            // The menu is matched by interface, so any ScrollableMenu implementation qualifies,
            // provided its id matches and stillValid holds.
            if (sp.containerMenu instanceof ScrollableMenu menu && sp.containerMenu.containerId == p.containerId && sp.containerMenu.stillValid(sp)) {
                menu.view(p.row, p.filter);
                sp.containerMenu.broadcastChanges();
            }
        });
    }
}
