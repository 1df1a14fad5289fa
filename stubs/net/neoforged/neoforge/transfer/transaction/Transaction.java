// Stand-in for net.neoforged.neoforge.transfer.transaction.Transaction (nested transactions with rollback): only what the mod calls.
package net.neoforged.neoforge.transfer.transaction;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public final class Transaction implements TransactionContext, AutoCloseable {
    private static final ThreadLocal<ArrayList<Transaction>> STACK = ThreadLocal.withInitial(ArrayList::new);

    @Nullable private final Transaction parent;
    private boolean open = true;
    private final List<SnapshotJournal<?>> journals = new ArrayList<>();
    /** Journals whose root snapshot survived a root commit; told after the whole stack closed. */
    private final List<Runnable> rootCommits = new ArrayList<>();

    private Transaction(@Nullable Transaction parent) {
        this.parent = parent;
    }

    /** Opens the outermost transaction; fails when one is already open on this thread. */
    public static Transaction openRoot() {
        ArrayList<Transaction> stack = STACK.get();
        if (!stack.isEmpty()) throw new IllegalStateException("A transaction is already open on this thread");
        Transaction tx = new Transaction(null);
        stack.add(tx);
        return tx;
    }

    /** Opens a nested transaction in {@code parent} (the innermost open one), or a root when null. */
    public static Transaction open(@Nullable TransactionContext parent) {
        if (parent == null) return openRoot();
        ArrayList<Transaction> stack = STACK.get();
        if (stack.isEmpty() || stack.getLast() != parent)
            throw new IllegalStateException("A nested transaction must be opened in the innermost open transaction");
        Transaction tx = new Transaction((Transaction) parent);
        stack.add(tx);
        return tx;
    }

    @Nullable
    Transaction parent() {
        return parent;
    }

    void checkCurrent() {
        ArrayList<Transaction> stack = STACK.get();
        if (!open || stack.isEmpty() || stack.getLast() != this)
            throw new IllegalStateException("The transaction is not the innermost open one");
    }

    void enlist(SnapshotJournal<?> journal) {
        journals.add(journal);
    }

    void onRootCommit(Runnable r) {
        rootCommits.add(r);
    }

    /** Keeps every change made in this transaction (into the parent, or for good at the root) and closes it. */
    public void commit() {
        finish(true);
    }

    /** Closes the transaction; uncommitted changes are rolled back. Does nothing once closed. */
    @Override
    public void close() {
        if (open) finish(false);
    }

    private void finish(boolean commit) {
        checkCurrent();
        open = false;
        STACK.get().removeLast();
        List<SnapshotJournal<?>> list = journals;
        if (commit) {
            for (SnapshotJournal<?> j : list) j.closed(this, true);
        } else {
            for (int i = list.size() - 1; i >= 0; i--) list.get(i).closed(this, false);
        }
        for (Runnable r : rootCommits) r.run();
    }
}
