package com.dradavio.menu;

import com.dradavio.crafting.CraftingCpu;
import com.dradavio.items.PortableChronometerItem;
import com.dradavio.network.TerminalInfoPayload;
import com.dradavio.network.TerminalListPayload;
import com.dradavio.system.GolemNetwork;
import com.dradavio.system.ItemKey;
import com.dradavio.system.SourceHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Tracks what was last sent to one player's terminal and pushes only the item-list and info
 * changes since then, after an initial full list.
 */
final class TerminalSync {

    /** Entries per list packet. */
    private static final int MAX_CHUNK = 1200;

    /**
     * Null until the first sync; sync uses that to send the full list once before switching to
     * changes.
     */
    @Nullable private Map<ItemKey, Long> lastItems;
    @Nullable private Set<ItemKey> lastCraftable;
    @Nullable private TerminalInfoPayload lastInfo;
    private boolean forceSync = true;

    /** Forces a sync on the next tick. */
    void markDirty() {
        forceSync = true;
    }

    /** Whether a sync should run this tick. */
    boolean isDue(long tick) {
        // Every 10 ticks, or immediately while forced.
        return forceSync || tick % 10 == 0;
    }

    /** Clears {@link #isDue}'s force latch once this tick's sync has run. */
    void clearForce() {
        forceSync = false;
    }

    /**
     * Pushes item-list changes when the listing or the craftable set changed, then the info bar
     * when it changed.
     */
    void sync(ServerPlayer sp, int containerId, GolemNetwork net, @Nullable String err,
            boolean wireless, @Nullable ItemStack chronometer) {
        // With an error the terminal is shown an empty listing and no craftable keys, so clients
        // clear their rows.
        Map<ItemKey, Long> items = err == null ? net.listItemsShared() : Map.of();
        Set<ItemKey> liveCraftable = err == null ? net.patternIndex().keySet() : Set.of();
        if (lastItems == null) {
            // First push: send the full list.
            sendList(sp, containerId, items, liveCraftable);
            lastItems = items;
            // A copy is kept because the live set may change under us later; an empty set is
            // stored as Set.of().
            lastCraftable = liveCraftable.isEmpty() ? Set.of() : Set.copyOf(liveCraftable);
        } else {
            // The listing is compared by identity; the craftable set by content.
            boolean checkItems = items != lastItems;
            boolean craftableChanged = !liveCraftable.equals(lastCraftable);
            if (checkItems || craftableChanged) {
                sendChanges(sp, containerId, items, liveCraftable, checkItems, craftableChanged);
                if (craftableChanged) {
                    lastCraftable = liveCraftable.isEmpty() ? Set.of() : Set.copyOf(liveCraftable);
                }
            }
            // Stored even when nothing was sent, so the next identity check compares against this
            // instance.
            lastItems = items;
        }
        syncInfo(sp, containerId, net, err, wireless, chronometer);
    }

    /** Pushes the channel/storage numbers and status bar, only when they change. */
    private void syncInfo(ServerPlayer sp, int containerId, GolemNetwork net, @Nullable String err,
            boolean wireless, @Nullable ItemStack chronometer) {
        int busy = 0;
        int total = 0;
        long itemsUsed = 0;
        long itemsCap = 0;
        long fluidsUsed = 0;
        long fluidsCap = 0;
        List<FluidStack> fluids = List.of();
        if (err == null) {
            for (CraftingCpu cpu : net.cpus()) {
                if (cpu.isRemoved()) continue;
                total++;
                if (!cpu.isIdle()) busy++;
            }
            itemsUsed = net.itemsStoredOnDisks();
            itemsCap = net.itemCapacity();
            fluidsUsed = net.fluidStoredOnDisks();
            fluidsCap = net.fluidCapacity();
            fluids = net.listFluids();
        }
        // Charge and resonator are only reported for wireless terminals when source is required;
        // otherwise charge stays -1.
        int charge = -1;
        boolean resonator = false;
        if (wireless && SourceHelper.sourceRequired()) {
            charge = chronometer == null ? 0 : PortableChronometerItem.getCharge(chronometer);
            resonator = err == null && net.hasResonator();
        }
        // An absent error is sent as an empty string so the info comparison and payload never hold
        // null.
        String errorText = err == null ? "" : err;
        int channelsUsed = net.channelsUsed();
        int channelCapacity = net.channelCapacity();
        // Returning early here skips both the send and the lastInfo update, so an unchanged tick
        // sends nothing.
        if (sameAsLastInfo(errorText, channelsUsed, channelCapacity, itemsUsed, itemsCap,
                fluidsUsed, fluidsCap, busy, total, fluids, charge, resonator)) return;
        var info = new TerminalInfoPayload(containerId, errorText, channelsUsed, channelCapacity,
                itemsUsed, itemsCap, fluidsUsed, fluidsCap, busy, total, fluids, charge, resonator);
        lastInfo = info;
        PacketDistributor.sendToPlayer(sp, info);
    }

