package com.dradavio.menu;

import com.dradavio.blockentity.EssentiaCauldronBlockEntity;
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
 * The essentia cauldron's menu: the upgrade slots plus the player inventory,
 * with the cauldron readings synced over the ContainerData.
 */
public class EssentiaCauldronMenu extends GolemMenu {

    public static final int IMAGE_WIDTH = 176;
    public static final int IMAGE_HEIGHT = 182;

    private final ContainerLevelAccess access;
    private final ContainerData data;

    /** Client-side factory: empty upgrade slots + all-zero sync. */
    public static EssentiaCauldronMenu fromNetwork(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // The 9 ints must match the server data; index 8 holds the second half of the source rate.
        return new EssentiaCauldronMenu(id, inv,
                new SimpleContainer(UpgradeSpec.ESSENTIA_CAULDRON.slots()), new SimpleContainerData(EssentiaCauldronBlockEntity.DATA_COUNT),
                ContainerLevelAccess.NULL);
    }

    public EssentiaCauldronMenu(int id, Inventory inv, Container upgrades, ContainerData data,
            ContainerLevelAccess access) {
        super(ModMenus.ESSENTIA_CAULDRON.get(), id);
        this.access = access;
        this.data = data;

        // x = 181 puts the upgrade slots outside the 176-wide panel, down its right edge.
        addUpgradeSlots(upgrades, UpgradeSpec.ESSENTIA_CAULDRON, 181, 8);
        addPlayerSlots(inv, 8, 100);
        addDataSlots(data);
    }

    /** Auram stored (essentia units). */
    public int auram() {
        return data.get(0);
    }

    /** Gelum stored (essentia units). */
    public int gelum() {
        return data.get(1);
    }

    /** Tank capacity — a fixed value, not synced. */
    public int capacity() {
        // Fixed here, so changing the real tank size needs this value changed too.
        return 64;
    }

    /** Active ice tier. */
    public int iceTier() {
        return data.get(2);
    }

    /** Ice percentage. */
    public int icePercent() {
        return data.get(3);
    }

    /** Source consumed per second; ×10 value ÷ 10 → e.g. 1.5 */
    public double sourcePerSecond() {
        // Indices 4 and 8 are rejoined into one 32-bit int, then divided by 10: 15 reads as 1.5.
        return getInt32(data, 4, 8) / 10.0;
    }

    /** The cauldron's status index. */
    public int status() {
        return data.get(5);
    }

    /** Co-processors socketed. */
    public int coprocessors() {
        return data.get(6);
    }

    /** Whether Boil-Off is switched on. */
    public boolean boilOff() {
        // Any nonzero value counts as on.
        return data.get(7) != 0;
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(access, player, ModBlocks.ESSENTIA_CAULDRON.get());
    }
}
