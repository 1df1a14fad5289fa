/*
 * Sends a permission toggle from client to server for one slot of an open security terminal. The
 * handler runs on the main thread. It forwards to togglePermission only when the player's open
 * menu is a SecurityTerminalMenu with the same container id that is still valid.
 */
package com.dradavio.network;

import com.dradavio.menu.SecurityTerminalMenu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client→server: toggle the permission bits in {@code permMask} for a given slot (carries the menu container id so
  *  a stale packet after a menu swap is ignored). */
public record SecurityTogglePayload(int containerId, int slot, int permMask) implements CustomPacketPayload {

    public static final Type<SecurityTogglePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("golem_logix", "security_toggle"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SecurityTogglePayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // All three ints are var-ints, read back in the same order. Slot and permMask are
                // passed on as received, with no range check at this layer.
                buf.writeVarInt(p.containerId);
                buf.writeVarInt(p.slot);
                buf.writeVarInt(p.permMask);
            },
            buf -> new SecurityTogglePayload(buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SecurityTogglePayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            if (player.containerMenu instanceof SecurityTerminalMenu menu
                    && menu.containerId == p.containerId && menu.stillValid(player)) {
                menu.togglePermission(player, p.slot, p.permMask);
            }
        });
    }
}
