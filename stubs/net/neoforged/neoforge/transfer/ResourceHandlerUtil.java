// Stand-in for net.neoforged.neoforge.transfer.ResourceHandlerUtil (helpers over ResourceHandler): only what the mod calls.
package net.neoforged.neoforge.transfer;

import java.util.function.Predicate;

import net.neoforged.neoforge.transfer.resource.Resource;
import net.neoforged.neoforge.transfer.resource.ResourceStack;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jetbrains.annotations.Nullable;

public final class ResourceHandlerUtil {
    private ResourceHandlerUtil() {}

    /** Inserts into slots already holding the resource first, then into the others. */
    public static <T extends Resource> int insertStacking(ResourceHandler<T> handler, T resource, int amount,
                                                          TransactionContext transaction) {
        TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
        int done = 0;
        int n = handler.size();
        for (int i = 0; i < n && done < amount; i++) {
            if (handler.getAmountAsLong(i) > 0 && resource.equals(handler.getResource(i)))
                done += handler.insert(i, resource, amount - done, transaction);
        }
        for (int i = 0; i < n && done < amount; i++) {
            if (handler.getAmountAsLong(i) <= 0 || handler.getResource(i).isEmpty())
                done += handler.insert(i, resource, amount - done, transaction);
        }
        return done;
    }

    /** Extracts up to {@code amount} of the first stored resource matching the filter; null when none moved. */
    @Nullable
    public static <T extends Resource> ResourceStack<T> extractFirst(ResourceHandler<T> handler, Predicate<T> filter,
                                                                     int amount, TransactionContext transaction) {
        if (amount <= 0) return null;
        for (int i = 0, n = handler.size(); i < n; i++) {
            T res = handler.getResource(i);
            if (res.isEmpty() || handler.getAmountAsLong(i) <= 0 || !filter.test(res)) continue;
            int got = handler.extract(res, amount, transaction);
            if (got > 0) return new ResourceStack<>(res, got);
        }
        return null;
    }
}
