// Stand-in for NeoForge's payload registry and in-process loopback (net.neoforged.neoforge.network.registration.NetworkRegistry):
// each send encodes the payload with its StreamCodec into a buffer, decodes it again and runs the registered handler.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Function;
import javax.annotation.Nullable;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    public enum Direction { TO_SERVER, TO_CLIENT }

    /** One registered payload kind. */
    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, Direction direction,
            String version, boolean optional) {
        boolean toServer() {
            return direction != Direction.TO_CLIENT;
        }

        boolean toClient() {
            return direction != Direction.TO_SERVER;
        }
    }

    private static final Map<Identifier, Registration<?>> PAYLOADS = new LinkedHashMap<>();
    /** The client half of ServerPlayer.openMenu/closeContainer (attached with the client side). */
    public interface MenuOpener {
        /** Builds the client menu (type.create(id, inventory, extraData)) and opens its screen; returns where the server menu syncs to, or null. */
        @Nullable
        ContainerSynchronizer open(ServerPlayer player, MenuType<?> type, int containerId, Component title, RegistryFriendlyByteBuf extraData);

        void close(ServerPlayer player, int containerId);
    }

    @Nullable
    private static MenuOpener menuOpener;
    /** The client half for vanilla game packets (e.g. a container slot update); attached with the client side. */
    @Nullable
    private static BiConsumer<ServerPlayer, Packet<?>> vanillaReceiver;
    /** Set when a client joins: maps the server player a payload is sent to onto the client's player. */
    @Nullable
    private static Function<ServerPlayer, Player> clientPlayer;

    private NetworkRegistry() {
    }

    static synchronized void register(Registration<?> registration) {
        Identifier id = registration.type().id();
        if (PAYLOADS.containsKey(id)) throw new IllegalStateException("Payload " + id + " is already registered");
        PAYLOADS.put(id, registration);
    }

    public static Collection<Registration<?>> registrations() {
        return Collections.unmodifiableCollection(PAYLOADS.values());
    }

    /** Launcher: drop every registration (before loading the mod again in the same process). */
    public static synchronized void clear() {
        PAYLOADS.clear();
        clientPlayer = null;
        menuOpener = null;
        vanillaReceiver = null;
    }

    /** Launcher, when the client side starts: payloads sent to a server player are handled as the returned client player. */
    public static void attachClient(@Nullable Function<ServerPlayer, Player> serverToClientPlayer) {
        clientPlayer = serverToClientPlayer;
    }

    public static void attachMenuOpener(@Nullable MenuOpener opener) {
        menuOpener = opener;
    }

    public static void attachVanillaReceiver(@Nullable BiConsumer<ServerPlayer, Packet<?>> receiver) {
        vanillaReceiver = receiver;
    }

    /** Called by the server's packet listener for game packets; dropped while no client is attached. */
    public static void sendVanilla(ServerPlayer player, Packet<?> packet) {
        if (vanillaReceiver != null) vanillaReceiver.accept(player, packet);
    }

    /** Called by ServerPlayer.openMenu after the server menu is made and the extra data written. */
    public static void openMenu(ServerPlayer player, AbstractContainerMenu menu, Component title, RegistryFriendlyByteBuf extraData) {
        if (menuOpener == null) return;
        ContainerSynchronizer sync = menuOpener.open(player, menu.getType(), menu.containerId, title, extraData);
        if (sync != null) menu.setSynchronizer(sync);
    }

    /** Called by ServerPlayer.closeContainer. */
    public static void closeMenu(ServerPlayer player, int containerId) {
        if (menuOpener != null) menuOpener.close(player, containerId);
    }

    /** Server to client: handled at once on the client side (only encoded and decoded while no client is attached). */
    public static void sendToClient(ServerPlayer target, CustomPacketPayload payload) {
        Registration<?> reg = lookup(payload, false);
        Player receiver = clientPlayer == null ? null : clientPlayer.apply(target);
        deliver(reg, payload, target.level().registryAccess(), receiver);
    }

    /** Client to server: the payload is handled on the server with the sending player as context. */
    public static void sendToServer(ServerPlayer sender, CustomPacketPayload payload) {
        Registration<?> reg = lookup(payload, true);
        deliver(reg, payload, sender.level().registryAccess(), sender);
    }

    private static Registration<?> lookup(CustomPacketPayload payload, boolean toServer) {
        Identifier id = payload.type().id();
        Registration<?> reg = PAYLOADS.get(id);
        if (reg == null) throw new IllegalStateException("Payload " + id + " is not registered");
        if (toServer ? !reg.toServer() : !reg.toClient())
            throw new IllegalStateException("Payload " + id + " may not be sent " + (toServer ? "to the server" : "to a client"));
        return reg;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(Registration<T> reg, CustomPacketPayload payload,
            RegistryAccess access, @Nullable Player receiver) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), access);
        try {
            reg.codec().encode(buf, (T) payload);
            T decoded = reg.codec().decode(buf);
            if (buf.readableBytes() > 0)
                throw new IllegalStateException("Payload " + reg.type().id() + " left " + buf.readableBytes() + " bytes unread");
            if (receiver != null) reg.handler().handle(decoded, new Context(receiver));
        } finally {
            buf.release();
        }
    }

    private record Context(Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            task.run();
            return CompletableFuture.completedFuture(null);
        }
    }
}
