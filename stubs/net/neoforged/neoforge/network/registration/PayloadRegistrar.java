// Stand-in for net.neoforged.neoforge.network.registration.PayloadRegistrar (registers payload kinds with codec and handler).
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * The handler later runs at once on the sending thread, and the version is never compared;
 * NeoForge runs handlers on the main thread by default and negotiates versions with the other
 * side.
 */
public class PayloadRegistrar {
    private final String version;
    private final boolean optional;

    public PayloadRegistrar(String version) {
        this(version, false);
    }

    private PayloadRegistrar(String version, boolean optional) {
        this.version = version;
        this.optional = optional;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, codec, handler, NetworkRegistry.Direction.TO_SERVER);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, codec, handler, NetworkRegistry.Direction.TO_CLIENT);
    }

    public PayloadRegistrar optional() {
        return new PayloadRegistrar(version, true);
    }

    private <T extends CustomPacketPayload> PayloadRegistrar add(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, NetworkRegistry.Direction direction) {
        NetworkRegistry.register(new NetworkRegistry.Registration<>(type, codec, handler, direction, version, optional));
        return this;
    }
}
