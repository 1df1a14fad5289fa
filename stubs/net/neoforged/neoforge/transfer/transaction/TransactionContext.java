// Stand-in for net.neoforged.neoforge.transfer.transaction.TransactionContext (an open transaction handed to handlers): only what the mod calls.
package net.neoforged.neoforge.transfer.transaction;

public interface TransactionContext {
}
