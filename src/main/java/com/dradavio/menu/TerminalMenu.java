package com.dradavio.menu;

import com.dradavio.blockentity.AtlasCoreBlockEntity;
import com.dradavio.blockentity.TerminalBlockEntity;
import com.dradavio.blocks.AnalogTerminalBlock;
import com.dradavio.blocks.CraftingTerminalBlock;
import com.dradavio.crafting.CraftingPlan;
import com.dradavio.init.ModMenus;
import com.dradavio.init.ModSounds;
import com.dradavio.items.Chronometers;
import com.dradavio.items.PortableChronometerItem;
import com.dradavio.network.CraftPlanPayload;
import com.dradavio.network.CraftRequestPayload;
import com.dradavio.network.TerminalActionPayload;
import com.dradavio.network.TerminalInfoPayload;
import com.dradavio.network.TerminalListPayload;
import com.dradavio.security.SecurityPermission;
import com.dradavio.system.GolemNetwork;
import com.dradavio.system.ItemKey;
import com.dradavio.system.Recipes;
import com.dradavio.system.SourceHelper;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * The terminal menu — shared by the wireless Chronometer and the wired terminals, optionally with a
 * 3×3 crafting grid. The item list itself is not made of slots: it is streamed through
 * {@link TerminalListPayload} / {@link TerminalInfoPayload} and driven by {@link TerminalActionPayload}.
 * The container side is:
 * <ul>
 *   <li><b>Player inventory</b> — plus the optional 3×3 crafting grid in slots {@code [1..9]} and a
 *       crafting result in slot {@code [0]} when {@code crafting}.</li>
 * </ul>
 *
 * <p>The list height is variable ({@link #rows}); {@link #relayout} re-seats the slots for a new
 * row count.
 */
public class TerminalMenu extends GolemMenu {

    /** Item-list origin; {@code COLS} columns per row. */
    public static final int LIST_X = 10;
    public static final int LIST_Y = 24;
    public static final int COLS = 9;

    /** Window width. Height is variable: {@link #imageHeight}. */
    public static final int WIDTH = 186;

    /** Default item-list rows. */
    public static int defaultRows(boolean crafting) { return crafting ? 3 : 5; }

    /** Y of the info panel below the item list. */
    public static int infoY(int rows) { return LIST_Y + rows * 18 + 3; }

    /** Crafting-grid origin X. */
    public static final int CRAFT_GRID_X = 36;
    /** The crafting result slot's X (Y is row-anchored — see {@link #craftY}). */
    public static final int RESULT_X = 130;
    /** The radio gauge's X. */
    public static final int GAUGE_X = 160;

    /** The 3×3 crafting grid's Y — below the {@link #infoY info panel}. */
    public static int craftY(int rows) { return infoY(rows) + 14; }

    /** The player-inventory's top Y. */
    public static int invY(boolean crafting, int rows) {
        // With crafting, the inventory starts below the three 18 px grid rows plus a 5 px gap;
        // e.g. 3 rows: infoY 81, craftY 95, invY 154.
        return crafting ? craftY(rows) + 3 * 18 + 5
                : infoY(rows) + 26;
    }

    /** The total window height. */
    public static int imageHeight(boolean crafting, int rows) {
        // 82 covers three inventory rows and the hotbar, e.g. invY 154 gives a height of 236.
        return invY(crafting, rows) + 82;
    }

    /** Menu index of the locked Chronometer slot, or -1. */
    private int lockedMenuSlot = -1;

    /** Whether the crafting grid and result slot are present. */
    public final boolean crafting;
    /** Whether this is a wireless Chronometer menu rather than a wired terminal. */
    public final boolean wireless;
    /** The inventory slot of the held Chronometer that is locked while open ({@code -1} = none). */
    public final int lockedSlot;

    /** The window's current item-list rows. */
    public int rows;

    // --- SERVER (null on the client) ---
    @Nullable private final Level netLevel;
    @Nullable private final BlockPos anchor;
    /** This device's own position (wired terminals only). */
    @Nullable private final BlockPos devicePos;
    /** The block the menu was opened from; the menu closes if it's gone. */
    @Nullable private final Block expectedBlock;
    /** The wireless Chronometer tier bounding its range. */
    private final int wirelessTier;

    /** Server-only diff-sync of the list, info and charge. */
    private final TerminalSync sync = new TerminalSync();

    /** The last game tick the wireless power drain ran on. */
    private long lastDrainTick = -1;

    private final CraftingContainer craftSlots;
    private final ResultContainer resultSlots = new ResultContainer();
    private final Player player;
    /** The last non-empty craft result (count 1), used when a take reports an empty stack. */
    private ItemStack lastCraftResult = ItemStack.EMPTY;

    /** CLIENT: the streamed item list (maintained by {@link #clientReceiveList}). */
    private final ArrayList<TerminalListPayload.Entry> clientEntryList = new ArrayList<>();
    public final List<TerminalListPayload.Entry> clientEntries = clientEntryList;

    /** A hash index into {@link #clientEntries}: key → position. */
    private Object2IntOpenHashMap<EntryKey> clientIndex =
            newClientIndex(16);
    private int clientIndexCap = 16;

    /** Map key comparing item + components, ignoring count. */
    private static final class EntryKey {
        final ItemStack stack;
        final int hash;
        EntryKey(ItemStack stack) {
            this.stack = stack;
            this.hash = ItemStack.hashItemAndComponents(stack);
        }
        @Override public boolean equals(Object o) {
            // The cached hash is compared first so the full item-and-components comparison only
            // runs on likely matches.
            return o instanceof EntryKey k && hash == k.hash
                    && ItemStack.isSameItemSameComponents(stack, k.stack);
        }
        @Override public int hashCode() { return hash; }
    }

    private static Object2IntOpenHashMap<EntryKey> newClientIndex(int expected) {
        var m = new Object2IntOpenHashMap<EntryKey>(expected);
        // Lookups and removals of absent keys return -1, which the callers treat as "not listed".
        m.defaultReturnValue(-1);
        return m;
    }

    /** The latest info from the server. Null before the first sync. */
    public TerminalInfoPayload clientInfo = null;

    /** Bumped on every received list/info update. */
    public int clientVersion = 0;

    /** CLIENT: the latest craft-plan preview. */
    @Nullable public CraftPlanPayload clientPlan;

    public static TerminalMenu fromNetwork(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        boolean crafting = buf.readBoolean();
        boolean wireless = buf.readBoolean();
        // Wireless menus carry the locked slot after the two flags.
        int lockedSlot = wireless ? buf.readVarInt() : -1;
        // A client menu has no level or anchor, so every server-only path sees netLevel null and
        // returns early.
        return new TerminalMenu(id, inv, null, null, null, null, crafting, wireless, 0, lockedSlot);
    }

    /** Constructor without a locked slot. */
    public TerminalMenu(int id, Inventory inv, @Nullable Level netLevel, @Nullable BlockPos anchor,
                        @Nullable BlockPos devicePos, @Nullable Block expectedBlock,
                        boolean crafting, boolean wireless, int wirelessTier) {
        this(id, inv, netLevel, anchor, devicePos, expectedBlock, crafting, wireless,
                wirelessTier, -1);
    }

    /** The full constructor. Opens the item list at the default row count. */
    public TerminalMenu(int id, Inventory inv, @Nullable Level netLevel, @Nullable BlockPos anchor,
                        @Nullable BlockPos devicePos, @Nullable Block expectedBlock, boolean crafting,
                        boolean wireless,
                        int wirelessTier, int lockedSlot) {
        super(ModMenus.TERMINAL.get(), id);
        this.lockedSlot = lockedSlot;
        this.player = inv.player;
        this.netLevel = netLevel;
        this.anchor = anchor;
        this.devicePos = devicePos;
        this.expectedBlock = expectedBlock;
        this.crafting = crafting;
        this.wireless = wireless;
        this.wirelessTier = wirelessTier;
        this.rows = defaultRows(crafting);

        this.craftSlots = new TransientCraftingContainer(this, 3, 3);

        // The result registers before the grid: result = menu slot 0, grid = menu slots 1..9.
        if (crafting) {
            int cy = craftY(rows);
            this.addSlot(new NetworkResultSlot(inv.player, craftSlots, resultSlots, 0, RESULT_X, cy + 18));
            for (int r = 0; r < 3; r++) {
                for (int c = 0; c < 3; c++) {
                    this.addSlot(new Slot(craftSlots, c + r * 3, CRAFT_GRID_X + c * 18, cy + r * 18));
                }
            }
            // Only set with the grid present, so player slots start after the ten crafting slots.
            this.containerSlotCount = 1 + 9;
        }

        this.addPlayerSlots(inv, LIST_X, invY(crafting, rows));
        lockChronometerSlot(inv);
    }

    /** Replace the held Chronometer's player slot with a {@link LockedSlot} at the same index and
     *  position. */
    private void lockChronometerSlot(Inventory inv) {
        // Indices outside 0..35 (the main inventory and hotbar) lock nothing and leave
        // lockedMenuSlot at -1.
        if (lockedSlot < 0 || lockedSlot >= Inventory.INVENTORY_SIZE) return;
        for (int i = playerStart; i < playerEnd; i++) {
            Slot s = slots.get(i);
            if (s.container != inv || s.getContainerSlot() != lockedSlot) continue;
            Slot locked = new LockedSlot(inv, lockedSlot, s.x, s.y);
            // The replacement keeps the menu index so clicks and sync address the same position.
            locked.index = i;
            slots.set(i, locked);
            lockedMenuSlot = i;
        }
    }

    /** A slot that can be neither taken from nor placed into. */
    public static final class LockedSlot extends Slot {
        LockedSlot(Container c, int i, int x, int y) { super(c, i, x, y); }
        @Override public boolean mayPickup(Player p) { return false; }
        @Override public boolean mayPlace(ItemStack stack) { return false; }
    }

    /** Menu index of the locked slot, or -1. */
    public int lockedMenuSlot() { return lockedMenuSlot; }

    /**
     * Ignores clicks on the locked slot and hotbar swaps targeting it; everything else passes
     * through.
     */
    @Override
    public void clicked(int slotId, int button,
                        ContainerInput clickType, Player player) {
        if (lockedSlot >= 0) {
            // slotId -1 (clicks outside) is never treated as the locked slot even when
            // lockedMenuSlot is -1.
            if (slotId >= 0 && slotId == lockedMenuSlot) return;
            // A hotbar swap carries the hotbar index in button, so pressing the number key for the
            // locked slot would move the Chronometer without touching its slot.
            if (clickType == ContainerInput.SWAP
                    && button == lockedSlot) return;
        }
        super.clicked(slotId, button, clickType, player);
    }

    /** Re-seat the slots for a new item-list row count. */
    public void relayout(int newRows) {
        this.rows = newRows;
        if (crafting) {
            int cy = craftY(newRows);
            // Menu order: result (0), crafting grid (1..9).
            Slot result = this.slots.get(0);
            result.x = RESULT_X;
            result.y = cy + 18;
            for (int i = 0; i < 9; i++) {
                Slot gs = this.slots.get(1 + i);
                gs.x = CRAFT_GRID_X + (i % 3) * 18;
                gs.y = cy + (i / 3) * 18;
            }
        }
        int iy = invY(crafting, newRows);
        // The player inventory: three main rows, then the hotbar.
        for (int i = playerStart; i < playerEnd; i++) {
            int k = i - playerStart;
            Slot s = this.slots.get(i);
            s.x = LIST_X + (k % 9) * 18;
            // Menu order is 27 main slots then 9 hotbar slots; the hotbar sits 58 px below the
            // inventory top, a 4 px gap after three 18 px rows.
            s.y = k < 27 ? iy + (k / 9) * 18 : iy + 58;
        }
    }

    private GolemNetwork network() { return GolemNetwork.get(netLevel, anchor); }

    /** Translation key of the reason this terminal can't access the network, or null. */
    @Nullable private String accessError(GolemNetwork net) { return net.accessError(devicePos); }

    private enum Amount { STACK, HALF, ONE }

    /** Access check that shows the denial reason as an overlay message. */
    private boolean checkAccess(ServerPlayer sp, GolemNetwork net) {
        String denial = accessError(net);
        if (denial != null) {
            sp.sendOverlayMessage(Component.translatable(denial));
            return false;
        }
        return true;
    }

    private static boolean requirePermission(ServerPlayer sp, GolemNetwork net,
            SecurityPermission permission) {
        if (!net.hasPermission(sp, permission)) {
            sp.sendOverlayMessage(
                    Component.translatable("message.golem_logix.security_denied"));
            return false;
        }
        return true;
    }

    /**
     * Apply a terminal-screen action (validated server-side) after the access and permission
     * checks.
     */
    public void handleAction(ServerPlayer sp, TerminalActionPayload p) {
        if (netLevel == null) return;
        GolemNetwork net = network();
        if (!checkAccess(sp, net)) return;
        // The switch is exhaustive, so each new action must be assigned a permission before it
        // compiles.
        var required = switch (p.action()) {
            case TAKE_STACK, TAKE_HALF, TAKE_ONE, TO_INVENTORY,
                 FLUID_FILL_CARRIED -> SecurityPermission.EXTRACT;
            case INSERT_ALL, INSERT_ONE, FLUID_DRAIN_CARRIED,
                 CLEAR_GRID -> SecurityPermission.INSERT;
        };
        if (!requirePermission(sp, net, required)) return;
        Level level = sp.level();
        level.playSound(null, sp.blockPosition(), ModSounds.RELAY_CLICK.get(),
                SoundSource.BLOCKS, 0.25f, 1.4f);
        ItemStack keyStack = p.key();
        switch (p.action()) {
            case TAKE_STACK -> take(net, keyStack, Amount.STACK);
            case TAKE_HALF -> take(net, keyStack, Amount.HALF);
            case TAKE_ONE -> take(net, keyStack, Amount.ONE);
            case TO_INVENTORY -> toInventory(net, sp, keyStack);
            case FLUID_FILL_CARRIED  -> recordDeviceInteraction(
                    TerminalFluids.fillCarried(this, net, sp, p.fluid()));
            case INSERT_ALL        -> insertCarried(net, false);
            case INSERT_ONE        -> insertCarried(net, true);
            case FLUID_DRAIN_CARRIED -> recordDeviceInteraction(
                    TerminalFluids.drainCarried(this, net, sp));
            case CLEAR_GRID -> clearGrid(net, sp);
        }
        // Marked dirty even when an action changed nothing, so the client is always resynced after
        // an action.
        sync.markDirty();
    }

    /** Tell an analog terminal's block entity which stack was just handled. */
    private void recordDeviceInteraction(ItemStack stack) {
        if (stack.isEmpty() || netLevel == null || netLevel.isClientSide()
                || devicePos == null || !netLevel.isLoaded(devicePos)) return;
        if (netLevel.getBlockState(devicePos).getBlock() instanceof AnalogTerminalBlock
                && netLevel.getBlockEntity(devicePos) instanceof TerminalBlockEntity be) {
            be.recordInteraction(stack);
        }
    }

    /** Take {@code amount} of {@code keyStack}'s item into the carried stack (no-op if carrying a
     *  different item or it isn't stocked). */
    private void take(GolemNetwork net, ItemStack keyStack, Amount amount) {
        if (keyStack.isEmpty()) return;
        ItemKey key = ItemKey.of(keyStack);
        ItemStack carried = getCarried();
        if (!carried.isEmpty() && !key.matches(carried)) return;
        // Space is measured against the key's max stack size; the carried stack already matches
        // the key here.
        int max = key.stack().getMaxStackSize();
        int space = max - carried.getCount();
        if (space <= 0) return;
        long have = net.itemCountOf(key);
        if (have <= 0) return;
        int want = switch (amount) {
            case STACK -> (int) Math.min(max, have);
            // Half rounds up and is at least one; e.g. 64 max and 7 stocked takes 4, and 1 stocked
            // takes 1.
            case HALF -> (int) Math.max(1, (Math.min(max, have) + 1) / 2);
            case ONE -> 1;
        };
        // Capped by carried space, so a carried 60 of 64 takes at most 4 whatever the amount.
        want = Math.min(want, space);
        ItemStack got = net.extractItem(key.stack(), want, false);
        if (got.isEmpty()) return;
        recordDeviceInteraction(got);
        // The carried stack is grown in place and set again so the change is sent to the client.
        if (carried.isEmpty()) setCarried(got);
        else {
            carried.grow(got.getCount());
            setCarried(carried);
        }
    }

    /** Shift-click: pull up to a stack of {@code keyStack} straight into the player's inventory. */
    private void toInventory(GolemNetwork net, ServerPlayer sp, ItemStack keyStack) {
        if (keyStack.isEmpty()) return;
        ItemKey key = ItemKey.of(keyStack);
        ItemStack got = net.extractItem(key.stack(), key.stack().getMaxStackSize(), false);
        if (got.isEmpty()) return;
        recordDeviceInteraction(got);
        sp.getInventory().add(got);
        // add shrinks got by what it placed; what remains goes back to the network, and anything
        // it also refuses is dropped at the player.
        if (!got.isEmpty()) { // inventory full → back to the network, overflow to drop
            ItemStack rest = net.insertItem(got, false);
            if (!rest.isEmpty()) sp.drop(rest, false);
        }
    }

    /** Deposit the carried stack into the network (all, or just one). */
    private void insertCarried(GolemNetwork net, boolean one) {
        ItemStack carried = getCarried();
        if (carried.isEmpty()) return;
        // Sampled before shrinking, since carried may be emptied below.
        ItemStack sample = carried.copyWithCount(1);
        int n = one ? 1 : carried.getCount();
        ItemStack rest = net.insertItem(carried.copyWithCount(n), false);
        // Only the accepted part leaves the carried stack; a full network leaves it unchanged.
        int accepted = n - rest.getCount();
        if (accepted > 0) {
            carried.shrink(accepted);
            setCarried(carried.isEmpty() ? ItemStack.EMPTY : carried);
            recordDeviceInteraction(sample);
        }
    }

    /**
     * Empty the whole 3×3 grid: each cell goes into the network if allowed, the remainder to the
     * player's inventory.
     */
    private void drainGrid(ServerPlayer sp, @Nullable GolemNetwork net, boolean canInsert, boolean notifySlots) {
        for (int i = 0; i < 9; i++) {
            ItemStack s = craftSlots.removeItemNoUpdate(i);
            if (s.isEmpty()) continue;
            if (canInsert && net != null) s = net.insertItem(s, false);
            // Whatever the network did not accept goes back to the player, or is dropped in the
            // world if the player is dead or gone, not lost.
            if (!s.isEmpty()) {
                if (!sp.isAlive() || sp.hasDisconnected()) sp.drop(s, false);
                else sp.getInventory().placeItemBackInInventory(s);
            }
        }
        // Bulk callers pass false and recompute the result themselves once.
        if (notifySlots) slotsChanged(craftSlots);
    }

    private void clearGrid(GolemNetwork net, ServerPlayer sp) {
        if (!crafting) return;
        drainGrid(sp, net, true, true);
    }

    /**
     * Runs {@code action} with {@link #updatingGrid} set, so grid changes inside it don't
     * recompute the craft result; the caller recomputes once afterwards.
     */
    private void withUpdatingGrid(Runnable action) {
        boolean prev = updatingGrid;
        updatingGrid = true;
        try {
            action.run();
        } finally {
            // The previous value is restored rather than false so nested bulk updates keep
            // suppression until the outermost one ends.
            updatingGrid = prev;
        }
    }

    /**
     * Server side of the recipe fill: empties the grid, then fills each cell from the first of
     * its option stacks that is available (network first, then the player's inventory). With
     * {@code max}, up to a full stack per cell; otherwise one item.
     */
    public void fillGrid(ServerPlayer sp, List<List<ItemStack>> options,
                         boolean max) {
        if (!crafting || netLevel == null) return;
        GolemNetwork net = network();
        boolean netOnline = accessError(net) == null;
        // Permissions are read once up front; without INSERT the old grid goes to the inventory,
        // without EXTRACT cells are filled from the inventory alone.
        boolean canInsert = netOnline && net.hasPermission(sp, SecurityPermission.INSERT);
        boolean canExtract = netOnline && net.hasPermission(sp, SecurityPermission.EXTRACT);
        withUpdatingGrid(() -> {
            drainGrid(sp, net, canInsert, false);
            Inventory inv = sp.getInventory();
            // Extra option lists beyond nine are ignored; fewer leave the remaining cells empty.
            for (int i = 0; i < Math.min(9, options.size()); i++) {
                fillGridSlot(i, options.get(i), max, net, canExtract, inv);
            }
            inv.setChanged();
        });
        updateCraftResult();
        sync.markDirty();
    }

    /** One grid cell: take from the first of the slot's options with any stock. */
    private void fillGridSlot(int slotIndex, List<ItemStack> opts, boolean max,
                              GolemNetwork net, boolean canExtract,
                              Inventory inv) {
        for (ItemStack opt : opts) {
            if (opt.isEmpty()) continue;
            ItemStack key = opt.copyWithCount(1);
            int want = max ? key.getMaxStackSize() : 1;
            // The network is drawn from first; the inventory only tops up what it could not
            // supply.
            int have = canExtract ? net.extractItem(key, want, false).getCount() : 0;
            for (int k = 0; k < inv.getNonEquipmentItems().size() && have < want; k++) {
                // Never take from the locked Chronometer slot.
                if (k == lockedSlot) continue;
                ItemStack st = inv.getNonEquipmentItems().get(k);
                if (ItemStack.isSameItemSameComponents(st, key)) {
                    int take = Math.min(want - have, st.getCount());
                    st.shrink(take);
                    // An emptied stack is replaced by EMPTY through setItem so the inventory
                    // registers the change.
                    if (st.isEmpty()) inv.setItem(k, ItemStack.EMPTY);
                    have += take;
                }
            }
            // The first option with any stock fills the cell, even if short of want; later options
            // are not tried.
            if (have > 0) {
                craftSlots.setItem(slotIndex, key.copyWithCount(have));
                return;
            }
        }
        // None of the options has stock: the cell stays empty.
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Button 0 is the clear-grid button; other ids are not handled.
        if (id == 0 && player instanceof ServerPlayer sp && netLevel != null) {
            GolemNetwork net = network();
            if (checkAccess(sp, net) && requirePermission(sp, net,
                    SecurityPermission.INSERT)) {
                clearGrid(net, sp);
                sync.markDirty();
            }
            return true;
        }
        return false;
    }

    /** Set while the grid is being changed in bulk; suppresses the per-change result recompute. */
    private boolean updatingGrid;

    /**
     * After a craft, refill each grid cell that was non-empty before and is now empty with one item
     * from the network (server only, requires EXTRACT permission).
     */
    private void refillGrid(ItemStack[] before) {
        if (netLevel == null || player.level().isClientSide()) return;
        GolemNetwork net = network();
        if (accessError(net) != null || !net.hasPermission(player,
                SecurityPermission.EXTRACT)) return;
        for (int i = 0; i < 9; i++) {
            // Only cells that held an item and were emptied by the craft are refilled, one item
            // each.
            if (before[i].isEmpty() || !craftSlots.getItem(i).isEmpty()) continue;
            ItemStack got = net.extractItem(before[i], 1, false);
            if (!got.isEmpty()) {
                craftSlots.setItem(i, got);
            }
        }
        sync.markDirty();
    }

    /** The result slot: after a take, refills the grid from the network and records the craft. */
    private class NetworkResultSlot extends ResultSlot {
        NetworkResultSlot(Player player, CraftingContainer craftSlots, Container container,
                          int slot, int x, int y) {
            super(player, craftSlots, container, slot, x, y);
        }

        @Override
        public void onTake(Player player, ItemStack stack) {
            // The grid is copied before the take consumes ingredients; refill and craft recording
            // both need the pre-craft contents.
            ItemStack[] before = new ItemStack[9];
            for (int i = 0; i < 9; i++) before[i] = craftSlots.getItem(i).copy();
            // A take can report an empty stack, so the last computed result stands in for what was
            // crafted.
            ItemStack craftedSample = !stack.isEmpty() ? stack.copyWithCount(1) : lastCraftResult;
            // Consuming ingredients and refilling would otherwise each recompute the result; the
            // single recompute runs after both.
            withUpdatingGrid(() -> {
                super.onTake(player, stack);
                refillGrid(before);
            });
            if (!player.level().isClientSide() && !craftedSample.isEmpty()) {
                recordCraft(before, craftedSample);
            }
            updateCraftResult();
        }
    }

    /** Tell a crafting terminal's block entity about a completed craft. */
    private void recordCraft(ItemStack[] grid, ItemStack result) {
        if (result.isEmpty() || netLevel == null || netLevel.isClientSide()
                || devicePos == null || !netLevel.isLoaded(devicePos)) return;
        if (netLevel.getBlockState(devicePos).getBlock() instanceof CraftingTerminalBlock
                && netLevel.getBlockEntity(devicePos) instanceof TerminalBlockEntity be) {
            be.recordCraft(grid, result);
        }
    }

    /** Tell a crafting terminal's block entity about the current grid and its result. */
    private void recordCraftPreview(ItemStack result) {
        if (result.isEmpty() || netLevel == null || netLevel.isClientSide()
                || devicePos == null || !netLevel.isLoaded(devicePos)) return;
        if (netLevel.getBlockState(devicePos).getBlock() instanceof CraftingTerminalBlock
                && netLevel.getBlockEntity(devicePos) instanceof TerminalBlockEntity be) {
            be.recordCraftPreview(craftSlots, result);
        }
    }

    /** The 3×3 grid changed — re-evaluate the recipe into the result slot. */
    @Override
    public void slotsChanged(Container container) {
        // Changes from other containers, and bulk changes while updatingGrid is set, do not
        // recompute here.
        if (!crafting || container != craftSlots || updatingGrid) return;
        updateCraftResult();
    }

    private void updateCraftResult() {
        Level level = player.level();
        if (level.isClientSide()) return; // the result is computed on the server only
        if (!(player instanceof ServerPlayer sp)) return;
        CraftingInput input = craftSlots.asCraftInput();
        ItemStack result = ItemStack.EMPTY;
        Optional<RecipeHolder<CraftingRecipe>> craft = Recipes.find(level, RecipeType.CRAFTING, input);
        if (craft.isPresent()) {
            RecipeHolder<CraftingRecipe> holder = craft.get();
            // The result is only shown when the recipe is allowed for this player; otherwise the
            // slot stays empty.
            if (resultSlots.setRecipeUsed(sp, holder)) {
                ItemStack assembled = holder.value().assemble(input);
                if (assembled.isItemEnabled(level.enabledFeatures())) result = assembled;
            }
        }
        if (!result.isEmpty()) {
            // Kept at count 1 so a later empty take can still report which item was crafted.
            this.lastCraftResult = result.copyWithCount(1);
            recordCraftPreview(result);
        } else {
            this.lastCraftResult = ItemStack.EMPTY;
        }
        resultSlots.setItem(0, result);
        // The remote copy is set to match so the next broadcast does not resend slot 0; the packet
        // below pushes it immediately with a new state id.
        setRemoteSlot(0, result);
        ((ServerPlayer) player).connection.send(new ClientboundContainerSetSlotPacket(containerId, incrementStateId(), 0, result));
    }

    /** A craft request from the preview panel (server). Replies OFFLINE when access is denied. */
    public void handleCraftRequest(ServerPlayer sp, CraftRequestPayload p) {
        if (netLevel == null || p.key().isEmpty()) return;
        GolemNetwork net = network();
        if (!checkAccess(sp, net)) {
            TerminalOrders.sendPlan(sp, containerId, p.request(),
                    CraftPlanPayload.Status.OFFLINE, null);
            return;
        }
        if (TerminalOrders.handleCraftRequest(sp, containerId, net, p)) {
            sync.markDirty();
        }
    }

    /** The plan's entries for {@link CraftPlanPayload}. */
    public static List<CraftPlanPayload.Entry> planEntries(
            CraftingPlan plan) {
        return TerminalOrders.planEntries(plan);
    }

    /** CLIENT receiver: store the latest plan preview. */
    public void clientReceivePlan(CraftPlanPayload p) {
        this.clientPlan = p;
    }

    /** The precraft request (server), delegated to {@link TerminalOrders}. */
    public void handlePrecraft(ServerPlayer sp, List<ItemStack> items,
                               List<Integer> counts) {
        if (netLevel == null) return;
        GolemNetwork net = network();
        if (!checkAccess(sp, net)) return;
        if (TerminalOrders.handlePrecraft(sp, net, items, counts)) {
            sync.markDirty();
        }
    }

    /** The player's Chronometer: the locked slot's if set, else a carried one bound to this
     *  network's anchor, else the first carried one. */
    @Nullable
    private ItemStack chronometer() {
        // The locked slot wins only while it still holds a Chronometer; otherwise the carried
        // search below is used.
        if (lockedSlot >= 0 && lockedSlot < player.getInventory().getContainerSize()
                && player.getInventory().getItem(lockedSlot).getItem() instanceof PortableChronometerItem) {
            return player.getInventory().getItem(lockedSlot);
        }
        List<ItemStack> carried = Chronometers.carried(player);
        // Match by the anchor core's id first; the position match applies only to Chronometers
        // without a bound id.
        UUID anchorCoreId = (netLevel != null && anchor != null && netLevel.isLoaded(anchor)
                && netLevel.getBlockEntity(anchor) instanceof AtlasCoreBlockEntity core) ? core.id() : null;
        for (ItemStack s : carried) {
            UUID boundId = PortableChronometerItem.getBoundId(s);
            // A bound id match takes priority; the position check is only for Chronometers with no
            // id.
            if (anchorCoreId != null && anchorCoreId.equals(boundId)) return s;
            GlobalPos bound = PortableChronometerItem.getBound(s);
            if (boundId == null && anchor != null && bound != null && anchor.equals(bound.pos())) return s;
        }
        // With no match, the first carried Chronometer is drained.
        return carried.isEmpty() ? null : carried.get(0);
    }

    /** Drains the Chronometer's charge; a network with a resonator keeps it full instead. Closes
     *  the menu with a notice when the charge runs out. */
    private void drainCharge(ServerPlayer sp, GolemNetwork net) {
        ItemStack chrono = chronometer();
        if (chrono == null || !SourceHelper.sourceRequired()) return;
        boolean resonator = net.hasResonator();
        PortableChronometerItem.setResonator(chrono, resonator);
        if (resonator) {
            // A resonator keeps the charge at 10000 and skips the drain.
            PortableChronometerItem.setCharge(chrono, PortableChronometerItem.MAX_CHARGE);
            return;
        }
        // Two charge per drain, which runs at most once each 20 ticks; the overlay and close fire
        // when it reaches zero.
        int charge = PortableChronometerItem.getCharge(chrono) - PortableChronometerItem.DRAIN_PER_SECOND;
        PortableChronometerItem.setCharge(chrono, Math.max(0, charge));
        if (charge <= 0) {
            sp.sendOverlayMessage(Component.translatable("message.golem_logix.chronometer.empty")
                    .withStyle(ChatFormatting.RED));
            sp.closeContainer();
        }
    }

    /** Server: when the sync is due, drain wireless charge (once per 20 ticks) and sync the
     *  terminal state to the client. */
    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        if (!(player instanceof ServerPlayer sp) || netLevel == null) return;
        long tick = player.level().getGameTime();
        if (!sync.isDue(tick)) return;
        sync.clearForce();
        GolemNetwork net = network();
        String err = accessError(net);
        // lastDrainTick stops a second drain if broadcastChanges runs twice in the same tick.
        if (wireless && tick % 20 == 0 && tick != lastDrainTick && err == null) {
            lastDrainTick = tick;
            drainCharge(sp, net);
        }
        ItemStack chrono = wireless && SourceHelper.sourceRequired() ? chronometer() : null;
        sync.sync(sp, containerId, net, err, wireless, chrono);
    }

    /** CLIENT: apply a streamed list update. A {@code reset} clears the list first; otherwise each
     *  entry is added, replaced, or removed (count 0 and not craftable). */
    public void clientReceiveList(TerminalListPayload p) {
        var incoming = p.entries();
        if (p.reset()) {
            clientEntryList.clear();
            // Large resets are sized to 4800 so a big list does not rehash repeatedly as later
            // updates add entries; e.g. 1500 entries allocate for 4800, 300 entries for 300.
            int need = incoming.size() >= 1200
                    ? 4800 : incoming.size();
            // The index is only reallocated when it must grow; otherwise it is cleared and its
            // capacity reused.
            if (need > clientIndexCap) {
                clientIndex = newClientIndex(need);
                clientIndexCap = need;
            } else {
                clientIndex.clear();
            }
        }
        if (!incoming.isEmpty()) clientEntryList.ensureCapacity(clientEntryList.size() + incoming.size());
        for (var e : incoming) {
            EntryKey k = new EntryKey(e.key());
            // An entry with zero count that is not craftable is a removal; a craftable entry with
            // zero count stays listed.
            if (e.count() <= 0 && !e.craftable()) {
                // The removed entry's index is taken out first; if it was the last position, the
                // list just shrinks and no other index entry moves.
                int at = clientIndex.removeInt(k);
                if (at >= 0) {
                    // Swap-delete: move the last entry into the freed position.
                    int lastIdx = clientEntryList.size() - 1;
                    // Removing from the tail keeps the delete O(1); list order is not preserved,
                    // so callers must not rely on entry order.
                    var last = clientEntryList.remove(lastIdx);
                    if (at < lastIdx) {
                        clientEntryList.set(at, last);
                        // The moved entry's index must be rewritten to its new position, or later
                        // lookups would read past the shrunken list.
                        clientIndex.put(new EntryKey(last.key()), at);
                    }
                }
                continue;
            }
            // putIfAbsent returns the map's default of -1 for a new key, which is why the index is
            // built with defaultReturnValue(-1); a new key is appended at the current size.
            int prev = clientIndex.putIfAbsent(k, clientEntryList.size());
            if (prev < 0) clientEntryList.add(e);
            else clientEntryList.set(prev, e);
        }
        clientVersion++;
    }

    /** CLIENT: the streamed entry for this stack, or null. */
    @Nullable public TerminalListPayload.Entry clientEntryOf(ItemStack stack) {
        int at = clientIndex.getInt(new EntryKey(stack));
        return at >= 0 ? clientEntryList.get(at) : null;
    }

    /** CLIENT: replace the info with the latest payload. */
    public void clientReceiveInfo(TerminalInfoPayload p) {
        this.clientInfo = p;
        clientVersion++;
    }

    /** Menu index of the first crafting-grid slot. */
    public int craftGridStart() { return 1; }

    /**
     * Shift-click: the result slot crafts into the inventory; grid cells go to the network, then
     * the inventory; inventory slots go to the network.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        // A LockedSlot never moves by shift-click.
        if (slot == null || !slot.hasItem() || slot instanceof LockedSlot) return ItemStack.EMPTY; // the locked Chronometer never moves
        if (crafting && index == 0) return quickMoveCraftResult(player, slot);
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        boolean canMove;
        if (crafting && index >= 1 && index < 10) {
            canMove = quickMoveFromGrid(player, slot, stack);
        } else {
            canMove = quickMoveFromPlayer(player, stack);
        }
        // A refused move returns EMPTY, which stops the caller repeating the shift-click.
        return canMove ? finishQuickMove(slot, stack, copy, player) : ItemStack.EMPTY;
    }

    /** Crafts repeatedly into the player inventory, up to one stack of the first result. */
    private ItemStack quickMoveCraftResult(Player player, Slot slot) {
        ItemStack first = slot.getItem().copy();
        int limit = first.getMaxStackSize();
        int crafted = 0;
        while (slot.hasItem()) {
            ItemStack stack = slot.getItem();
            // Stops when the result changes item or the next craft would pass one stack of the
            // first result.
            if (crafted > 0 && (!ItemStack.isSameItemSameComponents(stack, first)
                    || crafted + stack.getCount() > limit)) break;
            ItemStack copy = stack.copy();
            stack.getItem().onCraftedBy(stack, player);
            if (!moveItemStackTo(stack, playerStart, playerEnd, true)) break;
            int moved = copy.getCount() - stack.getCount();
            // Nothing moved means the inventory is full; looping would craft without limit.
            if (moved <= 0) break;
            crafted += moved;
            slot.onQuickCraft(stack, copy);
            if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
            else slot.setChanged();
            // onTake consumes ingredients and refills the grid, which can put a new result in the
            // slot for the next loop.
            slot.onTake(player, stack);
            if (!stack.isEmpty()) {
                // A partial fit is dropped rather than left, since the ingredients were already
                // used.
                player.drop(stack, false);
                break;
            }
        }
        return ItemStack.EMPTY;
    }

    private boolean quickMoveFromGrid(Player player, Slot slot, ItemStack stack) {
        if (player.level().isClientSide()) return false;
        if (netLevel != null) {
            GolemNetwork net = network();
            if (accessError(net) == null && net.hasPermission(player,
                    SecurityPermission.INSERT)) {
                ItemStack rest = net.insertItem(stack.copy(), false);
                // The grid stack is shrunk in place to what the network refused.
                stack.setCount(rest.getCount());
                sync.markDirty();
            }
        }
        // Whatever the network didn't take goes to the player inventory.
        if (!stack.isEmpty() && !moveItemStackTo(stack, playerStart, playerEnd, false)) {
            slot.setChanged();
            return false;
        }
        return true;
    }

    private boolean quickMoveFromPlayer(Player player, ItemStack stack) {
        if (player.level().isClientSide()) return false;
        if (netLevel == null) return false; // no network to target
        GolemNetwork net = network();
        String err = accessError(net);
        if (err != null) {
            if (player instanceof ServerPlayer sp) {
                sp.sendOverlayMessage(Component.translatable(err));
            }
            return false;
        }
        if (!net.hasPermission(player,
                SecurityPermission.INSERT)) {
            if (player instanceof ServerPlayer sp) {
                sp.sendOverlayMessage(Component.translatable("message.golem_logix.security_denied"));
            }
            return false;
        }
        ItemStack sample = stack.copyWithCount(1);
        ItemStack rest = net.insertItem(stack.copy(), false);
        // An unchanged count means nothing was accepted; returning false leaves the slot
        // untouched.
        if (rest.getCount() == stack.getCount()) return false; // nothing was accepted
        stack.setCount(rest.getCount());
        recordDeviceInteraction(sample);
        sync.markDirty();
        return true;
    }

    @Override
    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        // Double-click collecting must not pull from the result slot, which would craft.
        return slot.container != resultSlots && super.canTakeItemForPickAll(stack, slot);
    }

    /** Valid while the anchor is loaded, the terminal or Chronometer is still reachable, and —
     *  on a network with a security terminal — the player has INSERT, EXTRACT or CRAFT
     *  permission. */
    @Override
    public boolean stillValid(Player player) {
        // The client menu has no level and defers validity to the server.
        if (netLevel == null) return true; // client side
        if (anchor == null || !netLevel.isLoaded(anchor)) return false;
        boolean reachable = wireless ? stillValidWireless(player) : stillValidWired(player);
        if (!reachable) return false;
        GolemNetwork gate = GolemNetwork.get(netLevel, anchor);
        // Without a security terminal access is open; otherwise any one of the three permissions
        // keeps the menu open.
        return !gate.hasSecurityTerminal()
                || gate.hasPermission(player, SecurityPermission.INSERT)
                || gate.hasPermission(player, SecurityPermission.EXTRACT)
                || gate.hasPermission(player, SecurityPermission.CRAFT);
    }

    /** Wireless validity: the Chronometer is still held (in the locked slot if set) and within its
     *  tier's range. */
    private boolean stillValidWireless(Player player) {
        boolean held = lockedSlot >= 0
                ? (lockedSlot < player.getInventory().getContainerSize()
                        && player.getInventory().getItem(lockedSlot).getItem() instanceof PortableChronometerItem)
                : !Chronometers.carried(player).isEmpty();
        return held && PortableChronometerItem.inRange(
                wirelessTier, player, netLevel, anchor);
    }

    /** Wired-terminal validity: same dimension, this terminal's block still present, in range. */
    private boolean stillValidWired(Player player) {
        return player.level() == netLevel && devicePos != null && expectedBlock != null
                && netLevel.isLoaded(devicePos)
                && netLevel.getBlockState(devicePos).is(expectedBlock)
                && player.distanceToSqr(devicePos.getX() + 0.5, devicePos.getY() + 0.5, devicePos.getZ() + 0.5) <= 64;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        if (crafting && !player.level().isClientSide() && player instanceof ServerPlayer sp) {
            GolemNetwork net = netLevel != null ? network() : null;
            boolean netOk = net != null && accessError(net) == null
                    && net.hasPermission(sp, SecurityPermission.INSERT);
            // The grid is always emptied on close, into the network if allowed and otherwise the
            // inventory, so no items stay in the transient grid.
            drainGrid(sp, net, netOk, false);
        }
    }

    /** The count-free key of a stack: a copy with count 1. */
    public static ItemStack keyOf(ItemStack stack) {
        return stack.copyWithCount(1);
    }

}
