// Stand-in for net.minecraft.server.level.ServerPlayer (a player on the server): only what the mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import java.util.OptionalInt;
import java.util.function.Consumer;
import javax.annotation.Nullable;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;
    private final PlayerAdvancements advancements = new PlayerAdvancements(this);
    private int containerCounter;
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        this.connection = new ServerGamePacketListenerImpl(server, this);
    }

    @Override
    public ServerLevel level() { return (ServerLevel) super.level(); }

    public PlayerAdvancements getAdvancements() { return advancements; }

    /** The player's connection is gone; PlayerList.remove marks it before the player leaves the level. */
    public void disconnect() { disconnected = true; }

    public boolean hasDisconnected() { return disconnected; }

    /** Leaving the level closes the open menu, as the game does when a player is removed. */
    @Override
    public void discard() {
        super.discard();
        closeContainer();
    }

    @Override
    public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }

    @Override
    public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }

    public int nextContainerCounter() {
        containerCounter = containerCounter % 100 + 1;
        return containerCounter;
    }

    @Override
    public OptionalInt openMenu(@Nullable MenuProvider provider) { return openMenu(provider, buf -> {}); }

    /**
     * Closes an open menu, makes the provider's menu with the next container id and keeps it as containerMenu;
     * the extra data is written and handed with the menu to NetworkRegistry.openMenu (the client's copy).
     */
    @Override
    public OptionalInt openMenu(@Nullable MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        int id = nextContainerCounter();
        AbstractContainerMenu menu = provider.createMenu(id, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        // No PlayerContainerEvent.Open is posted here, unlike under NeoForge.
        containerMenu = menu;
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), level().registryAccess());
        extraDataWriter.accept(buf);
        NetworkRegistry.openMenu(this, menu, provider.getDisplayName(), buf);
        return OptionalInt.of(id);
    }

    /** Closes the open menu (if any) here and on the client; the inventory menu is current again. */
    @Override
    public void closeContainer() {
        if (containerMenu != inventoryMenu) {
            // No PlayerContainerEvent.Close is posted here, unlike under NeoForge.
            containerMenu.removed(this);
            NetworkRegistry.closeMenu(this, containerMenu.containerId);
            containerMenu = inventoryMenu;
        }
    }

    /** Each tick the open menu sends its changes, and is closed once no longer valid. */
    @Override
    public void tick() {
        super.tick();
        containerMenu.broadcastChanges();
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) closeContainer();
    }
}
