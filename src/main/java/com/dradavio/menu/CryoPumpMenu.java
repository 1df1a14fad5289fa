package com.dradavio.menu;

import com.dradavio.init.ModBlocks;
import com.dradavio.init.ModMenus;
import com.dradavio.system.CryoPumpMath;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The cryo pump's menu: one catalyst slot plus the player inventory, with the water
 * pair and both charge gauges synced over the ContainerData.
 */
public class CryoPumpMenu extends GolemMenu {

    public static final int IMAGE_WIDTH = 176;
    public static final int IMAGE_HEIGHT = 166;
    /**
     * Six synced ints: water, water capacity, catalyst charge, catalyst max, status, rate. Index
     * order must match the server-side data and the getters below.
     */
    public static final int DATA_COUNT = 6;

    /** Position of the catalyst slot. */
    public static final int CATALYST_X = 80;
    public static final int CATALYST_Y = 34;

    /** Top-left of the player inventory block. */
    public static final int PLAYER_INV_X = 8;
    public static final int PLAYER_INV_Y = 84;

    private final ContainerLevelAccess access;
    private final ContainerData data;

    /** Client-side factory: a lone empty catalyst slot + all-zero sync. */
    public static CryoPumpMenu fromNetwork(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // Size 1 and DATA_COUNT must equal the server container and data, or slot and data-slot
        // indices drift between client and server.
        return new CryoPumpMenu(id, inv, new SimpleContainer(1), new SimpleContainerData(DATA_COUNT),
                ContainerLevelAccess.NULL);
    }

    public CryoPumpMenu(int id, Inventory inv, Container catalyst, ContainerData data,
            ContainerLevelAccess access) {
        super(ModMenus.CRYO_PUMP.get(), id);
        this.access = access;
        this.data = data;

        // The only slot; it accepts catalysts only.
        addSlot(new Slot(catalyst, 0, CATALYST_X, CATALYST_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return CryoPumpMath.isCatalyst(stack);
            }
        });
        // Marks where the pump's slots end and the player inventory begins, so addPlayerSlots must
        // come after this is set.
        containerSlotCount = 1;
        addPlayerSlots(inv, PLAYER_INV_X, PLAYER_INV_Y);
        addDataSlots(data);
    }

    /** Stored water. */
    public int water() {
        return data.get(0);
    }

    /** Water capacity. Floored at 1 so the gauge math never divides by 0. */
    public int waterCapacity() {
        return Math.max(1, data.get(1));
    }

    /** Catalyst charge. */
    public int catalystCharge() {
        return data.get(2);
    }

    /** Catalyst charge capacity. */
    public int catalystMax() {
        // Not floored like waterCapacity, so a gauge dividing by this must handle 0 itself.
        return data.get(3);
    }

    public int status() {
        return data.get(4);
    }

    /** The synced rate per second, for the header readout. */
    public int ratePerSecond() {
        return data.get(5);
    }

    public boolean isWorking() {
        // Status 0 is the only working state; any other value counts as idle or blocked.
        return status() == 0;
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(access, player, ModBlocks.CRYO_PUMP.get());
    }
}
