package com.dradavio.menu;

import com.dradavio.blockentity.CardCatalogBlockEntity;
import com.dradavio.data.PatternData;
import com.dradavio.init.ModBlocks;
import com.dradavio.init.ModDataComponents;
import com.dradavio.init.ModMenus;
import com.dradavio.upgrade.RedstoneMode;
import com.dradavio.upgrade.UpgradeSpec;

import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Scrollable card grid: {@link #COLS}×{@link #ROWS} slots showing a 6-row window of the catalog.
 * The window's slots map to backing indices {@code row*9+slot} and are locked beyond
 * {@link CardCatalogBlockEntity#capacity()}. While a search filter is active the window lists
 * the matching cards instead (absolute = {@code view[k]}), located by scanning the BE grid
 * each search. Beside the grid sit the redstone upgrade slots and the pattern-provider slot.
 * State is relayed through data indices 0-4.
 */
public class CardCatalogMenu extends GolemMenu implements ScrollableMenu {
    public static final int IMAGE_WIDTH = 190, IMAGE_HEIGHT = 238;

    public static final int COLS = 9, ROWS = 6;
    public static final int WINDOW = COLS * ROWS;
    public static final int GRID_X = 8, GRID_Y = 18, SCROLL_X = 174, INFO_Y = 129;
    /** Data indices: capacity, card count, redstone mode. */
    public static final int DATA_CAPACITY = 0, DATA_COUNT = 1, DATA_REDSTONE = 2;
    /** Displayed window row. */
    public static final int DATA_ROW = 3;
    /** Search hit count while filtering, -1 when unfiltered. */
    public static final int DATA_VIEW = 4;
    public static final int DATA_SIZE = 5;

    @Nullable private final CardCatalogBlockEntity be;
    private final ContainerLevelAccess access;
    private final ContainerData data;
    private final int providerSlot;
    /** Topmost row shown (server-authoritative, tracked via DATA_ROW). */
    private int row = 0;
    /** The applied filter and its hit list (absolute slot positions), kept server-side. */
    private String filter = "";
    @Nullable private int[] view;

    /** Client-side: inert placeholder containers; the server-side build wraps {@link CardCatalogBlockEntity#getCards()}. */
    public static CardCatalogMenu fromNetwork(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        return new CardCatalogMenu(id, inv, null, new SimpleContainer(WINDOW), new SimpleContainer(1),
                new SimpleContainer(UpgradeSpec.REDSTONE_ONLY.slots()), new SimpleContainerData(DATA_SIZE),
                ContainerLevelAccess.NULL);
    }

    /** Server-side: slots view the live BE containers; ContainerData redirects to the BE live. */
    public CardCatalogMenu(int id, Inventory inv, CardCatalogBlockEntity be, ContainerLevelAccess access) {
        this(id, inv, be, null, be.getProviders(), be.getUpgrades(), null, access);
    }

    /**
     * A null {@code window} and {@code clientData} select the server path; the client path passes
     * placeholder containers and plain data filled by the menu sync.
     */
    private CardCatalogMenu(int id, Inventory inv, @Nullable CardCatalogBlockEntity be, @Nullable Container window,
            Container providers, Container upgrades, @Nullable ContainerData clientData, ContainerLevelAccess access) {
        super(ModMenus.CARD_CATALOG.get(), id);
        this.be = be;
        this.access = access;

        data = clientData != null ? clientData : serverData(be);
        Container grid = window != null ? window : new Window(be);
        for (int i = 0; i < WINDOW; i++) {
            final int k = i;
            addSlot(new CardSlot(grid, i, GRID_X + i % COLS * 18, GRID_Y + i / COLS * 18, () -> lockedAt(k)));
        }
        containerSlotCount = WINDOW;
        addUpgradeSlots(upgrades, UpgradeSpec.REDSTONE_ONLY, 195, 8);
        // The provider slot comes right after the redstone upgrade slots and is counted within
        // upgradeEnd, so it shares that range for shift-click routing.
        providerSlot = slots.size();
        addSlot(new ProviderSlot(providers, 0, 195, 26, this::minProviders));
        upgradeEnd = slots.size();

        addPlayerSlots(inv, 15, 156);
        addDataSlots(data);
        // Paired with stopOpen() in removed(); only the server-side menu, which holds the block
        // entity, takes part.
        if (be != null) be.startOpen();
    }

    /** Wraps the BE's data, serving the window row and search hit count from this menu. */
    private ContainerData serverData(CardCatalogBlockEntity be) {
        ContainerData base = be.menuData();
        return new ContainerData() {
            @Override public int get(int index) { return switch (index) {
                case DATA_ROW -> row;
                case DATA_VIEW -> view == null ? -1 : view.length;
                default -> base.get(index);
            }; }
            @Override public void set(int index, int value) {
                // Only the window row is writable from this menu. The hit count is derived from
                // view, and the other indices go to the block entity's data.
                if (index == DATA_ROW) row = value;
                else base.set(index, value);
            }
            @Override public int getCount() { return DATA_SIZE; }
        };
    }

    /** Exposes the visible window of the backing card container (server-side). */
    private final class Window implements Container {
        private final CardCatalogBlockEntity be;

        Window(CardCatalogBlockEntity be) { this.be = be; }

        /**
         * Window slot i at top row r reads position r*9+i, so row 2 and slot 0 map to position 18
         * before the filter is applied.
         */
        private int abs(int i) { return absolute(row * COLS + i); }

        /** Does window slot {@code i} map to a real index of the backing card container? */
        private boolean inRange(int i) {
            int a = abs(i);
            // Checks against the container size rather than the capacity: cells past the capacity
            // stay readable here, and only the CardSlot lock refuses drops into them.
            return a >= 0 && a < be.getCards().getContainerSize();
        }

        @Override public int getContainerSize() { return WINDOW; }
        @Override public boolean isEmpty() { return false; }
        @Override public ItemStack getItem(int i) { return inRange(i) ? be.getCards().getItem(abs(i)) : ItemStack.EMPTY; }
        @Override public ItemStack removeItem(int i, int n) { return inRange(i) ? be.getCards().removeItem(abs(i), n) : ItemStack.EMPTY; }
        @Override public ItemStack removeItemNoUpdate(int i) { return inRange(i) ? be.getCards().removeItemNoUpdate(abs(i)) : ItemStack.EMPTY; }
        @Override public void setItem(int i, ItemStack stack) { if (inRange(i)) be.getCards().setItem(abs(i), stack); }
        @Override public int getMaxStackSize() { return 1; }
        @Override public void setChanged() { be.getCards().setChanged(); }
        @Override public boolean stillValid(Player player) { return be.getCards().stillValid(player); }
        /** Only crafting cards are accepted. */
        @Override public boolean canPlaceItem(int i, ItemStack stack) { return CardCatalogBlockEntity.isCraftingCard(stack); }
        @Override public void clearContent() {}
    }

    /** Backing indices at/beyond capacity (the configurable size) can't hold cards. */
    public static class CardSlot extends Slot {
        private final BooleanSupplier locked;

        CardSlot(Container c, int i, int x, int y, BooleanSupplier locked) {
            super(c, i, x, y);
            this.locked = locked;
        }

        /** Does this position lie beyond the capacity, or past the last search hit? */
        public boolean locked() {
            return locked.getAsBoolean();
        }

        @Override public boolean mayPlace(ItemStack stack) { return !locked() && CardCatalogBlockEntity.isCraftingCard(stack); }
        @Override public int getMaxStackSize() { return 1; }
        @Override public int getMaxStackSize(ItemStack stack) { return 1; }
    }

    /** Holds at least the machine's minimum Pattern Providers — pulling only the spare ones out. */
    public static class ProviderSlot extends Slot {
        private final IntSupplier min;

        ProviderSlot(Container c, int i, int x, int y, IntSupplier min) {
            super(c, i, x, y);
            this.min = min;
        }

        public int removable() {
            return Math.max(0, getItem().getCount() - min.getAsInt());
        }

        @Override public boolean mayPlace(ItemStack stack) { return stack.is(ModBlocks.PATTERN_PROVIDER.get().asItem()); }

        /** Nothing spare → the slot yields nothing, but providers on the cursor still merge in. */
        @Override public boolean mayPickup(Player player) { return removable() > 0 || mayPlace(player.containerMenu.getCarried()); }

        /** Caps manual takes at the spare stock (shift-click routes through {@link #removable}). */
        @Override public ItemStack remove(int amount) {
            // Limits any take to the spare count, so the stack can't be pulled below
            // minProviders() one item at a time.
            return super.remove(Math.min(amount, removable()));
        }

        @Override public int getMaxStackSize() { return 64; }
        @Override public int getMaxStackSize(ItemStack stack) { return 64; }
    }

    /** Total card capacity. */
    public int capacity() {
        return data.get(DATA_CAPACITY);
    }

    /** Card count reported by the block entity. */
    public int cardCount() {
        return data.get(DATA_COUNT);
    }

    /** User-selected redstone mode. */
    public RedstoneMode redstoneMode() {
        return RedstoneMode.byId(data.get(DATA_REDSTONE));
    }

    /** Current window row: the local field on the server, the synced value on the client. */
    private int rowNow() {
        return be != null ? row : data.get(DATA_ROW);
    }

    /**
     * Window position → absolute backing index. While filtering, the window shows the matching
     * hits; positions past the last hit map to {@code -1}.
     */
    private int absolute(int k) {
        // Outside a filter the window position is the backing index itself. While filtering, e.g.
        // row 1 and slot 3 give position 12, which reads view[12] when there are more than 12 hits
        // and -1 otherwise.
        return view == null ? k : k < view.length ? view[k] : -1;
    }

    /** Is window slot {@code i} unusable? Past capacity, or past a filter's last hit. */
    private boolean lockedAt(int i) {
        // The server checks through view and be.capacity() directly. The client only has the
        // synced hit count and capacity, so it locks by position alone.
        int k = rowNow() * COLS + i;
        if (be != null) {
            // Filter placeholders (-1) and cells past the capacity both refuse drops.
            int a = absolute(k);
            return a < 0 || a >= be.capacity();
        }
        int v = data.get(DATA_VIEW);
        // When the client is filtering, positions up to the hit count are open. Otherwise the
        // limit is the synced capacity.
        return v >= 0 ? k >= v : k >= capacity();
    }

    /** Shown cards: the filter's hits while searching, else the configured capacity. */
    private int shown() {
        int v = data.get(DATA_VIEW);
        return v >= 0 ? v : capacity();
    }

    /** Whether a search filter reshaped the window into a matches-only view. */
    public boolean searching() {
        return data.get(DATA_VIEW) >= 0;
    }

    /** Rows needed to show {@link #shown} slots (at least the visible first page). */
    public int totalRows() {
        // Ceiling division with at least one page: 10 cards need 2 rows but still report 6, so
        // maxRow() is never negative.
        return Math.max(ROWS, (shown() + COLS - 1) / COLS);
    }

    /** The highest top-row index (0 when everything fits in one page). */
    public int maxRow() {
        return totalRows() - ROWS;
    }

    /** The current top row of the window. */
    public int row() {
        return rowNow();
    }

    /** Index of the pattern-provider slot. */
    public int providerSlot() {
        return providerSlot;
    }

    /** How many Pattern Providers are stored. */
    public int providers() {
        return slots.get(providerSlot).getItem().getCount();
    }

    /** The minimum count held in the slot: at least this many stays, remainder is extractable. */
    private int minProviders() {
        return be != null ? be.minProviders() : 0;
    }

    /** Sets the window row and filter (no-op client-side). */
    @Override
    public void view(int newRow, String newFilter) {
        if (be == null) return;
        // Only a changed filter re-scans the catalog; scrolling with the same text reuses the hit
        // list, so cards placed or removed since then aren't picked up until the text changes.
        if (!newFilter.equals(filter)) {
            filter = newFilter;
            // A blank or whitespace-only filter drops the view, which makes DATA_VIEW report -1
            // and brings back the full capacity-based grid.
            view = filter.isBlank() ? null : searchCards(filter);
        }
        int shown = view != null ? view.length : be.capacity();
        // Same sum as maxRow(), on server values: 100 shown cards need ceil(100/9) = 12 rows, so
        // the top row can go up to 6. Anything that fits in 6 rows gives 0.
        int max = Math.max(0, Math.max(ROWS, (shown + COLS - 1) / COLS) - ROWS);
        // Clamps the requested row into 0..max, so a stale or out-of-range request from the client
        // can't scroll past the content.
        row = Math.max(0, Math.min(max, newRow));
    }

    /** Scans the BE catalog for cards with an output matching the query (absolute indices, ascending). */
    private int[] searchCards(String queryText) {
        ScrollableMenu.FilterQuery query = ScrollableMenu.FilterQuery.parse(queryText);
        Container cards = be.getCards();
        int size = cards.getContainerSize();
        // Starts with room for at most 32 hits and doubles when full; the final copy trims it to
        // the hit count, so an empty catalog or no match yields a zero-length array, not null.
        int[] found = new int[Math.min(size, 32)];
        int count = 0;
        cardLoop:
        for (int i = 0; i < size; i++) {
            PatternData pattern = cards.getItem(i).get(ModDataComponents.PATTERN.get());
            if (pattern == null) continue;
            for (ItemStack out : pattern.outputs()) {
                if (query.matches(out)) {
                    if (count == found.length) found = Arrays.copyOf(found, found.length * 2);
                    found[count++] = i;
                    // Each card is listed once, even if several of its outputs match, so the hit
                    // list stays ascending and has no duplicates.
                    continue cardLoop;
                }
            }
        }
        return Arrays.copyOf(found, count);
    }

    /** Cycles the redstone mode via a header button. */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (id == BUTTON_REDSTONE) {
            data.set(DATA_REDSTONE, redstoneMode().next(false).ordinal());
            return true;
        }
        return false;
    }

    /** Keeps the provider stack at its minimum against swaps and pickup exchanges. */
    @Override
    public void clicked(int slotId, int button, ContainerInput clickType, Player player) {
        // Only applies when the machine demands providers; with a minimum of 0 the slot acts like
        // any other.
        if (slotId == providerSlot && minProviders() > 0) {
            // A hotbar swap could take the whole stack out at once, bypassing the remove() cap, so
            // it is refused outright.
            if (clickType == ContainerInput.SWAP) return;
            if (clickType == ContainerInput.PICKUP) {
                ItemStack carried = getCarried();
                ItemStack inSlot = slots.get(providerSlot).getItem();
                // Stops swapping the stack for a different carried item when the carried count is
                // below the minimum, since the swap would take out every provider. Pickups and
                // same-item merges go through as normal.
                if (!carried.isEmpty() && !inSlot.isEmpty()
                        && !ItemStack.isSameItemSameComponents(carried, inSlot)
                        && carried.getCount() < minProviders()) {
                    return;
                }
            }
        }
        super.clicked(slotId, button, clickType, player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (slot == null || !slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();

        if (index == providerSlot) {
            // Never empty the slot below the minimum: only spare providers move.
            int n = ((ProviderSlot) slot).removable();
            if (n <= 0) return ItemStack.EMPTY;
            ItemStack moving = stack.copyWithCount(n);
            moveItemStackTo(moving, playerStart, playerEnd, true);
            // moveItemStackTo shrinks moving by what it placed, so the difference is what actually
            // left the slot; only that much is removed.
            int moved = n - moving.getCount();
            if (moved <= 0) return ItemStack.EMPTY;
            slot.remove(moved);
            slot.setChanged();
            slot.onTake(player, stack);
            return copy;
        }

        // Covers player inventory slots only: the grid (below containerSlotCount) and the
        // upgrade/provider range fall through to the default handling.
        if (index >= containerSlotCount && (index < upgradeStart || index >= upgradeEnd)) {
            if (stack.is(ModBlocks.PATTERN_PROVIDER.get().asItem())) {
                if (!moveItemStackTo(stack, providerSlot, providerSlot + 1, false)) return ItemStack.EMPTY;
            } else if (CardCatalogBlockEntity.isCraftingCard(stack)) {
                // The client has no block entity to place into. Returning empty leaves the server
                // result to take effect through sync.
                if (be == null) return ItemStack.EMPTY;
                int cap = be.capacity();
                // Fills empty cells below capacity one card at a time, scanning the whole catalog
                // rather than the visible window, and ignores any search filter.
                for (int i = 0; i < cap && !stack.isEmpty(); i++) {
                    if (be.getCards().getItem(i).isEmpty()) be.getCards().setItem(i, stack.split(1));
                }
                // No card found a free cell, so nothing moved and the slot is left unchanged.
                if (stack.getCount() == copy.getCount()) return ItemStack.EMPTY;
            } else {
                return super.quickMoveStack(player, index);
            }
        } else {
            return super.quickMoveStack(player, index);
        }
        return finishQuickMove(slot, stack, copy, player);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        if (be != null) be.stopOpen();
    }

    @Override
    public boolean stillValid(Player player) {
        // The client menu has no block entity, so only the network/distance check applies there.
        // The server also closes the menu once the structure is no longer formed.
        return (be == null || be.formed()) && stillValidNetwork(access, player, ModBlocks.CARD_CATALOG.get());
    }
}
