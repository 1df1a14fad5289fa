// Stand-in for net.neoforged.neoforge.transfer.CombinedResourceHandler (several handlers shown as one, indices in order): only what the mod calls.
package net.neoforged.neoforge.transfer;

import net.neoforged.neoforge.transfer.resource.Resource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

public class CombinedResourceHandler<T extends Resource> implements ResourceHandler<T> {
    private final ResourceHandler<T>[] handlers;

    @SafeVarargs
    public CombinedResourceHandler(ResourceHandler<T>... handlers) {
        this.handlers = handlers.clone();
    }

    private int handlerOf(int index) {
        if (index < 0) throw new IndexOutOfBoundsException(index);
        for (int h = 0; h < handlers.length; h++) {
            int n = handlers[h].size();
            if (index < n) return h;
            index -= n;
        }
        throw new IndexOutOfBoundsException(index);
    }

    private int localIndex(int index, int handler) {
        for (int h = 0; h < handler; h++) index -= handlers[h].size();
        return index;
    }

    @Override
    public int size() {
        int n = 0;
        for (ResourceHandler<T> h : handlers) n += h.size();
        return n;
    }

    @Override public T getResource(int index) {
        int h = handlerOf(index);
        return handlers[h].getResource(localIndex(index, h));
    }
    @Override public long getAmountAsLong(int index) {
        int h = handlerOf(index);
        return handlers[h].getAmountAsLong(localIndex(index, h));
    }
    @Override public long getCapacityAsLong(int index, T resource) {
        int h = handlerOf(index);
        return handlers[h].getCapacityAsLong(localIndex(index, h), resource);
    }
    @Override public boolean isValid(int index, T resource) {
        int h = handlerOf(index);
        return handlers[h].isValid(localIndex(index, h), resource);
    }
    @Override public int insert(int index, T resource, int amount, TransactionContext transaction) {
        int h = handlerOf(index);
        return handlers[h].insert(localIndex(index, h), resource, amount, transaction);
    }
    @Override public int extract(int index, T resource, int amount, TransactionContext transaction) {
        int h = handlerOf(index);
        return handlers[h].extract(localIndex(index, h), resource, amount, transaction);
    }
    @Override public int insert(T resource, int amount, TransactionContext transaction) {
        TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
        int done = 0;
        for (int h = 0; h < handlers.length && done < amount; h++) done += handlers[h].insert(resource, amount - done, transaction);
        return done;
    }
    @Override public int extract(T resource, int amount, TransactionContext transaction) {
        TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
        int done = 0;
        for (int h = 0; h < handlers.length && done < amount; h++) done += handlers[h].extract(resource, amount - done, transaction);
        return done;
    }
}
