package com.dradavio.menu;

import com.dradavio.blockentity.StockRequesterBlockEntity;
import com.dradavio.init.ModDataComponents;
import com.dradavio.init.ModMenus;
import com.dradavio.items.FluidGhostItem;
import com.dradavio.system.Transfers;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Nine ghost slots of a stock requester. Each ghost may carry a keep threshold, set through
 * {@link #setKeep}, and can be toggled between a fluid ghost and the bucket item of its fluid.
 */
public class StockRequesterMenu extends GolemMenu {
    public static final int IMAGE_WIDTH = 176;
    public static final int IMAGE_HEIGHT = 166;

    /** Top-left of the ghost grid, in screen pixels. */
    public static final int GRID_X = 62;
    public static final int GRID_Y = 20;

    private final Container filters;
    private final ContainerData data;
    private final BlockPos devicePos;

    /** Keep amount that toggles the ghost between fluid and bucket-item presentation. */
    public static final int TOGGLE_FLUID = -2;

    public static StockRequesterMenu fromNetwork(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        // The client-side menu gets its own nine-slot container and nine data values; only the
        // position is read from the buffer, so it must match what the server writes.
        return new StockRequesterMenu(id, inv, new SimpleContainer(StockRequesterBlockEntity.FILTER_SLOTS), new SimpleContainerData(StockRequesterBlockEntity.FILTER_SLOTS), pos);
    }

    public StockRequesterMenu(int id, Inventory inv, Container filters, ContainerData data, BlockPos devicePos) {
        super(ModMenus.STOCK_REQUESTER.get(), id);
        this.filters = filters;
        this.data = data;
        this.devicePos = devicePos;
        for (int i = 0; i < StockRequesterBlockEntity.FILTER_SLOTS; i++) {
            // Row-major 3x3 grid at 18-pixel spacing, e.g. slot 4 sits at (80, 38) and slot 8 at
            // (98, 56).
            addSlot(new GhostSlot(filters, i, GRID_X + (i % 3) * 18, GRID_Y + (i / 3) * 18));
        }
        // Set after the ghost slots and before the player slots, so the player slots follow the
        // first nine indices.
        containerSlotCount = StockRequesterBlockEntity.FILTER_SLOTS;
        addPlayerSlots(inv, 8, 84);
        addDataSlots(data);
    }

    public BlockPos getDevicePos() {
        return devicePos;
    }

    /** Status code synced for the given ghost slot, or 0 when the slot is out of range. */
    public int getSlotStatus(int slot) {
        return slot >= 0 && slot < data.getCount() ? data.get(slot) : 0;
    }

    /** Whether a ghost can swap presentation: any fluid ghost, or an item holding a fluid. */
    public static boolean fluidSwitchable(ItemStack ghost) {
        return FluidGhostItem.is(ghost) || !Transfers.fluidOf(ghost).isEmpty();
    }

    /**
     * The ghost's other presentation: a fluid ghost becomes its bucket item (keep threshold
     * divided by 1000, at least 1 when set), and a fluid-holding item becomes a fluid ghost
     * (keep threshold multiplied by 1000). Returns the ghost unchanged when no swap is possible.
     */
    private static ItemStack switched(ItemStack ghost) {
        int keep = ghost.getOrDefault(ModDataComponents.KEEP_AMOUNT.get(), 0);
        ItemStack out;
        if (FluidGhostItem.is(ghost)) {
            FluidStack fluid = FluidGhostItem.fluid(ghost);
            ItemStack bucket = new ItemStack(fluid.getFluid().getBucket());
            // A fluid without a bucket item, or a bucket that does not report a fluid back, keeps
            // the ghost unchanged rather than producing an item that could not swap back.
            if (bucket.isEmpty() || !fluidSwitchable(bucket)) {
                return ghost;
            }
            out = bucket;
            // Integer division rounds down, so 2500 becomes 2 and 999 becomes 1; an unset or
            // non-positive threshold stays unset.
            keep = keep <= 0 ? 0 : Math.max(1, keep / 1000);
        } else {
            FluidStack fluid = Transfers.fluidOf(ghost);
            if (fluid.isEmpty()) {
                return ghost;
            }
            // The fluid ghost always carries 1000 units, whatever amount the item reported.
            out = FluidGhostItem.of(fluid.copyWithAmount(1000));
            // Widened to long before multiplying, so large thresholds clamp to Integer.MAX_VALUE
            // instead of wrapping negative.
            keep = (int) Math.min(Integer.MAX_VALUE, (long) keep * 1000);
        }
        if (keep > 0) {
            out.set(ModDataComponents.KEEP_AMOUNT.get(), keep);
        }
        return out;
    }

    /**
     * Sets the ghost's keep threshold: {@link #TOGGLE_FLUID} swaps its presentation between
     * the fluid ghost and the bucket item, 0 removes the component, other negative amounts
     * clear the slot. Empty or out-of-range slots are ignored.
     */
    public void setKeep(int slot, int amount) {
        if (slot < 0 || slot >= filters.getContainerSize() || filters.getItem(slot).isEmpty()) {
            return;
        }
        if (amount == TOGGLE_FLUID) {
            filters.setItem(slot, switched(filters.getItem(slot)));
            broadcastChanges();
            return;
        }
        if (amount < 0) {
            filters.setItem(slot, ItemStack.EMPTY);
            broadcastChanges();
            return;
        }
        // The stack is copied before its component changes, and the copy is written back through
        // setItem so the container records the change.
        ItemStack f = filters.getItem(slot).copy();
        if (amount == 0) {
            f.remove(ModDataComponents.KEEP_AMOUNT.get());
        } else {
            f.set(ModDataComponents.KEEP_AMOUNT.get(), amount);
        }
        filters.setItem(slot, f);
        broadcastChanges();
    }

    @Override
    public void clicked(int slotId, int button, ContainerInput clickType, Player player) {
        if (handleGhostClick(slotId, button, clickType)) {
            return;
        }
        super.clicked(slotId, button, clickType, player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slots.get(index).getItem();
        boolean fromPlayer = index >= playerStart && index < playerEnd;
        if (fromPlayer && !stack.isEmpty()) {
            // Shift-click from the player inventory only records a filter copy; the player's stack
            // is left in place, and returning empty ends the quick-move loop.
            copyToFilter(filters, containerSlotCount, stack);
            return ItemStack.EMPTY;
        }
        return super.quickMoveStack(player, index);
    }

    @Override
    public boolean stillValid(Player player) {
        return filters.stillValid(player);
    }
}
