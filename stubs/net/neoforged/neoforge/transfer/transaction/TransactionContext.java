// Stand-in for net.neoforged.neoforge.transfer.transaction.TransactionContext (an open transaction handed to handlers): only what the mod calls.
package net.neoforged.neoforge.transfer.transaction;

public interface TransactionContext {
    /** 0 for a root transaction, one more for each nesting level. */
    int depth();
}
