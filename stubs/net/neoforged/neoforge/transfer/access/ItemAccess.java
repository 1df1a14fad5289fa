// Stand-in for net.neoforged.neoforge.transfer.access.ItemAccess (a slot-like place holding an item stack, changed inside transactions): only what the mod calls.
package net.neoforged.neoforge.transfer.access;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.ItemCapability;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jetbrains.annotations.Nullable;

public abstract class ItemAccess {
    public abstract ItemResource getResource();

    public abstract int getAmount();

    /** Adds items of the held resource; returns how many went in. */
    public abstract int insert(ItemResource resource, int amount, TransactionContext transaction);

    /** Removes items of the held resource; returns how many came out. */
    public abstract int extract(ItemResource resource, int amount, TransactionContext transaction);

    /** Replaces {@code amount} of the held items by as many of {@code newResource}; returns how many were exchanged. */
    public abstract int exchange(ItemResource newResource, int amount, TransactionContext transaction);

    /** The capability of the held stack, given this access as context. */
    @Nullable
    public <T> T getCapability(ItemCapability<T, ItemAccess> capability) {
        ItemResource res = getResource();
        if (res.isEmpty() || getAmount() <= 0) return null;
        return res.toStack(getAmount()).getCapability(capability, this);
    }

    /** This access limited to a single item of its stack. */
    public ItemAccess oneByOne() {
        ItemAccess parent = this;
        return new ItemAccess() {
            @Override public ItemResource getResource() { return parent.getResource(); }
            @Override public int getAmount() { return Math.min(1, parent.getAmount()); }
            @Override public int insert(ItemResource resource, int amount, TransactionContext tx) {
                return parent.insert(resource, amount, tx);
            }
            @Override public int extract(ItemResource resource, int amount, TransactionContext tx) {
                return parent.extract(resource, Math.min(1, amount), tx);
            }
            @Override public int exchange(ItemResource newResource, int amount, TransactionContext tx) {
                return parent.exchange(newResource, Math.min(1, amount), tx);
            }
        };
    }

    /** An access over a private copy of the stack: reads see it, changes never reach the given stack. */
    public static ItemAccess forStack(ItemStack stack) {
        return new SlotAccess(stack.copy()) {
            @Override void overflow(ItemStack extra) {
            }
        };
    }

    /** The stack in the player's hand; exchanged items that do not fit in the hand go to the inventory. */
    public static ItemAccess forPlayerInteraction(Player player, InteractionHand hand) {
        return new SlotAccess(player.getItemInHand(hand)) {
            @Override void write(ItemStack stack) { player.setItemInHand(hand, stack); }
            @Override ItemStack read() { return player.getItemInHand(hand); }
            @Override void overflow(ItemStack extra) { player.getInventory().placeItemBackInInventory(extra); }
        };
    }

    /** The stack on the menu's cursor; exchanged items that do not fit on it go to the inventory. */
    public static ItemAccess forPlayerCursor(Player player, AbstractContainerMenu menu) {
        return new SlotAccess(menu.getCarried()) {
            @Override void write(ItemStack stack) { menu.setCarried(stack); }
            @Override ItemStack read() { return menu.getCarried(); }
            @Override void overflow(ItemStack extra) { player.getInventory().placeItemBackInInventory(extra); }
        };
    }

    /** One stack plus the items handed out at root commit. */
    private abstract static class SlotAccess extends ItemAccess {
        private ItemStack own;
        private final List<ItemStack> pending = new ArrayList<>();
        private final SnapshotJournal<Object[]> journal = new SnapshotJournal<>() {
            @Override protected Object[] createSnapshot() {
                return new Object[]{read().copy(), pending.size()};
            }
            @Override protected void revertToSnapshot(Object[] snapshot) {
                write((ItemStack) snapshot[0]);
                int n = (Integer) snapshot[1];
                while (pending.size() > n) pending.removeLast();
            }
            @Override protected void onRootCommit(Object[] originalState) {
                List<ItemStack> out = new ArrayList<>(pending);
                pending.clear();
                for (ItemStack s : out) overflow(s);
            }
        };

        SlotAccess(ItemStack initial) {
            this.own = initial;
        }

        ItemStack read() { return own; }

        void write(ItemStack stack) { own = stack; }

        abstract void overflow(ItemStack extra);

        @Override
        public ItemResource getResource() {
            return ItemResource.of(read());
        }

        @Override
        public int getAmount() {
            return read().getCount();
        }

        @Override
        public int insert(ItemResource resource, int amount, TransactionContext transaction) {
            ItemStack cur = read();
            if (resource.isEmpty() || amount <= 0 || !cur.isEmpty() && !resource.matches(cur)) return 0;
            int have = cur.isEmpty() ? 0 : cur.getCount();
            int n = Math.min(amount, resource.getMaxStackSize() - have);
            if (n <= 0) return 0;
            journal.updateSnapshots(transaction);
            write(resource.toStack(have + n));
            return n;
        }

        @Override
        public int extract(ItemResource resource, int amount, TransactionContext transaction) {
            ItemStack cur = read();
            if (resource.isEmpty() || amount <= 0 || cur.isEmpty() || !resource.matches(cur)) return 0;
            int n = Math.min(amount, cur.getCount());
            journal.updateSnapshots(transaction);
            write(n >= cur.getCount() ? ItemStack.EMPTY : resource.toStack(cur.getCount() - n));
            return n;
        }

        @Override
        public int exchange(ItemResource newResource, int amount, TransactionContext transaction) {
            ItemStack cur = read();
            if (cur.isEmpty() || amount <= 0) return 0;
            ItemResource old = ItemResource.of(cur);
            int n = Math.min(amount, cur.getCount());
            journal.updateSnapshots(transaction);
            if (n == cur.getCount()) {
                write(newResource.toStack(n));
            } else {
                write(old.toStack(cur.getCount() - n));
                if (!newResource.isEmpty()) pending.add(newResource.toStack(n));
            }
            return n;
        }
    }
}
