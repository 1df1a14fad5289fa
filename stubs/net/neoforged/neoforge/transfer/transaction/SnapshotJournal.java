// Stand-in for net.neoforged.neoforge.transfer.transaction.SnapshotJournal (snapshot-based transaction participant): only what the mod calls.
package net.neoforged.neoforge.transfer.transaction;

import java.util.IdentityHashMap;
import java.util.Map;

public abstract class SnapshotJournal<T> {
    private final Map<Transaction, T> snapshots = new IdentityHashMap<>();

    protected abstract T createSnapshot();

    protected abstract void revertToSnapshot(T snapshot);

    /** Called once the root transaction committed, with the state before the first change. */
    protected void onRootCommit(T originalState) {
    }

    /** Takes a snapshot for this transaction unless one was taken already; call before each change. */
    public void updateSnapshots(TransactionContext transaction) {
        Transaction tx = (Transaction) transaction;
        tx.checkCurrent();
        if (!snapshots.containsKey(tx)) {
            snapshots.put(tx, createSnapshot());
            tx.enlist(this);
        }
    }

    void closed(Transaction tx, boolean commit) {
        T snapshot = snapshots.remove(tx);
        if (!commit) {
            revertToSnapshot(snapshot);
            return;
        }
        Transaction parent = tx.parent();
        if (parent == null) {
            tx.onRootCommit(() -> onRootCommit(snapshot));
        } else if (!snapshots.containsKey(parent)) {
            snapshots.put(parent, snapshot);
            parent.enlist(this);
        }
    }
}
