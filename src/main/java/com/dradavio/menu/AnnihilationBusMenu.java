package com.dradavio.menu;

import com.dradavio.blockentity.AnnihilationBusBlockEntity;
import com.dradavio.init.ModMenus;
import com.dradavio.items.UpgradeItem;
import com.dradavio.upgrade.RedstoneMode;
import com.dradavio.upgrade.UpgradeSpec;
import com.dradavio.upgrade.UpgradeType;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Container menu for the Annihilation Bus: a 3x3 filter area, one tool slot,
 * the upgrade column and the player inventory. The redstone / mode / sneak /
 * list / grown settings live in synced {@link ContainerData} and are switched
 * via menu buttons.
 */
public class AnnihilationBusMenu extends GolemMenu {

    public static final int IMAGE_WIDTH = 176;
    public static final int IMAGE_HEIGHT = 212;

    /** Filter slot column. */
    public static final int FILTER_X = 29;
    /** The tool slot position. */
    public static final int TOOL_X = 116;
    public static final int TOOL_Y = 38;
    /** Tool slot index within {@link #slots}. */
    public static final int TOOL_SLOT_INDEX = 9;

    /** Button ids (redstone cycles via button 10). */
    public static final int BUTTON_CLICK = 20;
    public static final int BUTTON_SNEAK = 21;
    public static final int BUTTON_LIST = 22;
    public static final int BUTTON_GROWN = 23;

    private final Container filters;
    /** Synced: 0 redstone, 1 mode, 2 sneak, 3 denylist, 4 grown-only. */
    private final ContainerData data;
    /**
     * Set to the slot count after the filter slots, so it matches TOOL_SLOT_INDEX only while the
     * filter container has 9 slots.
     */
    private final int toolSlot;

    /** Client constructor. */
    public static AnnihilationBusMenu client(int id, Inventory inv) {
        // Container sizes and the 5 data values must match the server menu, or slot and data sync
        // go out of step.
        return new AnnihilationBusMenu(id, inv, new SimpleContainer(AnnihilationBusBlockEntity.FILTER_SLOTS),
                new SimpleContainer(1), new SimpleContainer(UpgradeSpec.ANNIHILATION_BUS.slots()),
                new SimpleContainerData(5));
    }

    public AnnihilationBusMenu(int id, Inventory inv, Container filters, Container tool,
                               Container upgrades, ContainerData data) {
        super(ModMenus.ANNIHILATION_BUS.get(), id);
        this.filters = filters;
        this.data = data;

        // 3x3 filter belt.
        for (int i = 0; i < filters.getContainerSize(); i++) {
            // Row-major grid with an 18 px pitch: i = 4 sits at (31 + 18, 20 + 18) = (49, 38).
            addSlot(new GhostSlot(filters, i, 31 + (i % 3) * 18, 20 + (i / 3) * 18));
        }
        toolSlot = slots.size();
        addSlot(new Slot(tool, 0, TOOL_X, TOOL_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                // Anything but an upgrade card.
                return !(stack.getItem() instanceof UpgradeItem);
            }

            @Override
            public void onTake(Player player, ItemStack stack) {
                super.onTake(player, stack);
                // Whatever the tool container tracks for the old tool is dropped once it is taken
                // out.
                AnnihilationBusMenu.forget(container);
            }

            @Override
            public void setByPlayer(ItemStack newStack, ItemStack oldStack) {
                super.setByPlayer(newStack, oldStack);
                // Placing or swapping a tool also drops that state, not only taking one out.
                AnnihilationBusMenu.forget(container);
            }
        });
        // Covers the filter slots plus the tool slot; the upgrade slots and then the player slots
        // come after them.
        containerSlotCount = toolSlot + 1;
        addUpgradeSlots(upgrades, UpgradeSpec.ANNIHILATION_BUS, 181, 8);
        addPlayerSlots(inv, 8, 130);
        addDataSlots(data);
    }

    /**
     * Tell the tool container to forget its state once the player changes the
     * tool. Only the block entity's tool container supports this; other
     * containers (e.g. on the client) are ignored.
     */
    private static void forget(Container tool) {
        // On the client the tool is a plain SimpleContainer, so nothing happens there.
        if (tool instanceof AnnihilationBusBlockEntity.ToolContainer t) {
            t.forget();
        }
    }

    public RedstoneMode redstoneMode() {
        return RedstoneMode.byId(data.get(0));
    }

    public int mode() {
        return data.get(1);
    }

    public boolean sneak() {
        return data.get(2) != 0;
    }

    public boolean denyList() {
        return data.get(3) != 0;
    }

    public boolean grownOnly() {
        return data.get(4) != 0;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        switch (id) {
            case BUTTON_REDSTONE -> data.set(0, redstoneMode().next(true).ordinal());
            // Mode cycles 0 → 1 → 2 → 0.
            case BUTTON_CLICK -> data.set(1, (mode() + 1) % 3);
            case BUTTON_SNEAK -> data.set(2, sneak() ? 0 : 1);
            case BUTTON_LIST -> data.set(3, denyList() ? 0 : 1);
            case BUTTON_GROWN -> data.set(4, grownOnly() ? 0 : 1);
            default -> { return false; }
        }
        return true;
    }

    @Override
    public void clicked(int slotId, int button, ContainerInput clickType, Player player) {
        if (handleGhostClick(slotId, button, clickType)) return;
        super.clicked(slotId, button, clickType, player);
    }

    /**
     * Shift-clicking a damageable item from the player inventory fills the
     * empty tool slot. Anything else shift-clicked from the player inventory
     * is copied into the filter belt.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Out-of-range indices and empty slots move nothing.
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        boolean fromPlayer = index >= playerStart && index < playerEnd;
        if (fromPlayer && !(stack.getItem() instanceof UpgradeItem)) {
            Slot tool = slots.get(toolSlot);
            // A damageable item goes to the tool slot only while that slot is empty; otherwise it
            // falls through to the filter copy.
            if (stack.isDamageableItem() && !tool.hasItem() && tool.mayPlace(stack)) {
                // Takes no more than the tool slot accepts. split removes these from the player's
                // stack, and the rest stays in place.
                int n = Math.min(stack.getCount(), tool.getMaxStackSize(stack));
                tool.setByPlayer(stack.split(n));
                // An emptied source slot is cleared through setByPlayer; a partly used one is just
                // marked changed.
                if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
                else slot.setChanged();
                // Returning EMPTY stops the repeated shift-click handling.
                return ItemStack.EMPTY;
            }
            copyToFilter(filters, filters.getContainerSize(), stack);
            return ItemStack.EMPTY;
        }
        return super.quickMoveStack(player, index);
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu stays open only as long as the filter container allows it.
        return filters.stillValid(player);
    }

    @Override
    public boolean fuzzyActive(int slotId) {
        // Only filter slots holding an item ghost turn fuzzy, and only with a FUZZY upgrade
        // installed.
        return slotId < filters.getContainerSize() && itemGhost(slotId)
                && hasUpgrade(UpgradeType.FUZZY);
    }
}
