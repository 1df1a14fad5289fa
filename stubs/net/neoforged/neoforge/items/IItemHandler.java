// Stand-in for net.neoforged.neoforge.items.IItemHandler (the older slot-based item handler): only what the mod calls.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

public interface IItemHandler {
    int getSlots();

    ItemStack getStackInSlot(int slot);

    /** Returns what did not fit. */
    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    ItemStack extractItem(int slot, int amount, boolean simulate);

    int getSlotLimit(int slot);

    boolean isItemValid(int slot, ItemStack stack);

    /** A view of a ResourceHandler; each call runs in its own root transaction. */
    static IItemHandler of(ResourceHandler<ItemResource> handler) {
        return new IItemHandler() {
            @Override public int getSlots() { return handler.size(); }
            @Override public ItemStack getStackInSlot(int slot) {
                return handler.getResource(slot).toStack(handler.getAmountAsInt(slot));
            }
            @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                if (stack.isEmpty()) return ItemStack.EMPTY;
                try (Transaction tx = Transaction.openRoot()) {
                    int in = handler.insert(slot, ItemResource.of(stack), stack.getCount(), tx);
                    if (!simulate) tx.commit();
                    return in >= stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - in);
                }
            }
            @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
                ItemResource r = handler.getResource(slot);
                if (r.isEmpty() || amount <= 0) return ItemStack.EMPTY;
                try (Transaction tx = Transaction.openRoot()) {
                    int out = handler.extract(slot, r, amount, tx);
                    if (!simulate) tx.commit();
                    return r.toStack(out);
                }
            }
            @Override public int getSlotLimit(int slot) {
                return handler.getCapacityAsInt(slot, ItemResource.EMPTY);
            }
            @Override public boolean isItemValid(int slot, ItemStack stack) {
                return handler.isValid(slot, ItemResource.of(stack));
            }
        };
    }
}
