package com.dradavio.menu;

import com.dradavio.blockentity.PrometheusCageBlockEntity;
import com.dradavio.init.ModBlocks;
import com.dradavio.init.ModMenus;
import com.dradavio.items.SpiritGemItem;
import com.dradavio.upgrade.UpgradeSpec;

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

import org.jetbrains.annotations.Nullable;

/**
 * Container menu for the Prometheus Cage: two spirit-gem slots (active gem
 * and queued replacement), the upgrade slot strip, and a
 * {@link ContainerData} block carrying the live status, with int values
 * split across two data slots each.
 */
public class PrometheusCageMenu extends GolemMenu {

    /**
     * Background texture size in pixels; the screen lays out slots against these bounds.
     */
    public static final int IMAGE_WIDTH = 176;
    public static final int IMAGE_HEIGHT = 166;

    public static final int ACTIVE_X = 62;
    public static final int ACTIVE_Y = 34;

    public static final int QUEUE_X = 98;
    public static final int QUEUE_Y = 34;

    /** Data slot count: tier, durability, max durability and rate×10 (two slots each), status, working, coprocessors. */
    public static final int DATA_COUNT = 10;

    private final ContainerLevelAccess access;
    private final ContainerData data;

    public static PrometheusCageMenu fromNetwork(final int id, final Inventory inv,
            final RegistryFriendlyByteBuf buf) {
        // The gem container holds 2 slots, matching the active and queued slots added in the
        // constructor.
        return new PrometheusCageMenu(id, inv, new SimpleContainer(2),
                new SimpleContainer(UpgradeSpec.PROMETHEUS_CAGE.slots()),
                new SimpleContainerData(DATA_COUNT), ContainerLevelAccess.NULL);
    }

    public PrometheusCageMenu(final int id, final Inventory inv, final Container gems,
                              final Container upgrades, final ContainerData data,
                              final ContainerLevelAccess access) {
        super(ModMenus.PROMETHEUS_CAGE.get(), id);
        this.access = access;
        this.data = data;

        // Slot order is fixed: index 0 is the active gem and index 1 the queued one, ahead of
        // upgrade and player slots.
        addSlot(new SpiritGemSlot(gems, PrometheusCageBlockEntity.SLOT_ACTIVE, ACTIVE_X, ACTIVE_Y));
        addSlot(new SpiritGemSlot(gems, PrometheusCageBlockEntity.SLOT_QUEUE, QUEUE_X, QUEUE_Y));
        // Only the two gem slots count as container slots; the upgrade slots are added separately
        // below.
        this.containerSlotCount = 2;

        addUpgradeSlots(upgrades, UpgradeSpec.PROMETHEUS_CAGE, 181, 8);
        addPlayerSlots(inv, 8, 84);
        // Data must be registered after the slots so the layout matches on server and client.
        addDataSlots(data);
    }

    /** @return the tier of the active gem, or {@code null} when the data id maps to none. */
    @Nullable
    public SpiritGemItem.SpiritTier activeTier() {
        // Data slot 0 holds the tier's data id, not an ordinal.
        return SpiritGemItem.SpiritTier.byDataId(data.get(0));
    }

    public int activeDurability() {
        // Slots 1 and 2 are joined into one int because a single data slot syncs only a short.
        return getInt32(data, 1, 2);
    }

    public int activeMaxDurability() {
        return getInt32(data, 3, 4);
    }

    public double ratePerSecond() {
        // The rate is synced as tenths, so a stored 25 reads as 2.5 per second.
        return getInt32(data, 5, 6) / 10.0;
    }

    public int status() {
        return data.get(7);
    }

    public boolean isWorking() {
        return data.get(8) != 0;
    }

    /** Statuses 3 and 4 mark the cage as disabled by configuration. */
    public boolean isDisabledByConfig() {
        final int s = status();
        return s == PrometheusCageBlockEntity.STATUS_DISABLED_BY_CONFIG || s == PrometheusCageBlockEntity.STATUS_NO_OCCULTISM;
    }

    public int coprocessors() {
        return data.get(9);
    }

    @Override
    public boolean stillValid(final Player player) {
        // Also fails once the block at the cage position is no longer a Prometheus Cage.
        return stillValid(access, player, ModBlocks.PROMETHEUS_CAGE.get());
    }

    /** Slot accepting a single spirit gem. */
    private static final class SpiritGemSlot extends Slot {

        SpiritGemSlot(final Container container, final int slot, final int x, final int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(final ItemStack stack) {
            // Only spirit gems fit, and at most one per slot.
            return stack.getItem() instanceof SpiritGemItem;
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }
    }
}