    private boolean sameAsLastInfo(String error, int channelsUsed, int channelCapacity,
            long itemsUsed, long itemsCap, long fluidsUsed, long fluidsCap, int busy, int total,
            List<FluidStack> fluids, int charge, boolean resonator) {
        var last = lastInfo;
        if (last == null
                || !error.equals(last.error())
                || channelsUsed != last.channelsUsed()
                || channelCapacity != last.channelCapacity()
                || itemsUsed != last.itemsUsed() || itemsCap != last.itemsCapacity()
                || fluidsUsed != last.fluidsUsed() || fluidsCap != last.fluidsCapacity()
                || busy != last.cpuBusy() || total != last.cpuTotal()
                || charge != last.charge()
                || resonator != last.resonator()) {
            return false;
        }
        // Identity check first, then compare contents.
        if (fluids == last.fluids()) return true;
        // Fluids are compared in order, so the same fluids in a different order count as a change.
        if (fluids.size() != last.fluids().size()) return false;
        for (int i = 0; i < fluids.size(); i++) {
            if (!FluidStack.matches(fluids.get(i), last.fluids().get(i))) return false;
        }
        return true;
    }

    /** Grows {@code changes}, allocating it on the first entry so a tick with nothing to report never does. */
    private static List<TerminalListPayload.Entry> addChange(
            @Nullable List<TerminalListPayload.Entry> changes, ItemStack key, long count, boolean craftable) {
        if (changes == null) {
            changes = new ArrayList<>();
        }
        changes.add(new TerminalListPayload.Entry(key, count, craftable));
        return changes;
    }

