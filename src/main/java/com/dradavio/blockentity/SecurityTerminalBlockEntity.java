package com.dradavio.blockentity;

import com.dradavio.init.ModBlockEntities;
import com.dradavio.items.IdentityPunchCardItem;
import com.dradavio.security.SecurityPermission;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.Clearable;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Security terminal with an optional owner. The owner is always granted every
 * permission.
 * <p>
 * Slots {@link #SLOTS 0..15} hold punch cards (only {@link IdentityPunchCardItem}s
 * are accepted). A permission check scans those slots: a card bound to the
 * player that carries the permission grants it. Creative-mode operators
 * always bypass the check.
 */
public class SecurityTerminalBlockEntity extends BlockEntity implements Clearable {

    public static final int SLOTS = 16;

	@Override
	public void onLoad() {
		super.onLoad();
		// level can still be null at this point, so the recheck only runs once the terminal is in
		// a world.
		if (level != null) {
			com.dradavio.system.StaleLight.recheck(level, worldPosition);
		}
	}

    private UUID ownerId;
    private String ownerName = "";
    /**
     * The container only accepts identity punch cards, but the permission loops still check each
     * item's type.
     */
    private final OwnedContainer cards = new OwnedContainer(SLOTS, this, stack -> stack.getItem() instanceof IdentityPunchCardItem);
    private int clientCardCount;
    private boolean clientSecured;
    /**
     * This stays true while loadTag fills the cards, so setChanged calls from the container don't
     * send sync packets during loading.
     */
    private boolean loading;

    // --- client-side animation state (not synced, not saved) ---
    public float clientHeadYaw;
    public float clientFlagMix;
    public float clientDialAngle;
    /**
     * Long.MIN_VALUE marks that no animation tick has run yet.
     */
    public long clientAnimTick = Long.MIN_VALUE;

