package com.dradavio.menu;

import com.dradavio.blockentity.CryoMixerBlockEntity;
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
 * Menu of the {@link CryoMixerBlockEntity Cryomixer}: one output slot, the upgrade slots, the player inventory and the
 * synced machine state (water, cryo, progress, mode, status, coprocessors, redstone mode and auto output).
 */
public class CryoMixerMenu extends GolemMenu
{
    public static final int IMAGE_WIDTH = 176;
    public static final int IMAGE_HEIGHT = 182;

    /** Output slot position. */
    public static final int OUT_X = 150;
    public static final int OUT_Y = 62;

    /** Button id: toggle the mode. */
    public static final int BUTTON_MODE = 1;
    /** Button id: toggle auto output. */
    public static final int BUTTON_AUTO_OUTPUT = 2;

    private final ContainerLevelAccess access;
    private final ContainerData data;

    /** Client factory: all synced state arrives through the ContainerData slots. */
    public static CryoMixerMenu fromNetwork(int id, Inventory inv, RegistryFriendlyByteBuf buf)
    {
        // The client data holds 11 slots because the getters read indices up to 10.
        return new CryoMixerMenu(
                id, inv,
                new SimpleContainer(1), new SimpleContainer(UpgradeSpec.MIXER.slots()), new SimpleContainerData(CryoMixerBlockEntity.DATA_COUNT),
                null, ContainerLevelAccess.NULL);
    }

    public CryoMixerMenu(int id, Inventory inv, Container output, Container upgrades, ContainerData data,
                         @Nullable CryoMixerBlockEntity be, ContainerLevelAccess access)
    {
        super(ModMenus.CRYO_MIXER.get(), id);
        this.access = access;
        this.data = data;

        // Output: extraction only, nothing can be placed.
        addSlot(new Slot(output, 0, OUT_X, OUT_Y)
        {
            @Override
            public boolean mayPlace(ItemStack stack)
            {
                return false;
            }
        });

        // Upgrade slots in the side column.
        this.containerSlotCount = 1;
        // The upgrade column starts at x = 181, to the right of the 176-px-wide main background.
        // The output is the only machine slot counted in containerSlotCount.
        addUpgradeSlots(upgrades, UpgradeSpec.MIXER, 181, 8);
        addPlayerSlots(inv, 8, 100);
        addDataSlots(data);
    }

    /** Water level (server state). */
    public int water() { return this.data.get(0); }

    /** Cryo level (server state). */
    public int cryo() { return this.data.get(1); }

    /** Progress toward the next block, 0..{@link #ticksPerBlock}. */
    public int progress() { return getInt32(this.data, 2, 9); }

    public int ticksPerBlock()
    {
        // Clamped to at least 1, which also covers the initial zero before the first sync.
        return Math.max(1, getInt32(this.data, 3, 10));
    }

    public CryoMixerBlockEntity.Mode mode()
    {
        return CryoMixerBlockEntity.Mode.byId(this.data.get(4));
    }

    public int status() { return this.data.get(5); }

    /** Installed coprocessors. */
    public int coprocessors() { return this.data.get(6); }

    public RedstoneMode redstoneMode() { return RedstoneMode.byId(this.data.get(7)); }

    public boolean autoOutput()
    {
        return this.data.get(8) != 0;
    }

    @Override
    public boolean clickMenuButton(Player player, int id)
    {
        // Server-side state flip only; the ContainerData sync carries the new state to the client widgets.
        if (id == BUTTON_MODE)
        {
            // From SNOW this writes 1; from any other mode it writes 0.
            this.data.set(4, this.mode() == CryoMixerBlockEntity.Mode.SNOW ? 1 : 0);
            return true;
        }
        if (id == BUTTON_AUTO_OUTPUT)
        {
            this.data.set(8, this.autoOutput() ? 0 : 1);
            return true;
        }
        // Button id 10 cycles the redstone mode and stores its ordinal in slot 7.
        if (id == BUTTON_REDSTONE) { this.data.set(7, this.redstoneMode().next(true).ordinal()); return true; }
        return false;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index)
    {
        if (index < 0 || index >= this.slots.size()) return ItemStack.EMPTY;

        boolean fromPlayer = index >= this.playerStart && index < this.playerEnd;

        // Shift-clicks from the output or upgrade slots take the default handling.
        if (!fromPlayer) return super.quickMoveStack(player, index);

        Slot slot = this.slots.get(index);

        if (!slot.hasItem()) return ItemStack.EMPTY;

        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();

        // From the player inventory, items can only be shift-clicked into the upgrade slots; the
        // output slot never accepts items.
        if (!this.moveUpgradeIn(stack)) return ItemStack.EMPTY;

        return finishQuickMove(slot, stack, copy, player);
    }

    @Override
    public boolean stillValid(Player player)
    {
        return stillValid(this.access, player, ModBlocks.CRYO_MIXER.get());
    }
}
