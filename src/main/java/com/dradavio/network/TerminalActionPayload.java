/*
 * Carries one terminal action from client to server, naming the resource by an item stack or a
 * fluid stack. The codec sends container id, action, item and fluid in that order. On the main
 * thread, the handler passes the whole payload to TerminalMenu.handleAction only when the open
 * menu matches the container id and is still valid.
 */
package com.dradavio.network;

import com.dradavio.menu.TerminalMenu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client→server: perform an action. {@code key} or {@code fluid} identifies the resource; {@code action}
  *  is the operation. Carries the menu container id so a stale packet after a menu swap is ignored. */
public record TerminalActionPayload(int containerId, Action action, ItemStack key, FluidStack fluid) implements CustomPacketPayload {

    public static final Type<TerminalActionPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("golem_logix", "terminal_action"));

    /**
     * Sent with writeEnum, which writes the ordinal, so adding or reordering constants changes
     * which action an index means; client and server need the same order.
     */
    public enum Action { TAKE_STACK, TAKE_HALF, TAKE_ONE, TO_INVENTORY, INSERT_ALL, INSERT_ONE, FLUID_FILL_CARRIED, FLUID_DRAIN_CARRIED, CLEAR_GRID }

    public static final StreamCodec<RegistryFriendlyByteBuf, TerminalActionPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.containerId);
                buf.writeEnum(p.action);
                // Both resources go through the optional codecs, so an empty item or an empty
                // fluid is a valid value when an action needs only one of them.
                ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, p.key);
                FluidStack.OPTIONAL_STREAM_CODEC.encode(buf, p.fluid);
            },
            buf -> new TerminalActionPayload(buf.readVarInt(), buf.readEnum(Action.class),
                    ItemStack.OPTIONAL_STREAM_CODEC.decode(buf), FluidStack.OPTIONAL_STREAM_CODEC.decode(buf)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(TerminalActionPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            if (player.containerMenu instanceof TerminalMenu menu
                    && menu.containerId == payload.containerId() && menu.stillValid(player)) {
                menu.handleAction(player, payload);
            }
        });
    }
}