    /** Sends the rows that differ from the last push, split into chunks. */
    private void sendChanges(ServerPlayer sp, int containerId, Map<ItemKey, Long> items,
            Set<ItemKey> craftable, boolean checkItems, boolean craftableChanged) {
        List<TerminalListPayload.Entry> changes = null;
        if (!checkItems) {
            // Listing unchanged: report only craftable flips, with the current count.
            for (ItemKey k : craftable) {
                // Keys that became craftable are sent flagged true; a key with no stock goes out
                // with count 0.
                if (!lastCraftable.contains(k)) {
                    changes = addChange(changes, k.stack(), items.getOrDefault(k, 0L), true);
                }
            }
            for (ItemKey k : lastCraftable) {
                if (!craftable.contains(k)) {
                    changes = addChange(changes, k.stack(), items.getOrDefault(k, 0L), false);
                }
            }
        } else if (!craftableChanged) {
            // Craftable set unchanged: report count changes and removed keys.
            boolean anyCraftable = !craftable.isEmpty();
            int seen = 0;
            for (var e : items.entrySet()) {
                ItemKey k = e.getKey();
                // Counting keys still present lets the removed-key scan below be skipped when
                // every old key was found.
                Long prev = lastItems.get(k);
                if (prev != null) {
                    seen++;
                    if (prev.longValue() == e.getValue().longValue()) continue;
                }
                // Keys new to the listing have no previous count, so they are always reported.
                changes = addChange(changes, k.stack(), e.getValue(),
                        anyCraftable && craftable.contains(k));
            }
            if (seen < lastItems.size()) {
                for (ItemKey k : lastItems.keySet()) {
                    if (!items.containsKey(k)) {
                        // A key gone from the listing is reported with count 0 so the client can
                        // drop or zero its row.
                        changes = addChange(changes, k.stack(), 0L,
                                anyCraftable && craftable.contains(k));
                    }
                }
            }
        } else {
            int seen = 0;
            for (var e : items.entrySet()) {
                ItemKey k = e.getKey();
                Long prev = lastItems.get(k);
                boolean countDiff;
                if (prev != null) {
                    seen++;
                    countDiff = prev.longValue() != e.getValue().longValue();
                } else {
                    countDiff = true;
                }
                boolean can = craftable.contains(k);
                // Sent when the count or the craftable flag changed; a row with both the same is
                // skipped.
                if (!countDiff && can == lastCraftable.contains(k)) continue;
                changes = addChange(changes, k.stack(), e.getValue(), can);
            }
            if (seen < lastItems.size()) {
                for (ItemKey k : lastItems.keySet()) {
                    if (!items.containsKey(k)) {
                        changes = addChange(changes, k.stack(), 0L, craftable.contains(k));
                    }
                }
            }
            // Craftable flips of keys absent from both the current and the last listing.
            for (ItemKey k : craftable) {
                // Such keys appear in no listing row, so without this a craftable-only row would
                // never be added or cleared.
                if (!items.containsKey(k) && !lastItems.containsKey(k) && !lastCraftable.contains(k)) {
                    changes = addChange(changes, k.stack(), 0L, true);
                }
            }
            for (ItemKey k : lastCraftable) {
                if (!items.containsKey(k) && !lastItems.containsKey(k) && !craftable.contains(k)) {
                    changes = addChange(changes, k.stack(), 0L, false);
                }
            }
        }
        if (changes == null) return;
        for (int i = 0; i < changes.size(); i += MAX_CHUNK) {
            int end = Math.min(changes.size(), i + MAX_CHUNK);
            // A list that fits in one chunk is sent as is; larger lists are copied in slices of
            // 1200, so 2500 changes go out as 1200, 1200 and 100.
            List<TerminalListPayload.Entry> chunk = (i == 0 && end == changes.size())
                    ? changes
                    : new ArrayList<>(changes.subList(i, end));
            // Change packets are flagged false so the client merges them rather than starting a
            // new list.
            PacketDistributor.sendToPlayer(sp, new TerminalListPayload(containerId, false, chunk));
        }
    }

    /**
     * Sends the full list in chunks, the first one flagged as such; craftable keys with no stock
     * follow the stocked items with a count of 0.
     */
    private static void sendList(ServerPlayer sp, int containerId, Map<ItemKey, Long> items,
            Set<ItemKey> craftable) {
        boolean anyCraftable = !craftable.isEmpty();
        // Only sizes the first buffer: at least 16, at most one chunk.
        int totalHint = items.size() + craftable.size();
        List<TerminalListPayload.Entry> chunk = new ArrayList<>(
                Math.min(MAX_CHUNK, Math.max(16, totalHint)));
        boolean first = true;
        for (var e : items.entrySet()) {
            chunk.add(new TerminalListPayload.Entry(e.getKey().stack(), e.getValue(),
                    anyCraftable && craftable.contains(e.getKey())));
            if (chunk.size() == MAX_CHUNK) {
                // Only the first packet is flagged true, so the client starts a new list once and
                // appends the rest.
                PacketDistributor.sendToPlayer(sp, new TerminalListPayload(containerId, first, chunk));
                first = false;
                chunk = new ArrayList<>(MAX_CHUNK);
            }
        }
        // Craftable keys with no stock.
        for (ItemKey k : craftable) {
            if (!items.containsKey(k)) {
                // Unstocked craftable keys follow the stocked items with count 0, so they can
                // still be ordered.
                chunk.add(new TerminalListPayload.Entry(k.stack(), 0L, true));
                if (chunk.size() == MAX_CHUNK) {
                    PacketDistributor.sendToPlayer(sp, new TerminalListPayload(containerId, first, chunk));
                    first = false;
                    chunk = new ArrayList<>(MAX_CHUNK);
                }
            }
        }
        // The first packet is always sent, even when the list is empty.
        if (first || !chunk.isEmpty()) {
            PacketDistributor.sendToPlayer(sp, new TerminalListPayload(containerId, first, chunk));
        }
    }
}
