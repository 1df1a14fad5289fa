package com.dradavio.menu;

import com.dradavio.blockentity.DistillationTowerBlockEntity;
import com.dradavio.init.ModBlocks;
import com.dradavio.init.ModMenus;
import com.dradavio.upgrade.UpgradeSpec;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;

/**
 * The distillation tower's menu: the tower's own upgrade slots plus the player
 * inventory. Status/blood/rate come from the synced ContainerData.
 */
public class DistillationTowerMenu extends GolemMenu {

    public static final int IMAGE_WIDTH = 176;
    public static final int IMAGE_HEIGHT = 182;

    private final ContainerLevelAccess access;
    private final ContainerData data;

    /** Client-side factory: empty tower upgrade slots + all-zero sync. */
    public static DistillationTowerMenu fromNetwork(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // The 8 ints must match the server data; indices 6 and 7 carry the extra halves read by
        // getInt32 for rate and source.
        return new DistillationTowerMenu(id, inv,
                new SimpleContainer(UpgradeSpec.DISTILLATION.slots()), new SimpleContainerData(DistillationTowerBlockEntity.DATA_COUNT),
                ContainerLevelAccess.NULL);
    }

    public DistillationTowerMenu(int id, Inventory inv, Container upgrades, ContainerData data,
            ContainerLevelAccess access) {
        super(ModMenus.DISTILLATION_TOWER.get(), id);
        this.access = access;
        this.data = data;

        // Upgrade slots run down the right edge.
        addUpgradeSlots(upgrades, UpgradeSpec.DISTILLATION, 181, 8);
        addPlayerSlots(inv, 8, 100);
        addDataSlots(data);
    }

    /** Stored blood (raw units). */
    public int blood() {
        return data.get(0);
    }

    /** Crucible capacity (raw units). Guarded so a 0 can't divide-by-zero in the gauge. */
    public int capacity() {
        return Math.max(1, data.get(5));
    }

    /** Effective drain, raw units/s. */
    public int rate() {
        // The rate is split over indices 1 and 6 and rejoined into a 32-bit int, since one synced
        // data slot may not hold the full value.
        return getInt32(data, 1, 6);
    }

    /** Source consumed per second; the ×10 value ÷ 10 → e.g. 1.5 */
    public double sourcePerSecond() {
        // Sent ×10 as an int, so 15 reads as 1.5 per second.
        return getInt32(data, 2, 7) / 10.0;
    }

    public int status() {
        return data.get(3);
    }

    /** Co-processors socketed. */
    public int coprocessors() {
        return data.get(4);
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(access, player, ModBlocks.CRYO_DISTILLATION_TOWER.get());
    }
}
