package com.dradavio.menu;

import com.dradavio.blockentity.TelegraphBlockEntity;
import com.dradavio.init.ModBlocks;
import com.dradavio.init.ModMenus;
import com.dradavio.items.TelegraphLinkCardItem;
import com.dradavio.items.TelegraphRangeCardItem;
import com.dradavio.system.TelegraphLinks;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Telegraph menu with three card slots: a range card, a write slot and a memory slot for link
 * cards. Shift-click sends a linked card that differs from the write card into an empty memory
 * slot; other link cards are stacked onto the write slot.
 */
public class TelegraphMenu extends GolemMenu {
    public static final int IMAGE_WIDTH = 176;
    public static final int IMAGE_HEIGHT = 214;

    public static final int SLOT_Y = 32;
    public static final int RANGE_X = 22;
    public static final int WRITE_X = 80;
    public static final int MEMORY_X = 138;

    /** Button id that resets the block entity. */
    public static final int BUTTON_RESET = 1;

    /** Null on the client side. */
    @Nullable
    private final TelegraphBlockEntity be;
    private final Container cards;
    private final ContainerData data;
    private final ContainerLevelAccess access;

    public static TelegraphMenu fromNetwork(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // The position is read only to consume the buffer; the client menu has no block entity and
        // its access never reaches a world.
        buf.readBlockPos();
        return new TelegraphMenu(id, inv, null, new SimpleContainer(3), new SimpleContainerData(3),
                ContainerLevelAccess.NULL);
    }

    public TelegraphMenu(int id, Inventory inv, @Nullable TelegraphBlockEntity be, Container cards,
                         ContainerData data, ContainerLevelAccess access) {
        super(ModMenus.TELEGRAPH.get(), id);
        this.be = be;
        this.cards = cards;
        this.data = data;
        this.access = access;
        addSlot(new CardSlot(cards, TelegraphBlockEntity.SLOT_RANGE, RANGE_X, SLOT_Y));
        addSlot(new CardSlot(cards, TelegraphBlockEntity.SLOT_WRITE, WRITE_X, SLOT_Y));
        addSlot(new CardSlot(cards, TelegraphBlockEntity.SLOT_MEMORY, MEMORY_X, SLOT_Y));
        containerSlotCount = 3;
        addPlayerSlots(inv, 8, 132);
        addDataSlots(data);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) {
            return ItemStack.EMPTY;
        }
        Slot from = slots.get(index);
        // Container slots and anything that is not a link card take the default quick-move path.
        if (index < containerSlotCount || from == null || !TelegraphLinkCardItem.isCard(from.getItem())) {
            return super.quickMoveStack(player, index);
        }
        ItemStack stack = from.getItem();
        ItemStack copy = stack.copy();
        Slot write = slots.get(TelegraphBlockEntity.SLOT_WRITE);
        Slot memory = slots.get(TelegraphBlockEntity.SLOT_MEMORY);

