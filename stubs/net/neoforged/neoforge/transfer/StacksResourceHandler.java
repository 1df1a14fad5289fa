// Stand-in for net.neoforged.neoforge.transfer.StacksResourceHandler (slots of stacks, changed inside transactions): base of the item and fluid stack handlers.
package net.neoforged.neoforge.transfer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.neoforged.neoforge.transfer.resource.Resource;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/** Slot contents are never changed in place: each change stores a new stack, so a snapshot is the old reference. */
public abstract class StacksResourceHandler<S, T extends Resource> implements ResourceHandler<T> {
    private final List<S> stacks;
    private final List<SlotJournal> journals;

    protected StacksResourceHandler(int size, S empty) {
        this.stacks = new ArrayList<>(size);
        this.journals = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            stacks.add(empty);
            journals.add(null);
        }
    }

    protected abstract T getResourceFrom(S stack);

    protected abstract int getAmountFrom(S stack);

    protected abstract S getStackFrom(T resource, int amount);

    /** Room for this resource in this slot. */
    protected abstract int getCapacity(int index, T resource);

    /** Called once the root transaction committed a change of this slot (and after {@link #set}). */
    protected void onContentsChanged(int index, S previousContents) {
    }

    protected S getStack(int index) {
        return stacks.get(index);
    }

    /** Replaces a slot's contents outside any transaction. */
    public void set(int index, T resource, int amount) {
        Objects.checkIndex(index, size());
        S previous = stacks.get(index);
        stacks.set(index, getStackFrom(resource, resource.isEmpty() ? 0 : amount));
        onContentsChanged(index, previous);
    }

    @Override
    public int size() {
        return stacks.size();
    }

    @Override
    public T getResource(int index) {
        return getResourceFrom(stacks.get(index));
    }

    @Override
    public long getAmountAsLong(int index) {
        return getAmountFrom(stacks.get(index));
    }

    @Override
    public long getCapacityAsLong(int index, T resource) {
        Objects.checkIndex(index, size());
        return getCapacity(index, resource);
    }

    @Override
    public boolean isValid(int index, T resource) {
        return true;
    }

    @Override
    public int insert(int index, T resource, int amount, TransactionContext transaction) {
        Objects.checkIndex(index, size());
        TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
        S current = stacks.get(index);
        int have = getAmountFrom(current);
        if (have > 0 && !resource.equals(getResourceFrom(current))) return 0;
        if (!isValid(index, resource)) return 0;
        int n = (int) Math.min(amount, Math.max(0L, (long) getCapacity(index, resource) - have));
        if (n <= 0) return 0;
        journal(index).updateSnapshots(transaction);
        stacks.set(index, getStackFrom(resource, have + n));
        return n;
    }

    @Override
    public int extract(int index, T resource, int amount, TransactionContext transaction) {
        Objects.checkIndex(index, size());
        TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
        S current = stacks.get(index);
        int have = getAmountFrom(current);
        if (have <= 0 || !resource.equals(getResourceFrom(current))) return 0;
        int n = Math.min(amount, have);
        if (n <= 0) return 0;
        journal(index).updateSnapshots(transaction);
        stacks.set(index, getStackFrom(resource, have - n));
        return n;
    }

    private SlotJournal journal(int index) {
        SlotJournal j = journals.get(index);
        if (j == null) journals.set(index, j = new SlotJournal(index));
        return j;
    }

    private final class SlotJournal extends SnapshotJournal<S> {
        private final int index;

        SlotJournal(int index) {
            this.index = index;
        }

        @Override
        protected S createSnapshot() {
            return stacks.get(index);
        }

        @Override
        protected void revertToSnapshot(S snapshot) {
            stacks.set(index, snapshot);
        }

        @Override
        protected void onRootCommit(S originalState) {
            onContentsChanged(index, originalState);
        }
    }
}
