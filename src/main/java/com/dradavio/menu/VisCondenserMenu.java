/*
 * Defines the condenser's menu, which has no slots of its own: only the player inventory plus nine
 * synced integers. The server passes in the condenser's ContainerData and level access.
 * fromNetwork builds the client copy with blank data that the data slots then fill in. The
 * accessors decode those integers, and button clicks write the threshold and mode slots directly.
 */
package com.dradavio.menu;

import com.dradavio.init.ModBlocks;
import com.dradavio.init.ModMenus;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;

/** No slots; just the player inventory and synced condenser status. */
public class VisCondenserMenu extends GolemMenu {
    public static final int IMAGE_WIDTH = 176;
    public static final int IMAGE_HEIGHT = 182;
    /**
     * Must cover indices 0 to 8, which the accessors below read.
     */
    public static final int DATA_COUNT = 9;

    /**
     * Button ids; any other id falls to the default branch and returns false.
     */
    public static final int BUTTON_MODE = 1;
    public static final int BUTTON_MINUS_10 = 2;
    public static final int BUTTON_MINUS_5 = 3;
    public static final int BUTTON_MINUS_1 = 4;
    public static final int BUTTON_PLUS_1 = 5;
    public static final int BUTTON_PLUS_5 = 6;
    public static final int BUTTON_PLUS_10 = 7;

    private final ContainerLevelAccess access;
    private final ContainerData data;

    public static VisCondenserMenu fromNetwork(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // The buffer is not read. Client values start at zero until synced, and the NULL access
        // means the block check in stillValid passes on the client.
        return new VisCondenserMenu(id, inv, new SimpleContainerData(DATA_COUNT), ContainerLevelAccess.NULL);
    }

    public VisCondenserMenu(int id, Inventory inv, ContainerData data, ContainerLevelAccess access) {
        super(ModMenus.VIS_CONDENSER.get(), id);
        this.access = access;
        this.data = data;
        addPlayerSlots(inv, 8, 100);
        addDataSlots(data);
    }

    /**
     * Slots 0, 2 and 6 hold tenths, so a synced 125 reads as 12.5.
     */
    public double vis() { return data.get(0) / 10.0; }
    public int base() { return data.get(1); }
    public double flux() { return data.get(2) / 10.0; }
    public int threshold() { return data.get(3); }
    public int mode() { return data.get(4); }
    /**
     * Mode 0 is percent mode; any other value is not.
     */
    public boolean isPercentMode() { return mode() == 0; }
    public int status() { return data.get(5); }
    /** Source per second, synced scaled by 10. */
    public double sourcePerSecond() { return data.get(6) / 10.0; }
    /** Bit 0 of the synced flags. */
    public boolean lowVisWarning() { return (data.get(7) & 1) != 0; }
    /** Bit 1 of the synced flags. */
    public boolean pausedByFloor() { return (data.get(7) & 2) != 0; }

    /**
     * Bit 2 (value 4) of the flags in slot 7.
     */
    public boolean redstonePowered() { return (data.get(7) & 4) != 0; }
    /** The low-vis level as a percent. */
    public int lowVisPercent() { return data.get(8); }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        switch (id) {
            // Writes 1 when the mode is 0, and 0 for any other mode, so a stray mode value resets
            // to percent.
            case BUTTON_MODE -> { data.set(4, isPercentMode() ? 1 : 0); return true; }
            // The threshold moves by the button's step from its current value and is written as
            // is. For example, 3 minus 10 gives -7.
            case BUTTON_MINUS_10 -> { data.set(3, threshold() - 10); return true; }
            case BUTTON_MINUS_5 -> { data.set(3, threshold() - 5); return true; }
            case BUTTON_MINUS_1 -> { data.set(3, threshold() - 1); return true; }
            case BUTTON_PLUS_1 -> { data.set(3, threshold() + 1); return true; }
            case BUTTON_PLUS_5 -> { data.set(3, threshold() + 5); return true; }
            case BUTTON_PLUS_10 -> { data.set(3, threshold() + 10); return true; }
            default -> { return false; }
        }
    }

    /**
     * Valid only while the player is near a condenser block at the menu's position.
     */
    @Override public boolean stillValid(Player p) {
        return stillValid(access, p, ModBlocks.VIS_CONDENSER.get());
    }
}
