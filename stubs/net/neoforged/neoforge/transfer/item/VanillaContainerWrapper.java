// Stand-in for net.neoforged.neoforge.transfer.item.VanillaContainerWrapper (a vanilla Container seen as a ResourceHandler): only what the mod calls.
package net.neoforged.neoforge.transfer.item;

import java.util.Objects;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.TransferPreconditions;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/** Slot i is container slot slot(i); changes are journaled per slot and setChanged runs on root commit. */
public class VanillaContainerWrapper implements ResourceHandler<ItemResource> {
    protected final Container container;
    private final SlotJournal[] journals;

    protected VanillaContainerWrapper(Container container, int size) {
        this.container = container;
        this.journals = new SlotJournal[size];
    }

    public static VanillaContainerWrapper of(Container container) {
        return new VanillaContainerWrapper(container, container.getContainerSize());
    }

    /** The container slot behind handler index {@code index}. */
    protected int slot(int index) {
        return index;
    }

    protected boolean mayPlace(int slot, ItemStack stack) {
        return container.canPlaceItem(slot, stack);
    }

    protected boolean mayTake(int slot, ItemStack stack) {
        return true;
    }

    @Override
    public int size() {
        return journals.length;
    }

    @Override
    public ItemResource getResource(int index) {
        Objects.checkIndex(index, size());
        return ItemResource.of(container.getItem(slot(index)));
    }

    @Override
    public long getAmountAsLong(int index) {
        Objects.checkIndex(index, size());
        return container.getItem(slot(index)).getCount();
    }

    @Override
    public long getCapacityAsLong(int index, ItemResource resource) {
        Objects.checkIndex(index, size());
        return resource.isEmpty() ? container.getMaxStackSize() : Math.min(container.getMaxStackSize(), resource.getMaxStackSize());
    }

    @Override
    public boolean isValid(int index, ItemResource resource) {
        Objects.checkIndex(index, size());
        return !resource.isEmpty() && mayPlace(slot(index), resource.toStack(1));
    }

    @Override
    public int insert(int index, ItemResource resource, int amount, TransactionContext transaction) {
        Objects.checkIndex(index, size());
        TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
        int slot = slot(index);
        ItemStack current = container.getItem(slot);
        if (!current.isEmpty() && !resource.matches(current)) return 0;
        if (!mayPlace(slot, resource.toStack(1))) return 0;
        int have = current.isEmpty() ? 0 : current.getCount();
        int n = (int) Math.min(amount, Math.max(0L, getCapacityAsLong(index, resource) - have));
        if (n <= 0) return 0;
        journal(index).updateSnapshots(transaction);
        container.setItem(slot, resource.toStack(have + n));
        return n;
    }

    @Override
    public int extract(int index, ItemResource resource, int amount, TransactionContext transaction) {
        Objects.checkIndex(index, size());
        TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
        int slot = slot(index);
        ItemStack current = container.getItem(slot);
        if (current.isEmpty() || !resource.matches(current) || !mayTake(slot, current)) return 0;
        int n = Math.min(amount, current.getCount());
        if (n <= 0) return 0;
        journal(index).updateSnapshots(transaction);
        container.setItem(slot, n >= current.getCount() ? ItemStack.EMPTY : resource.toStack(current.getCount() - n));
        return n;
    }

    private SlotJournal journal(int index) {
        SlotJournal j = journals[index];
        if (j == null) journals[index] = j = new SlotJournal(slot(index));
        return j;
    }

    private final class SlotJournal extends SnapshotJournal<ItemStack> {
        private final int slot;

        SlotJournal(int slot) {
            this.slot = slot;
        }

        @Override
        protected ItemStack createSnapshot() {
            return container.getItem(slot).copy();
        }

        @Override
        protected void revertToSnapshot(ItemStack snapshot) {
            container.setItem(slot, snapshot);
        }

        @Override
        protected void onRootCommit(ItemStack originalState) {
            container.setChanged();
        }
    }
}