    public SecurityTerminalBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SECURITY_TERMINAL.get(), pos, state);
    }

    public void setOwner(Player player) {
        ownerId = player.getUUID();
        ownerName = player.getScoreboardName();
        setChanged();
    }

    @Nullable
    public UUID getOwnerId() {
        return ownerId;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public Container getCards() {
        return cards;
    }

    /** card count from the replicated data, valid on the client too */
    public int clientCardCount() {
        // Clients and detached instances use the synced counter; the server counts the slots
        // directly.
        return level == null || level.isClientSide() ? clientCardCount : countCards();
    }

    /** security state from the replicated data, valid on the client too */
    public boolean clientSecured() {
        return level == null || level.isClientSide() ? clientSecured : ownerId != null;
    }

    private int countCards() {
        int count = 0;
        for (int i = 0; i < cards.getContainerSize(); i++) {
            if (!cards.getItem(i).isEmpty()) count++;
        }
        return count;
    }

    /** sends an update to clients when the card count or secured state changes */
    @Override
    public void setChanged() {
        super.setChanged();
        // The update is sent only on the server, outside loading, and only when count or secured
        // has changed, which keeps updates from repeating.
        if (level != null && !level.isClientSide() && !loading) {
            int count = countCards();
            boolean secured = ownerId != null;
            if (count != clientCardCount || secured != clientSecured) {
                clientCardCount = count;
                clientSecured = secured;
                // The 3 is passed through to BlockEntities.sendUpdate.
                com.dradavio.blockentity.BlockEntities.sendUpdate(this, 3);
            }
        }
    }

    @Override
    public void clearContent() {
        BlockEntities.clearContainers(cards);
    }

    // --- access checks ---

    public boolean isOwner(Player player) {
        return ownerId != null && ownerId.equals(player.getUUID());
    }

    /**
     * Whether the player holds the given permission: the owner and players who
     * can use game-master blocks always do; anyone else needs a punch card bound
     * to them in the terminal that carries the permission.
     */
    public boolean hasPermission(Player player, SecurityPermission perm) {
        // Checks run in this order: owner, then game-master rights, then cards, so the owner needs
        // no card.
        if (isOwner(player)) return true;
        // creative-mode operators are never locked out
        if (player.canUseGameMasterBlocks()) return true;
        UUID uuid = player.getUUID();
        for (int i = 0; i < cards.getContainerSize(); i++) {
            ItemStack card = cards.getItem(i);
            if (card.isEmpty() || !(card.getItem() instanceof IdentityPunchCardItem)) continue;
            if (!IdentityPunchCardItem.isBound(card)) continue;
            // The card's bound owner must match the player; holding someone else's card grants
            // nothing.
            if (!uuid.equals(IdentityPunchCardItem.getOwnerId(card))) continue;
            int perms = IdentityPunchCardItem.getPermissions(card);
            if (perm.test(perms)) return true;
        }
        return false;
    }

    // --- punch-card housekeeping ---

    /** toggles one permission on the bound card in the given slot */
    public void togglePermission(int slot, SecurityPermission perm) {
        if (slot < 0 || slot >= cards.getContainerSize()) return;
        ItemStack card = cards.getItem(slot);
        if (card.isEmpty() || !(card.getItem() instanceof IdentityPunchCardItem)) return;
        if (!IdentityPunchCardItem.isBound(card)) return;
        int perms = IdentityPunchCardItem.getPermissions(card);
        // XOR flips only this permission's bits and leaves the others as they were.
        int toggled = perms ^ perm.mask;
        IdentityPunchCardItem.setPermissions(card, toggled);
        // Writing the stack back makes the container register the change.
        cards.setItem(slot, card);
        setChanged();
    }

	@Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        BlockEntities.onPreRemove(this, pos, state);
    }

    // --- persistence / sync ---

    // Save/load glue. See BlockEntities.
    @Override
    protected void saveAdditional(net.minecraft.world.level.storage.ValueOutput output) {
        super.saveAdditional(output);
        BlockEntities.save(this, output, this::saveTag);
    }

    @Override
    protected void loadAdditional(net.minecraft.world.level.storage.ValueInput input) {
        super.loadAdditional(input);
        BlockEntities.load(input, this::loadTag);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // These values are computed here rather than read from the cached client fields, so a full
        // update tag always reflects the current server state.
        tag.putInt("ClientCardCount", countCards());
        tag.putBoolean("ClientSecured", ownerId != null);
        return tag;
    }

	@Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    public void handleUpdateTag(net.minecraft.world.level.storage.ValueInput in) {
        BlockEntities.load(in, this::loadClientTag);
    }

    public void onDataPacket(net.minecraft.network.Connection net, net.minecraft.world.level.storage.ValueInput in) {
        handleUpdateTag(in);
    }

    protected void saveTag(CompoundTag tag, HolderLookup.Provider registries) {
        // An unowned terminal writes no OwnerId, and that is what makes it load as unsecured.
        if (ownerId != null) tag.putString("OwnerId", ownerId.toString());
        tag.putString("OwnerName", ownerName);
        tag.put("Cards", cards.createTag(registries));
    }

    protected void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        loading = true;
        try {
            // ownerId is cleared first so that a missing or malformed OwnerId loads as unowned
            // instead of keeping the old owner.
            ownerId = null;
            tag.getString("OwnerId").ifPresent(s -> {
                try {
                    ownerId = UUID.fromString(s);
                } catch (Exception ignored) {
                }
            });
            ownerName = tag.getStringOr("OwnerName", "");
            cards.fromTag(tag.getListOrEmpty("Cards"), registries);
        } finally {
            loading = false;
        }
        // The cached values are filled in after loading, so the next setChanged only sends an
        // update on a real change.
        clientCardCount = countCards();
        clientSecured = ownerId != null;
    }

    private void loadClientTag(CompoundTag tag) {
        // Missing fields are read as zero cards and unsecured.
        clientCardCount = tag.getIntOr("ClientCardCount", 0);
        clientSecured = tag.getBooleanOr("ClientSecured", false);
    }
}
