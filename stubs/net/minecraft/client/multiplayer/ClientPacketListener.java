// Stand-in for net.minecraft.client.multiplayer.ClientPacketListener (the client's end of the connection): in this process it
// holds the server player it is joined to, opens and closes menus the server opens, and handles the game packets the server sends.
package net.minecraft.client.multiplayer;

import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.TagValueInput;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ClientPacketListener implements ClientGamePacketListener, NetworkRegistry.MenuOpener {
    private final Minecraft minecraft;
    private final ServerPlayer serverPlayer;
    private final Connection connection = new Connection();

    public ClientPacketListener(Minecraft minecraft, ServerPlayer serverPlayer) {
        this.minecraft = minecraft;
        this.serverPlayer = serverPlayer;
    }

    /** The server's player this client plays as (payloads to the server are sent as it). */
    public ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    public Connection getConnection() {
        return connection;
    }

    public RegistryAccess registryAccess() {
        return serverPlayer.level().registryAccess();
    }

    /** Game packets from the server: a slot of the open menu, a block entity's data. */
    public void handle(Packet<?> packet) {
        minecraft.execute(() -> {
            LocalPlayer player = minecraft.player;
            if (packet instanceof ClientboundContainerSetSlotPacket p && player != null) {
                AbstractContainerMenu menu = p.containerId() == 0 ? player.inventoryMenu : player.containerMenu;
                if (menu.containerId == p.containerId() && p.slot() >= 0 && p.slot() < menu.slots.size()) {
                    menu.getSlot(p.slot()).set(p.item().copy());
                }
            } else if (packet instanceof ClientboundBlockEntityDataPacket p && minecraft.level != null) {
                BlockEntity be = minecraft.level.getBlockEntity(p.getPos());
                if (be != null && be.getType() == p.getType()) {
                    be.onDataPacket(connection, TagValueInput.create(registryAccess(), p.getTag()));
                }
            }
        });
    }

    /**
     * The server opened a menu: on the client thread the client makes its copy from the extra data and opens the
     * registered screen. The returned synchronizer applies the server menu's changes to that copy, also on the client thread.
     */
    @Override
    @Nullable
    public ContainerSynchronizer open(ServerPlayer player, MenuType<?> type, int containerId, Component title,
                                     RegistryFriendlyByteBuf extraData) {
        if (player != serverPlayer || minecraft.player == null) return null;
        LocalPlayer local = minecraft.player;
        minecraft.execute(() -> {
            AbstractContainerMenu menu = type.create(containerId, local.getInventory(), extraData);
            // Set even when no screen exists; Minecraft sets it only from a screen it made.
            local.containerMenu = menu;
            Screen screen = MenuScreens.create(type, menu, local.getInventory(), title).orElse(null);
            if (screen == null) System.out.println("[client] no screen registered for menu " + type);
            else minecraft.setScreen(screen);
        });
        return new Sync(minecraft, local, containerId);
    }

    /** On joining, as the server does at login: the player's own menu (id 0) sends its changes to the client's from now on. */
    public void initInventoryMenu() {
        serverPlayer.inventoryMenu.setSynchronizer(new Sync(minecraft, minecraft.player, 0));
    }

    @Override
    public void close(ServerPlayer player, int containerId) {
        if (player != serverPlayer) return;
        minecraft.execute(() -> {
            LocalPlayer local = minecraft.player;
            if (local != null && local.containerMenu.containerId == containerId) local.clientSideCloseContainer();
        });
    }

    /** Where a server menu's changes land: the client's menu with the same container id (0: the player's own). */
    private record Sync(Minecraft minecraft, LocalPlayer player, int containerId) implements ContainerSynchronizer {
        /** Runs the change on the client thread, on the client's menu if it is still this one. */
        private void apply(java.util.function.Consumer<AbstractContainerMenu> change) {
            minecraft.execute(() -> {
                AbstractContainerMenu menu = containerId == 0 ? player.inventoryMenu : player.containerMenu;
                if (menu.containerId == containerId) change.accept(menu);
            });
        }

        @Override
        public void sendInitialData(AbstractContainerMenu server, List<ItemStack> items, ItemStack carried, int[] data) {
            apply(menu -> {
                for (int i = 0; i < items.size() && i < menu.slots.size(); i++) menu.getSlot(i).set(items.get(i).copy());
                menu.setCarried(carried.copy());
                for (int i = 0; i < data.length; i++) menu.setData(i, data[i]);
            });
        }

        @Override
        public void sendSlotChange(AbstractContainerMenu server, int slot, ItemStack stack) {
            apply(menu -> {
                if (slot < menu.slots.size()) menu.getSlot(slot).set(stack.copy());
            });
        }

        @Override
        public void sendCarriedChange(AbstractContainerMenu server, ItemStack stack) {
            apply(menu -> menu.setCarried(stack.copy()));
        }

        @Override
        public void sendDataChange(AbstractContainerMenu server, int id, int value) {
            apply(menu -> menu.setData(id, value));
        }
    }
}
