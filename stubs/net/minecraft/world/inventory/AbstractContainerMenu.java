// Stand-in for net.minecraft.world.inventory.AbstractContainerMenu (a menu: slots, carried stack, clicks, shift-moves,
// synced data): real and small, following the game's click rules; changes go to a ContainerSynchronizer when one is set.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    public final NonNullList<Slot> slots = NonNullList.create();
    private final NonNullList<ItemStack> remoteSlots = NonNullList.create();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final List<Integer> remoteDataSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    private ItemStack remoteCarried = ItemStack.EMPTY;
    private int stateId;
    @Nullable
    private final MenuType<?> menuType;
    public final int containerId;
    private int quickcraftType = -1;
    private int quickcraftStatus;
    private final Set<Slot> quickcraftSlots = new HashSet<>();
    @Nullable
    private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected static void checkContainerSize(Container container, int minSize) {
        if (container.getContainerSize() < minSize)
            throw new IllegalArgumentException("Container size " + container.getContainerSize() + " is smaller than expected " + minSize);
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        remoteSlots.add(ItemStack.EMPTY);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot dataSlot) {
        dataSlots.add(dataSlot);
        remoteDataSlots.add(0);
        return dataSlot;
    }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) addDataSlot(DataSlot.forContainer(data, i));
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    /** Server side: where changes go (the launcher's openMenu sets it); sends everything once. */
    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        sendAllDataToRemote();
    }

    public void sendAllDataToRemote() {
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < slots.size(); i++) {
            ItemStack copy = slots.get(i).getItem().copy();
            remoteSlots.set(i, copy);
            items.add(copy);
        }
        remoteCarried = carried.copy();
        int[] data = new int[dataSlots.size()];
        for (int i = 0; i < dataSlots.size(); i++) {
            int value = dataSlots.get(i).get();
            remoteDataSlots.set(i, value);
            data[i] = (short) value;
        }
        if (synchronizer != null) synchronizer.sendInitialData(this, items, remoteCarried.copy(), data);
    }

    /** Sends what changed since the last call to the synchronizer (slots, carried stack, data slots). */
    public void broadcastChanges() {
        // Only the synchronizer hears about changes; this stub keeps no container listeners, which
        // the game also notifies of each changed slot and data value.
        for (int i = 0; i < slots.size(); i++) {
            ItemStack current = slots.get(i).getItem();
            if (!ItemStack.matches(remoteSlots.get(i), current)) {
                ItemStack copy = current.copy();
                remoteSlots.set(i, copy);
                if (synchronizer != null) synchronizer.sendSlotChange(this, i, copy.copy());
            }
        }
        if (!ItemStack.matches(remoteCarried, carried)) {
            remoteCarried = carried.copy();
            if (synchronizer != null) synchronizer.sendCarriedChange(this, remoteCarried.copy());
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            DataSlot slot = dataSlots.get(i);
            int value = slot.get();
            slot.checkAndClearUpdateFlag();
            if (remoteDataSlots.get(i) != value) {
                remoteDataSlots.set(i, value);
                if (synchronizer != null) synchronizer.sendDataChange(this, i, (short) value);
            }
        }
    }

    public void setRemoteSlot(int slot, ItemStack stack) {
        remoteSlots.set(slot, stack.copy());
    }

    public int incrementStateId() {
        stateId = (stateId + 1) & 32767;
        return stateId;
    }

    /** Client side: a synced data value arrived. */
    public void setData(int id, int value) {
        dataSlots.get(id).set(value);
    }

    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    protected static boolean stillValid(ContainerLevelAccess access, Player player, Block block) {
        return access.evaluate((level, pos) -> level.getBlockState(pos).is(block)
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0, true);
    }

    public void slotsChanged(Container container) {
        broadcastChanges();
    }

    /** The menu closes: a stack still on the cursor goes back to the inventory (server side). */
    public void removed(Player player) {
        // The stack always goes back into the inventory here, whereas the game drops it instead
        // when the player has been removed or has disconnected.
        if (player instanceof ServerPlayer && !carried.isEmpty()) {
            player.getInventory().placeItemBackInInventory(carried);
            setCarried(ItemStack.EMPTY);
        }
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        carried = stack;
    }

    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        return true;
    }

    public boolean canDragTo(Slot slot) {
        return true;
    }

    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        // A failing click is rethrown here as an IllegalStateException naming the menu, slot,
        // button and input, where the game builds a crash report and throws a ReportedException.
        try {
            doClick(slotId, button, input, player);
        } catch (RuntimeException e) {
            throw new IllegalStateException("Container click failed: menu " + getClass().getName() + ", slot " + slotId
                    + ", button " + button + ", " + input, e);
        }
    }

    private static boolean creative(Player player) {
        return player.getAbilities().instabuild;
    }

    private static boolean sameItem(ItemStack a, ItemStack b) {
        return !a.isEmpty() && !b.isEmpty() && a.getItem() == b.getItem();
    }

    private void doClick(int slotId, int button, ContainerInput input, Player player) {
        Inventory inventory = player.getInventory();
        if (input == ContainerInput.QUICK_CRAFT) {
            quickCraft(slotId, button, player);
            return;
        }
        if (quickcraftStatus != 0) {
            resetQuickCraft();
            return;
        }
        if ((input == ContainerInput.PICKUP || input == ContainerInput.QUICK_MOVE) && (button == 0 || button == 1)) {
            boolean primary = button == 0;
            if (slotId == SLOT_CLICKED_OUTSIDE) {
                if (!carried.isEmpty()) {
                    if (primary) {
                        player.drop(carried, true);
                        carried = ItemStack.EMPTY;
                    } else {
                        player.drop(carried.split(1), true);
                    }
                }
            } else if (input == ContainerInput.QUICK_MOVE) {
                if (slotId < 0) return;
                Slot slot = slots.get(slotId);
                if (!slot.mayPickup(player)) return;
                ItemStack moved = quickMoveStack(player, slotId);
                while (!moved.isEmpty() && sameItem(slot.getItem(), moved)) moved = quickMoveStack(player, slotId);
            } else {
                if (slotId < 0) return;
                pickup(slots.get(slotId), primary, player);
            }
        } else if (input == ContainerInput.SWAP && (button >= 0 && button < 9 || button == 40)) {
            swap(slots.get(slotId), inventory, button, player);
        } else if (input == ContainerInput.CLONE && creative(player) && carried.isEmpty() && slotId >= 0) {
            Slot slot = slots.get(slotId);
            if (slot.hasItem()) setCarried(slot.getItem().copyWithCount(slot.getItem().getMaxStackSize()));
        } else if (input == ContainerInput.THROW && carried.isEmpty() && slotId >= 0) {
            Slot slot = slots.get(slotId);
            ItemStack thrown = slot.safeTake(button == 0 ? 1 : slot.getItem().getCount(), Integer.MAX_VALUE, player);
            player.drop(thrown, true);
            if (button == 1) {
                while (!thrown.isEmpty() && sameItem(slot.getItem(), thrown)) {
                    thrown = slot.safeTake(slot.getItem().getCount(), Integer.MAX_VALUE, player);
                    player.drop(thrown, true);
                }
            }
        } else if (input == ContainerInput.PICKUP_ALL && slotId >= 0) {
            Slot clickedSlot = slots.get(slotId);
            if (!carried.isEmpty() && (!clickedSlot.hasItem() || !clickedSlot.mayPickup(player))) {
                int start = button == 0 ? 0 : slots.size() - 1;
                int step = button == 0 ? 1 : -1;
                for (int pass = 0; pass < 2; pass++) {
                    for (int i = start; i >= 0 && i < slots.size() && carried.getCount() < carried.getMaxStackSize(); i += step) {
                        Slot slot = slots.get(i);
                        if (slot.hasItem() && canItemQuickReplace(slot, carried, true) && slot.mayPickup(player)
                                && canTakeItemForPickAll(carried, slot)) {
                            ItemStack in = slot.getItem();
                            if (pass != 0 || in.getCount() != in.getMaxStackSize()) {
                                ItemStack taken = slot.safeTake(in.getCount(), carried.getMaxStackSize() - carried.getCount(), player);
                                carried.grow(taken.getCount());
                            }
                        }
                    }
                }
            }
        }
    }

    private void pickup(Slot slot, boolean primary, Player player) {
        ItemStack inSlot = slot.getItem();
        ItemStack held = getCarried();
        if (inSlot.isEmpty()) {
            if (!held.isEmpty()) setCarried(slot.safeInsert(held, primary ? held.getCount() : 1));
        } else if (slot.mayPickup(player)) {
            if (held.isEmpty()) {
                int count = primary ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
                Optional<ItemStack> taken = slot.tryRemove(count, Integer.MAX_VALUE, player);
                taken.ifPresent(stack -> {
                    setCarried(stack);
                    slot.onTake(player, stack);
                });
            } else if (slot.mayPlace(held)) {
                if (ItemStack.isSameItemSameComponents(inSlot, held)) {
                    setCarried(slot.safeInsert(held, primary ? held.getCount() : 1));
                } else if (held.getCount() <= slot.getMaxStackSize(held)) {
                    setCarried(inSlot);
                    slot.setByPlayer(held);
                }
            } else if (ItemStack.isSameItemSameComponents(inSlot, held)) {
                Optional<ItemStack> taken = slot.tryRemove(inSlot.getCount(), held.getMaxStackSize() - held.getCount(), player);
                taken.ifPresent(stack -> {
                    held.grow(stack.getCount());
                    slot.onTake(player, stack);
                });
            }
        }
        slot.setChanged();
    }

    private void swap(Slot slot, Inventory inventory, int button, Player player) {
        ItemStack source = inventory.getItem(button);
        ItemStack inSlot = slot.getItem();
        if (source.isEmpty() && inSlot.isEmpty()) return;
        if (source.isEmpty()) {
            if (slot.mayPickup(player)) {
                inventory.setItem(button, inSlot);
                slot.setByPlayer(ItemStack.EMPTY);
                slot.onTake(player, inSlot);
            }
        } else if (inSlot.isEmpty()) {
            if (slot.mayPlace(source)) {
                int max = slot.getMaxStackSize(source);
                if (source.getCount() > max) {
                    slot.setByPlayer(source.split(max));
                } else {
                    inventory.setItem(button, ItemStack.EMPTY);
                    slot.setByPlayer(source);
                }
            }
        } else if (slot.mayPickup(player) && slot.mayPlace(source)) {
            int max = slot.getMaxStackSize(source);
            if (source.getCount() > max) {
                slot.setByPlayer(source.split(max));
                slot.onTake(player, inSlot);
                if (!inventory.add(inSlot)) player.drop(inSlot, true);
            } else {
                inventory.setItem(button, inSlot);
                slot.setByPlayer(source);
                slot.onTake(player, inSlot);
            }
        }
    }

    /** Dragging a stack over slots: header 0 starts (type = button >> 2: 0 even split, 1 one each, 2 creative full), 1 adds a slot, 2 ends. */
    private void quickCraft(int slotId, int button, Player player) {
        int previous = quickcraftStatus;
        quickcraftStatus = button & 3;
        if ((previous != 1 || quickcraftStatus != 2) && previous != quickcraftStatus) {
            resetQuickCraft();
        } else if (carried.isEmpty()) {
            resetQuickCraft();
        } else if (quickcraftStatus == 0) {
            quickcraftType = (button >> 2) & 3;
            if (quickcraftType == 0 || quickcraftType == 1 || quickcraftType == 2 && creative(player)) {
                quickcraftStatus = 1;
                quickcraftSlots.clear();
            } else {
                resetQuickCraft();
            }
        } else if (quickcraftStatus == 1) {
            if (slotId < 0 || slotId >= slots.size()) return;
            Slot slot = slots.get(slotId);
            if (canItemQuickReplace(slot, carried, true) && slot.mayPlace(carried)
                    && (quickcraftType == 2 || carried.getCount() > quickcraftSlots.size()) && canDragTo(slot))
                quickcraftSlots.add(slot);
        } else if (quickcraftStatus == 2) {
            if (!quickcraftSlots.isEmpty()) {
                if (quickcraftSlots.size() == 1) {
                    int index = quickcraftSlots.iterator().next().index;
                    int type = quickcraftType;
                    resetQuickCraft();
                    doClick(index, type, ContainerInput.PICKUP, player);
                    return;
                }
                ItemStack template = carried.copy();
                int remaining = carried.getCount();
                List<Slot> targets = new ArrayList<>(quickcraftSlots);
                targets.sort((a, b) -> Integer.compare(a.index, b.index));
                int each = quickcraftType == 0 ? template.getCount() / targets.size()
                        : quickcraftType == 1 ? 1 : template.getMaxStackSize();
                for (Slot slot : targets) {
                    if (canItemQuickReplace(slot, carried, true) && slot.mayPlace(carried)
                            && (quickcraftType == 2 || carried.getCount() >= targets.size()) && canDragTo(slot)) {
                        int had = slot.hasItem() ? slot.getItem().getCount() : 0;
                        int max = Math.min(template.getMaxStackSize(), slot.getMaxStackSize(template));
                        int now = Math.min(each + had, max);
                        remaining -= now - had;
                        slot.setByPlayer(template.copyWithCount(now));
                    }
                }
                template.setCount(remaining);
                carried = template;
            }
            resetQuickCraft();
        } else {
            resetQuickCraft();
        }
    }

    protected void resetQuickCraft() {
        quickcraftStatus = 0;
        quickcraftSlots.clear();
    }

    public static boolean canItemQuickReplace(@Nullable Slot slot, ItemStack stack, boolean stackSizeMatters) {
        boolean empty = slot == null || !slot.hasItem();
        if (!empty && ItemStack.isSameItemSameComponents(stack, slot.getItem()))
            return slot.getItem().getCount() + (stackSizeMatters ? 0 : stack.getCount()) <= stack.getMaxStackSize();
        return empty;
    }

    /** Moves the stack into slots [startIndex, endIndex): first tops up matching stacks, then the first empty slot that takes it. */
    protected boolean moveItemStackTo(ItemStack stack, int startIndex, int endIndex, boolean reverseDirection) {
        boolean moved = false;
        int i = reverseDirection ? endIndex - 1 : startIndex;
        if (stack.isStackable()) {
            while (!stack.isEmpty() && (reverseDirection ? i >= startIndex : i < endIndex)) {
                Slot slot = slots.get(i);
                ItemStack target = slot.getItem();
                if (!target.isEmpty() && ItemStack.isSameItemSameComponents(stack, target)) {
                    int total = target.getCount() + stack.getCount();
                    int max = slot.getMaxStackSize(target);
                    if (total <= max) {
                        stack.setCount(0);
                        target.setCount(total);
                        slot.setChanged();
                        moved = true;
                    } else if (target.getCount() < max) {
                        stack.shrink(max - target.getCount());
                        target.setCount(max);
                        slot.setChanged();
                        moved = true;
                    }
                }
                i += reverseDirection ? -1 : 1;
            }
        }
        if (!stack.isEmpty()) {
            i = reverseDirection ? endIndex - 1 : startIndex;
            while (reverseDirection ? i >= startIndex : i < endIndex) {
                Slot slot = slots.get(i);
                if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                    int max = slot.getMaxStackSize(stack);
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), max)));
                    slot.setChanged();
                    moved = true;
                    break;
                }
                i += reverseDirection ? -1 : 1;
            }
        }
        return moved;
    }
}
