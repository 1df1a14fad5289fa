/*
 * Backs the screen of a security terminal that holds identity punch cards and lets a managing
 * player flip permission bits on them. The server builds the menu around the terminal's card
 * container, while the client builds it in fromNetwork from the device position and owner details
 * in the open buffer plus an empty container. togglePermission is the only write path. It and
 * stillValid share the canManage rule, so a player who loses management rights can neither edit
 * cards nor keep the menu open.
 */
package com.dradavio.menu;

import com.dradavio.blockentity.SecurityTerminalBlockEntity;
import com.dradavio.init.ModMenus;
import com.dradavio.items.IdentityPunchCardItem;
import com.dradavio.security.SecurityPermission;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Menu of the Security Terminal: sixteen identity punch-card slots in two
 * rows, whose permission bits a managing player can toggle per card.
 */
public class SecurityTerminalMenu extends GolemMenu {

    public static final int IMAGE_WIDTH = 176;
    public static final int IMAGE_HEIGHT = 196;

    private final Container cards;
    private final BlockPos devicePos;
    @Nullable
    private final UUID ownerId;
    private final String ownerName;

    /**
     * Reads position, an owner-present flag, the owner UUID only when that flag is true, then the
     * name; whatever writes the open buffer must use this exact order.
     */
    public static SecurityTerminalMenu fromNetwork(final int id, final Inventory inv, final RegistryFriendlyByteBuf buf) {
        final BlockPos pos = buf.readBlockPos();
        final boolean hasOwner = buf.readBoolean();
        final UUID owner = hasOwner ? buf.readUUID() : null;
        final String name = buf.readUtf();
        // The client starts with an empty card container; the card items arrive through the normal
        // slot sync.
        return new SecurityTerminalMenu(id, inv, new SimpleContainer(SecurityTerminalBlockEntity.SLOTS), pos, owner, name);
    }

    public SecurityTerminalMenu(final int id, final Inventory inv, final Container cards,
                                final BlockPos devicePos, @Nullable final UUID ownerId, final String ownerName) {
        super(ModMenus.SECURITY_TERMINAL.get(), id);
        this.cards = cards;
        this.devicePos = devicePos;
        this.ownerId = ownerId;
        this.ownerName = ownerName;

        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 8; col++) {
                // Slots are numbered row by row, so row 1, column 3 is container index 11, drawn
                // at x 70, y 42.
                final int index = row * 8 + col;
                addSlot(new Slot(cards, index, 16 + col * 18, 22 + row * 20) {
                    @Override
                    public boolean mayPlace(final ItemStack stack) {
                        return stack.getItem() instanceof IdentityPunchCardItem;
                    }
                });
            }
        }
        // Taken from the container rather than from the sixteen slots added above.
        containerSlotCount = cards.getContainerSize();
        addPlayerSlots(inv, 8, 114);
    }

    public BlockPos getDevicePos() { return devicePos; }

    @Nullable
    public UUID getOwnerId() { return ownerId; }

    public String getOwnerName() { return ownerName; }

    public Container getCards() { return cards; }

    private boolean canManage(final Player player) {
        // A terminal with no owner can be managed by anyone.
        return this.ownerId == null || this.ownerId.equals(player.getUUID()) || player.canUseGameMasterBlocks();
    }

    /** Toggles permission bits on the bound card in {@code slot}. */
    public void togglePermission(final Player player, final int slot, final int permMask) {
        // Requests with no bit inside ALL, or with a slot outside the container, are dropped
        // without any change.
        if (!canManage(player) || (permMask & SecurityPermission.ALL) == 0
                || slot < 0 || slot >= this.cards.getContainerSize()) return;
        final ItemStack card = this.cards.getItem(slot);
        if (card.isEmpty() || !(card.getItem() instanceof IdentityPunchCardItem)
                || !IdentityPunchCardItem.isBound(card)) return;
        int perms = IdentityPunchCardItem.getPermissions(card);
        // XOR flips only the requested bits, and the ALL mask clears any stray bits. For example,
        // perms 0101 with mask 0011 gives 0110.
        perms = (perms ^ permMask) & SecurityPermission.ALL;
        IdentityPunchCardItem.setPermissions(card, perms);
        // Writes the changed stack back so the container registers the change before
        // broadcastChanges syncs it.
        this.cards.setItem(slot, card);
        broadcastChanges();
    }

    @Override
    public boolean stillValid(final Player player) {
        return canManage(player) && this.cards.stillValid(player);
    }
}
