/*
 * Carries the three settings a client picks for a Stock Manometer and hands them to the open
 * menu's setConfig on the server. It first checks the menu type, the container id and stillValid,
 * and the three values reach setConfig exactly as decoded.
 */
package com.dradavio.network;

import com.dradavio.menu.StockManometerMenu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Sets the open Stock Manometer's mode + threshold + hysteresis, server-side. */
public record ManometerConfigPayload(int containerId, int mode, int threshold, int hysteresis)
        implements CustomPacketPayload {
    public static final Type<ManometerConfigPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("golem_logix", "manometer_config"));

    /**
     * Mode travels as a VarInt, while threshold and hysteresis use fixed four-byte ints. For
     * example, container id 7, mode 2, threshold 500 and hysteresis 20 encode to 1+1+4+4 = 10
     * bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ManometerConfigPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeVarInt(p.containerId);
                        buf.writeVarInt(p.mode);
                        buf.writeInt(p.threshold);
                        buf.writeInt(p.hysteresis);
                    },
                    buf -> new ManometerConfigPayload(
                            buf.readVarInt(), buf.readVarInt(), buf.readInt(), buf.readInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ManometerConfigPayload p, IPayloadContext ctx) {
        // Queued to run on the main thread, where menu state is changed.
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp
                    && sp.containerMenu instanceof StockManometerMenu menu
                    && menu.containerId == p.containerId
                    && menu.stillValid(sp)) {
                menu.setConfig(p.mode, p.threshold, p.hysteresis);
            }
        });
    }
}
