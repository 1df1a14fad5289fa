/*
 * Carries a tag string typed on the client for one slot of a Golem menu. The server checks that
 * the sender's open menu is that same Golem menu and is still usable before storing the tag and
 * syncing the menu back.
 */
package com.dradavio.network;

import com.dradavio.menu.GolemMenu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Sets the fuzzy tag filter of a slot in the open Golem menu, server-side. */
public record FuzzyTagPayload(int containerId, int slot, String tag) implements CustomPacketPayload {
    public static final Type<FuzzyTagPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("golem_logix", "fuzzy_tag"));

    /**
     * Fields are written and read in declaration order: container id and slot as VarInts, then the
     * tag as UTF-8 capped at 256 characters. A longer tag fails to encode or decode rather than
     * reaching the menu.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FuzzyTagPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, FuzzyTagPayload::containerId,
                    ByteBufCodecs.VAR_INT, FuzzyTagPayload::slot,
                    ByteBufCodecs.stringUtf8(256), FuzzyTagPayload::tag,
                    FuzzyTagPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(FuzzyTagPayload p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp
                    && sp.containerMenu instanceof GolemMenu menu
                    && menu.containerId == p.containerId
                    && menu.stillValid(sp)) {
                menu.setFuzzyTag(p.slot, p.tag);
                menu.broadcastChanges();
            }
        });
    }
}
