// Stand-in for net.neoforged.neoforge.transfer.item.WorldlyContainerWrapper (one face of a WorldlyContainer as a ResourceHandler): only what the mod calls.
package net.neoforged.neoforge.transfer.item;

import net.minecraft.core.Direction;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;

/** Index i is the container slot getSlotsForFace(side)[i]. */
public class WorldlyContainerWrapper extends VanillaContainerWrapper {
    private final WorldlyContainer worldly;
    private final Direction side;
    private final int[] slots;

    public WorldlyContainerWrapper(WorldlyContainer container, Direction side) {
        this(container, side, container.getSlotsForFace(side));
    }

    private WorldlyContainerWrapper(WorldlyContainer container, Direction side, int[] slots) {
        super(container, slots.length);
        this.worldly = container;
        this.side = side;
        this.slots = slots;
    }

    @Override
    protected int slot(int index) {
        return slots[index];
    }

    @Override
    protected boolean mayPlace(int slot, ItemStack stack) {
        return worldly.canPlaceItemThroughFace(slot, stack, side) && worldly.canPlaceItem(slot, stack);
    }

    @Override
    protected boolean mayTake(int slot, ItemStack stack) {
        return worldly.canTakeItemThroughFace(slot, stack, side);
    }
}
