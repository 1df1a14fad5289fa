// Stand-in for net.minecraft.client.player.LocalPlayer (the client's own player): closing a menu tells the server.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.server.level.ServerPlayer;

public class LocalPlayer extends net.minecraft.world.entity.player.Player {
    private final ClientPacketListener connection;

    public LocalPlayer(ClientLevel level, ClientPacketListener connection) {
        super(level, connection.serverPlayer().getGameProfile());
        this.connection = connection;
        ServerPlayer sp = connection.serverPlayer();
        setPos(sp.getX(), sp.getY(), sp.getZ());
    }

    @Override
    public ClientLevel level() {
        return (ClientLevel) super.level();
    }

    @Override
    public boolean isSpectator() {
        return connection.serverPlayer().isSpectator();
    }

    @Override
    public boolean isCreative() {
        return connection.serverPlayer().isCreative();
    }

    /** Closes the open menu here and on the server (whose close does not come back once this side is closed). */
    @Override
    public void closeContainer() {
        int id = containerMenu.containerId;
        clientSideCloseContainer();
        ServerPlayer sp = connection.serverPlayer();
        sp.level().getServer().execute(() -> {
            if (sp.containerMenu.containerId == id) sp.closeContainer();
        });
    }

    /** Back to the inventory menu and no screen, without telling the server. */
    public void clientSideCloseContainer() {
        containerMenu = inventoryMenu;
        Minecraft.getInstance().setScreen(null);
    }
}
