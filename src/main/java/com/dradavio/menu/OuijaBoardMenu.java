/*
 * Builds the Ouija board menu from four machine slots with their own placement rules, the board's
 * upgrade slots, the player inventory and eleven synced integers. The server supplies real
 * containers and level access, while fromNetwork builds the client copy from fresh
 * SimpleContainers, a SimpleContainerData of DATA_COUNT values and ContainerLevelAccess.NULL.
 * Accessors decode the data array by fixed index, two of them joining a pair of indices through
 * getInt32. clickMenuButton flips the auto-output flag or cycles the redstone mode by writing back
 * into that same array.
 */
package com.dradavio.menu;

import com.dradavio.blockentity.OuijaBoardBlockEntity;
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

/**
 * Menu for the Ouija Board. Shows the igniter and catalyst inputs, the input
 * slot, the output slot, the upgrade slots and the player inventory.
 */
public class OuijaBoardMenu extends GolemMenu {

	public static final int IMAGE_WIDTH = 176;
	public static final int IMAGE_HEIGHT = 182;
	public static final int IGNITER_X = 26;
	public static final int IGNITER_Y = 22;
	public static final int CATALYST_X = 26;
	public static final int CATALYST_Y = 52;
	public static final int INPUT_X = 62;
	public static final int INPUT_Y = 37;
	public static final int OUTPUT_X = 126;
	public static final int OUTPUT_Y = 37;
	/**
	 * Covers data indices 0 to 10; index 10, the highest one read, is the auto-output flag.
	 */
	public static final int DATA_COUNT = 11;
	/** Button id: toggles automatic output extraction. */
	public static final int BUTTON_AUTO_OUTPUT = 2;

	private final ContainerLevelAccess access;
	private final ContainerData data;

	public static OuijaBoardMenu fromNetwork(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
		return new OuijaBoardMenu(id, inv, new SimpleContainer(OuijaBoardBlockEntity.SLOT_COUNT), new SimpleContainer(UpgradeSpec.OUIJA_BOARD.slots()),
				new SimpleContainerData(DATA_COUNT), ContainerLevelAccess.NULL);
	}

	public OuijaBoardMenu(int id, Inventory inv, Container inventory, Container upgrades, ContainerData data,
			ContainerLevelAccess access) {
		super(ModMenus.OUIJA_BOARD.get(), id);
		this.access = access;
		this.data = data;
		addSlot(new Slot(inventory, OuijaBoardBlockEntity.SLOT_IGNITER, IGNITER_X, IGNITER_Y) {
			@Override
			public boolean mayPlace(ItemStack stack) {
				return OuijaBoardBlockEntity.isIgniter(stack);
			}
		});
		addSlot(new Slot(inventory, OuijaBoardBlockEntity.SLOT_CATALYST, CATALYST_X, CATALYST_Y) {
			@Override
			public boolean mayPlace(ItemStack stack) {
				return OuijaBoardBlockEntity.isCatalyst(stack);
			}
		});
		addSlot(new Slot(inventory, OuijaBoardBlockEntity.SLOT_INPUT, INPUT_X, INPUT_Y) {
			@Override
			public boolean mayPlace(ItemStack stack) {
				// Accepts anything that is neither an igniter nor a catalyst, so those two kinds
				// can only be placed in their own slots.
				return !OuijaBoardBlockEntity.isIgniter(stack) && !OuijaBoardBlockEntity.isCatalyst(stack);
			}
		});
		addSlot(new Slot(inventory, OuijaBoardBlockEntity.SLOT_OUTPUT, OUTPUT_X, OUTPUT_Y) {
			@Override
			public boolean mayPlace(ItemStack stack) {
				// Nothing can be placed here; items can only be taken out.
				return false;
			}
		});
		// Counts only the four machine slots, set before the upgrade and player slots are added.
		containerSlotCount = OuijaBoardBlockEntity.SLOT_COUNT;
		addUpgradeSlots(upgrades, UpgradeSpec.OUIJA_BOARD, 181, 8);
		addPlayerSlots(inv, 8, 100);
		addDataSlots(data);
	}

	public int progress() {
		// Joins data indices 0 and 8 through getInt32; maxProgress does the same with indices 1
		// and 9.
		return getInt32(data, 0, 8);
	}

	public int maxProgress() {
		// Clamped to at least 1, so a stored maximum of zero reads as 1 and a ratio against it
		// cannot divide by zero.
		return Math.max(1, getInt32(data, 1, 9));
	}

	public int fireCharges() {
		return data.get(2);
	}

	public int maxFireCharges() {
		// Same floor of 1: a stored 0 reads back as 1.
		return Math.max(1, data.get(3));
	}

	public boolean sourceShortage() {
		return data.get(4) != 0;
	}

	public boolean redstoneDisabled() {
		return data.get(5) != 0;
	}

	public RedstoneMode redstoneMode() {
		return RedstoneMode.byId(data.get(6));
	}

	public int status() {
		return data.get(7);
	}

	public boolean isWorking() {
		return status() == OuijaBoardBlockEntity.STATUS_WORKING;
	}

	public boolean autoOutput() {
		return data.get(10) != 0;
	}

	@Override
	public boolean clickMenuButton(Player player, int id) {
		if (id == BUTTON_AUTO_OUTPUT) {
			// Any nonzero value counts as on and is cleared to 0, while 0 becomes 1.
			data.set(10, autoOutput() ? 0 : 1);
			return true;
		}
		if (id == BUTTON_REDSTONE) {
			data.set(6, redstoneMode().next(true).ordinal());
			return true;
		}
		return false;
	}

	@Override
	public boolean stillValid(Player player) {
		// Uses the vanilla distance and block check, which passes whenever access is
		// ContainerLevelAccess.NULL, as in the client copy.
		return stillValid(access, player, ModBlocks.OUIJA_BOARD.get());
	}
}
