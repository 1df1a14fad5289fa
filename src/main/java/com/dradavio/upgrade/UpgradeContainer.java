package com.dradavio.upgrade;

import com.dradavio.blockentity.OwnedContainer;
import com.dradavio.items.UpgradeItem;
import com.dradavio.system.NbtBridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Upgrade slots with per-type stack caps. */
@EventBusSubscriber(modid = "golem_logix")
public class UpgradeContainer extends OwnedContainer {
    private final UpgradeSpec spec;
    private final Runnable onChange;
    private final List<ItemStack> strays = new ArrayList<>();

    public UpgradeContainer(UpgradeSpec spec, BlockEntity owner, Runnable onChange) {
        super(spec.slots(), owner, s -> true);
        this.spec = spec;
        this.onChange = onChange;
    }

    public UpgradeContainer(UpgradeSpec spec, BlockEntity owner) { this(spec, owner, () -> {}); }

    public UpgradeSpec spec() { return spec; }

    /**
     * Uses the speed upgrade's per-slot cap, at least 1, as the general limit.
     */
    @Override public int getMaxStackSize() { return Math.max(1, spec.perSlot(UpgradeType.SPEED)); }

    @Override
    public int getMaxStackSize(ItemStack stack) {
        // Items that are not upgrades are capped at 1.
        return stack.getItem() instanceof UpgradeItem up ? spec.perSlot(up.type()) : 1;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return accepts(spec, stack, this, slot);
    }

    /** Per-slot placement rule, exposed so menus can check a stack before moving it. */
    public static boolean accepts(UpgradeSpec spec, ItemStack stack, Container current, int slot) {
        return stack.getItem() instanceof UpgradeItem up && spec.typeAt(slot) == up.type();
    }

    /** Loads slots while enforcing the spec; misplaced items and overflow are
     * repacked, and whatever still does not fit becomes a stray. */
    @Override
    public void fromTag(ListTag tag, HolderLookup.Provider registries) {
        // Strays are cleared with the slots, so a reload rebuilds them only from the saved list,
        // including entries saved with Slot -1.
        clearContent();
        strays.clear();
        List<ItemStack> rest = new ArrayList<>();
        for (int i = 0; i < tag.size(); i++) {
            CompoundTag entry = tag.getCompoundOrEmpty(i);
            ItemStack stack = NbtBridge.loadItem(registries, entry).orElse(ItemStack.EMPTY);
            if (stack.isEmpty()) continue;
            int slot = entry.getIntOr("Slot", -1);
            // An occupied, out-of-range or wrong-type slot sends the stack to the repack list
            // instead of overwriting anything.
            if (slot >= 0 && slot < getContainerSize() && getItem(slot).isEmpty() && accepts(spec, stack, this, slot)) {
                int max = getMaxStackSize(stack);
                if (stack.getCount() <= max) {
                    setItem(slot, stack);
                } else {
                    setItem(slot, stack.copyWithCount(max));
                    // Only the overflow above the per-type cap is repacked; the capped part stays
                    // in its saved slot.
                    rest.add(stack.copyWithCount(stack.getCount() - max));
                }
            } else {
                rest.add(stack);
            }
        }
        packRest(rest);
        // Strays are dropped later on the server tick; never queue on the client.
        if (!strays.isEmpty() && !(owner().getLevel() != null && owner().getLevel().isClientSide())) {
            PENDING.add(this);
        }
    }

    /** Packs leftover stacks into any accepting slots; the remainder becomes strays. */
    private void packRest(List<ItemStack> rest) {
        for (ItemStack s : rest) {
            for (int i = 0; i < getContainerSize() && !s.isEmpty(); i++) {
                if (!accepts(spec, s, this, i)) continue;
                ItemStack in = getItem(i);
                int room = getMaxStackSize(s) - in.getCount();
                // Merges only into empty slots or identical item and components, so distinct
                // stacks are never combined.
                if (room <= 0 || !(in.isEmpty() || ItemStack.isSameItemSameComponents(in, s))) continue;
                int n = Math.min(room, s.getCount());
                if (in.isEmpty()) setItem(i, s.copyWithCount(n));
                else in.grow(n);
                s.shrink(n);
            }
            if (!s.isEmpty()) strays.add(s);
        }
    }

    /** Saves strays after the slot contents, marked with Slot -1. */
    @Override
    public ListTag createTag(HolderLookup.Provider registries) {
        ListTag list = super.createTag(registries);
        for (ItemStack s : strays) {
            CompoundTag entry = new CompoundTag();
            entry.putByte("Slot", (byte) -1);
            list.add(NbtBridge.saveItemInto(s, registries, entry));
        }
        return list;
    }

    /** Containers whose strays still have to be dropped in the world. */
    private static final Set<UpgradeContainer> PENDING =
        Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    /** Drops pending strays once the owner is in a loaded server level;
     * removed owners are discarded from the queue. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (PENDING.isEmpty()) return;
        List<UpgradeContainer> now;
        // Iterates a snapshot so entries can be removed during the loop without concurrent
        // modification.
        synchronized (PENDING) { now = List.copyOf(PENDING); }
        for (UpgradeContainer c : now) {
            BlockEntity owner = c.owner();
            // An unbound owner that is not removed stays queued until it gets a level.
            if (owner.getLevel() == null && !owner.isRemoved()) continue; // not yet bound
            if (owner.isRemoved() || !(owner.getLevel() instanceof ServerLevel level)) {
                PENDING.remove(c);
                continue;
            }
            // Waits for the chunk to load so items are not dropped into an unloaded area.
            if (!level.isLoaded(owner.getBlockPos())) continue;
            PENDING.remove(c);
            c.dropStrays(level, owner.getBlockPos());
        }
    }

    /** Clears the queue when the server stops. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        PENDING.clear();
    }

    public int strayCount() { return strays.size(); }

    /** Spills all strays above the given position. */
    public void dropStrays(Level level, BlockPos pos) {
        if (strays.isEmpty()) return;
        for (ItemStack s : strays)
            Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, s);
        strays.clear();
        // Mark dirty so the dropped strays are not saved again.
        setChanged();
    }

    public int count(UpgradeType type) {
        int n = 0;
        for (int i = 0; i < getContainerSize(); i++)
            if (getItem(i).getItem() instanceof UpgradeItem up && up.type() == type) n += getItem(i).getCount();
        // Counts above the spec maximum for the type have no extra effect.
        return Math.min(n, spec.max(type));
    }

    public boolean has(UpgradeType type) { return count(type) > 0; }

    @Override
    public void setChanged() {
        super.setChanged();
        onChange.run();
    }
}
