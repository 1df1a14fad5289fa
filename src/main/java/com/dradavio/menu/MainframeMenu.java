/*
 * Lays out the calculator slots as a six-wide grid of single-item slots, then the mainframe
 * upgrade slots and the player inventory, and registers six synced integers that the accessor
 * methods read by fixed index. The server passes the block entity and its real containers.
 * fromNetwork builds the client copy with a null block entity, fresh SimpleContainers of matching
 * size and ContainerLevelAccess.NULL. The block entity gets startOpen when the menu is built and
 * stopOpen when it is removed, and both calls are skipped when it is null.
 */
package com.dradavio.menu;

import com.dradavio.blockentity.CryoMainframeBlockEntity;
import com.dradavio.init.ModBlocks;
import com.dradavio.init.ModMenus;
import com.dradavio.upgrade.RedstoneMode;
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
 * Menu for the Cryo Mainframe. Shows the 12 installed Cryo Calculators (6×2
 * shelf) and the mainframe upgrade slots.
 */
public class MainframeMenu extends GolemMenu {

	public static final int IMAGE_WIDTH = 176;
	public static final int IMAGE_HEIGHT = 206;
	/** Calculator shelf top-left (6×2 slots) on the main panel. */
	public static final int SHELF_X = 35;
	public static final int SHELF_Y = 20;

	@Nullable
	private final CryoMainframeBlockEntity be;
	private final ContainerLevelAccess access;
	private final ContainerData data;

	public static MainframeMenu fromNetwork(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
		// Sizes match the server's containers and six data values, so slot indices and data
		// indices line up on both sides.
		return new MainframeMenu(id, inv, null, new SimpleContainer(CryoMainframeBlockEntity.CALC_SLOTS),
				new SimpleContainer(UpgradeSpec.MAINFRAME.slots()), new SimpleContainerData(6), ContainerLevelAccess.NULL);
	}

	public MainframeMenu(int id, Inventory inv, @Nullable CryoMainframeBlockEntity be, Container calculators,
			Container upgrades, ContainerData data, ContainerLevelAccess access) {
		super(ModMenus.MAINFRAME.get(), id);
		this.be = be;
		this.access = access;
		this.data = data;
		for (int i = 0; i < CryoMainframeBlockEntity.CALC_SLOTS; i++) {
			// Index modulo 6 picks the column and index divided by 6 picks the row, 18 pixels
			// apart; index 7 lands at x 35+18=53, y 20+18=38.
			addSlot(new CalculatorSlot(calculators, i, SHELF_X + (i % 6) * 18, SHELF_Y + (i / 6) * 18));
		}
		// Counts only the calculator slots, and is set before the upgrade and player slots are
		// added.
		containerSlotCount = CryoMainframeBlockEntity.CALC_SLOTS;
		addUpgradeSlots(upgrades, UpgradeSpec.MAINFRAME, 181, 8);
		addPlayerSlots(inv, 8, 124);
		addDataSlots(data);
		// Paired with stopOpen in removed; skipped on the client, where be is null.
		if (be != null) be.startOpen();
	}

	/** Only Cryo Calculators may be installed, and only one per slot. */
	public static class CalculatorSlot extends Slot {
		CalculatorSlot(Container container, int index, int x, int y) {
			super(container, index, x, y);
		}

		@Override
		public boolean mayPlace(ItemStack stack) {
			return stack.is(ModBlocks.CRYO_CALCULATOR.get().asItem());
		}

		@Override
		public int getMaxStackSize() {
			return 1;
		}

		@Override
		public int getMaxStackSize(ItemStack stack) {
			return 1;
		}
	}

	public RedstoneMode redstoneMode() {
		// Data index 0 holds a RedstoneMode ordinal; indices 1 to 5 back the counters below in
		// that fixed order.
		return RedstoneMode.byId(data.get(0));
	}

	public int cores() {
		return data.get(1);
	}

	public int busy() {
		return data.get(2);
	}

	public int workersPerCore() {
		return data.get(3);
	}

	public int calculators() {
		return data.get(4);
	}

	public int multiplier() {
		return data.get(5);
	}

	@Override
	public boolean clickMenuButton(Player player, int id) {
		if (id == BUTTON_REDSTONE) {
			// Writes the ordinal of the following mode back to index 0, where redstoneMode decodes
			// it; any other button id returns false.
			data.set(0, redstoneMode().next(true).ordinal());
			return true;
		}
		return false;
	}

	@Override
	public void removed(Player player) {
		super.removed(player);
		if (be != null) be.stopOpen();
	}

	@Override
	public boolean stillValid(Player player) {
		// A null be, as in the client copy, skips the formed check, leaving stillValidNetwork to
		// decide alone.
		return (be == null || be.formed()) && stillValidNetwork(access, player, ModBlocks.CRYO_MAINFRAME.get());
	}
}
