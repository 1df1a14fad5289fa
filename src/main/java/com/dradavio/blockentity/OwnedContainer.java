/*
 * A container bound to one block entity. Every change also marks the owner dirty, and a menu stays
 * valid only while the player is in the same level, within 8 blocks and, for network blocks,
 * allowed to build there. Item placement goes through the supplied filter. createTag/fromTag store
 * non-empty slots as a list of item tags, each carrying a Slot index.
 */
package com.dradavio.blockentity;

import com.dradavio.blocks.SecurityTerminalBlock;
import com.dradavio.menu.GolemMenu;
import com.dradavio.system.GolemNode;
import com.dradavio.system.NbtBridge;

import java.util.function.Predicate;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

public class OwnedContainer extends ListeningContainer {
    private final BlockEntity owner;
    private final Predicate<ItemStack> filter;

    public OwnedContainer(int size, BlockEntity owner, Predicate<ItemStack> filter) {
        super(size);
        this.owner = owner;
        this.filter = filter;
    }

    public BlockEntity owner() {
        return owner;
    }

    @Override
    public void setChanged() {
        super.setChanged();
        // Marking the owner is what gets inventory edits saved with the block entity.
        owner.setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        if (owner.isRemoved() || owner.getLevel() != player.level()) {
            return false;
        }
        // 64.0 is 8 squared, measured from the block's centre.
        if (player.distanceToSqr(owner.getBlockPos().getX() + 0.5, owner.getBlockPos().getY() + 0.5, owner.getBlockPos().getZ() + 0.5) > 64.0) {
            return false;
        }
        // Network blocks other than security terminals require build permission.
        Block block = owner.getBlockState().getBlock();
        if (block instanceof GolemNode
                && !(block instanceof com.dradavio.blocks.SecurityTerminalBlock)
                && !GolemMenu.hasBuildPermission(player, owner.getLevel(), owner.getBlockPos())) {
            return false;
        }
        return true;
    }

    /**
     * The filter sees only the stack, so the same rule applies to every slot.
     */
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return filter.test(stack);
    }

    public ListTag createTag(HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack stack = getItem(i);
            if (!stack.isEmpty()) {
                CompoundTag entry = new CompoundTag();
                // A byte holds at most 127, so larger containers switch to an int Slot. For
                // example, size 200 and slot 150 is written with putInt.
                if (getContainerSize() > 127) {
                    entry.putInt("Slot", i);
                } else {
                    entry.putByte("Slot", (byte) i);
                }
                list.add(NbtBridge.saveItemInto(stack, registries, entry));
            }
        }
        return list;
    }

    public void fromTag(ListTag tag, HolderLookup.Provider registries) {
        // Clearing first keeps stale stacks from surviving a load of a shorter list.
        clearContent();
        for (int i = 0; i < tag.size(); i++) {
            CompoundTag entry = tag.getCompoundOrEmpty(i);
            ItemStack stack = NbtBridge.loadItem(registries, entry).orElse(ItemStack.EMPTY);
            if (!stack.isEmpty()) {
                int slot = entry.contains("Slot") ? entry.getIntOr("Slot", -1) : -1;
                // Entries whose Slot is missing, out of range or already filled fall back to
                // addItem. With two entries both at Slot 3, the second is added to the first free
                // place instead of overwriting.
                if (slot < 0 || slot >= getContainerSize() || !getItem(slot).isEmpty()) {
                    addItem(stack);
                } else {
                    setItem(slot, stack);
                }
            }
        }
    }
}
