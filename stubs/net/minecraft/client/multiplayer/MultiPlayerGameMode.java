// Stand-in for net.minecraft.client.multiplayer.MultiPlayerGameMode (the client's requests on menus): in this process a request is
// carried out on the joined server player's open menu at once, and the menu's changes are sent back to the client.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public class MultiPlayerGameMode {
    private final ClientPacketListener connection;

    public MultiPlayerGameMode(ClientPacketListener connection) {
        this.connection = connection;
    }

    /**
     * A left click on a block (the attack key): LeftClickBlock is posted for the client's player; unless a listener
     * cancels it, a creative player breaks the block on the server (survival mining progress is not modelled).
     * False when cancelled.
     */
    public boolean startDestroyBlock(BlockPos pos, Direction face) {
        Player player = Minecraft.getInstance().player;
        if (player == null || NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos)).isCanceled()) return false;
        ServerPlayer sp = connection.serverPlayer();
        if (sp.gameMode.isCreative()) sp.level().getServer().execute(() -> sp.gameMode.destroyBlock(pos));
        return true;
    }

    /** A menu button (clickMenuButton on the server's menu, if it is still the open one and still valid). */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        ServerPlayer sp = connection.serverPlayer();
        sp.level().getServer().execute(() -> {
            AbstractContainerMenu menu = sp.containerMenu;
            if (menu.containerId != containerId || !menu.stillValid(sp)) return;
            menu.clickMenuButton(sp, buttonId);
            menu.broadcastChanges();
        });
    }

    /** A slot click (clicked on the server's menu, if it is still the open one and still valid); the result syncs back. */
    public void handleInventoryMouseClick(int containerId, int slotId, int button, ContainerInput input, Player player) {
        // The player is ignored; Minecraft first clicks the client's menu locally, here nothing is
        // predicted.
        ServerPlayer sp = connection.serverPlayer();
        sp.level().getServer().execute(() -> {
            AbstractContainerMenu menu = sp.containerMenu;
            if (menu.containerId != containerId || !menu.stillValid(sp)) return;
            menu.clicked(slotId, button, input, sp);
            menu.broadcastChanges();
        });
    }
}