        // A null link means an unlinked card, which always goes to the write slot.
        if (TelegraphLinkCardItem.link(stack) != null
                && !ItemStack.isSameItemSameComponents(stack, write.getItem())) {
            // A linked card that differs from the write card goes into an empty memory slot.
            if (!memory.hasItem() && memory.mayPlace(stack)) {
                // Only one card moves into memory, since that slot holds a single card.
                memory.setByPlayer(stack.split(1));
            }
        } else {
            // Otherwise it stacks onto the write slot.
            addToWrite(write, stack, stack.getCount());
        }
        // The untouched copy is passed along so the caller can compare it with what remains of the
        // stack.
        return finishQuickMove(from, stack, copy, player);
    }

    /**
     * Clicking the occupied write slot with a different link card adds the carried cards to it:
     * all of them on left click, one on right click.
     */
    @Override
    public void clicked(int slotId, int button, ContainerInput type, Player player) {
        // Only plain left or right pickups on the write slot are intercepted; other clicks and
        // slots follow the default behaviour.
        if (slotId == TelegraphBlockEntity.SLOT_WRITE && type == ContainerInput.PICKUP && (button == 0 || button == 1)) {
            Slot write = slots.get(slotId);
            ItemStack carried = getCarried();
            if (write.hasItem() && TelegraphLinkCardItem.isCard(carried)
                    && !ItemStack.isSameItemSameComponents(carried, write.getItem())
                    && addToWrite(write, carried, button == 0 ? carried.getCount() : 1)) {
                if (carried.isEmpty()) {
                    // Clears the cursor once the stack has been used up.
                    setCarried(ItemStack.EMPTY);
                }
                return;
            }
        }
        super.clicked(slotId, button, type, player);
    }

    /** Grows the write slot's stack from {@code stack} by up to {@code count}, never over its limit. */
    private static boolean addToWrite(Slot write, ItemStack stack, int count) {
        if (!write.mayPlace(stack)) {
            return false;
        }
        ItemStack there = write.getItem();
        // The amount moved is the smallest of the request, the available count and the free room,
        // e.g. 10 requested, 7 carried and 12 of 16 in the slot moves 4.
        int moved = Math.min(count, Math.min(stack.getCount(), write.getMaxStackSize(stack) - there.getCount()));
        if (moved <= 0) {
            return false;
        }
        if (there.isEmpty()) {
            // An empty slot takes a split of the stack, so the cursor or source stack shrinks by
            // the same amount.
            write.setByPlayer(stack.split(moved));
        } else {
            there.grow(moved);
            stack.shrink(moved);
            write.setChanged();
        }
        return true;
    }

    /**
     * Range card only in the range slot; link cards in the write or memory slot, each only
     * while the other of the two is empty.
     */
    private class CardSlot extends Slot {
        CardSlot(Container container, int index, int x, int y) {
            super(container, index, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return switch (getContainerSlot()) {
                case TelegraphBlockEntity.SLOT_RANGE -> stack.getItem() instanceof TelegraphRangeCardItem;
                // The write and memory slots exclude each other, so at most one of them holds a
                // link card.
                case TelegraphBlockEntity.SLOT_WRITE -> TelegraphLinkCardItem.isCard(stack) && cards.getItem(TelegraphBlockEntity.SLOT_MEMORY).isEmpty();
                default -> TelegraphLinkCardItem.isCard(stack) && cards.getItem(TelegraphBlockEntity.SLOT_WRITE).isEmpty();
            };
        }

        /** The write slot stacks up to 16; the other slots hold a single card. */
        @Override
        public int getMaxStackSize() {
            return getContainerSlot() == TelegraphBlockEntity.SLOT_WRITE ? TelegraphBlockEntity.WRITE_STACK : 1;
        }

        @Override
        public int getMaxStackSize(ItemStack stack) {
            // Also limited by the item's own stack size, so a card that stacks to 1 never exceeds
            // 1 in the write slot.
            return Math.min(getMaxStackSize(), stack.getMaxStackSize());
        }
    }

    /** True when this link slot is empty while the other link slot is occupied. */
    public boolean blocked(int slot) {
        int other = slot == TelegraphBlockEntity.SLOT_WRITE ? TelegraphBlockEntity.SLOT_MEMORY : TelegraphBlockEntity.SLOT_WRITE;
        // The range slot, index 0, is never blocked.
        return slot != TelegraphBlockEntity.SLOT_RANGE && cards.getItem(slot).isEmpty() && !cards.getItem(other).isEmpty();
    }

    public ItemStack slotItem(int slot) {
        return slot >= 0 && slot < cards.getContainerSize() ? cards.getItem(slot) : ItemStack.EMPTY;
    }

    public TelegraphLinks.Status status() {
        TelegraphLinks.Status[] all = TelegraphLinks.Status.values();
        // The synced value is clamped into the enum's range, so an out-of-range value shows the
        // first or last status instead of throwing.
        return all[Math.max(0, Math.min(all.length - 1, data.get(0)))];
    }

    public int receivers() {
        return data.get(1);
    }

    public boolean active() {
        return data.get(2) != 0;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (id == BUTTON_RESET && be != null && !be.isRemoved()) {
            be.reset();
            return true;
        }
        return false;
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValidNetwork(access, player, ModBlocks.CRYO_SOURCE_TELEGRAPH.get());
    }
}
