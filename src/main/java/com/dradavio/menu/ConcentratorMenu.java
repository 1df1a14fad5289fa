package com.dradavio.menu;

import com.dradavio.blockentity.CardCatalogBlockEntity;
import com.dradavio.blockentity.PatternProviderBlockEntity;
import com.dradavio.blockentity.SchematicConcentratorBlockEntity;
import com.dradavio.blocks.SaturatorPartBlock;
import com.dradavio.data.PatternData;
import com.dradavio.init.ModBlocks;
import com.dradavio.init.ModDataComponents;
import com.dradavio.init.ModMenus;
import com.dradavio.network.ConcentratorLayoutPayload;
import com.dradavio.system.GolemNetwork;
import com.dradavio.system.GolemNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Menu of the {@link SchematicConcentratorBlockEntity schematic concentrator}: a scrollable 9x6 window over the card slots of
 * every pattern provider and formed card catalog on the network. Providers are grouped under a header row per machine they
 * feed; all-crafting providers and catalogs share the crafting category. Scrolling and filtering are decided on the server,
 * which ships the row layout to the client through {@link ConcentratorLayoutPayload} whenever it changes.
 */
public class ConcentratorMenu extends GolemMenu implements ScrollableMenu {

    public static final int IMAGE_WIDTH = 210;
    public static final int IMAGE_HEIGHT = 240, COLS = 9, ROWS = 6, WINDOW = ROWS * COLS;

    public static final int ICON_X = 9, GRID_X = 30, GRID_Y = 20, SCROLL_X = 196, INFO_Y = 131;

    /** Data slot holding the scrolled row. */
    public static final int DATA_ROW = 0, DATA_SIZE = 1;
    /** Minimum ticks between filter-triggered rebuilds. */
    private static final int FILTER_COOLDOWN = 4;

    /** One grid row as shown on the client: a category header or a provider/catalog line with {@code count} card slots. */
    public record RowInfo(boolean header, ItemStack icon, Component title, int count) {}

    /** One visible header and its consecutive rows. */
    private static final class Category {

        final RowInfo header;
        final boolean crafting;
        final List<Entry> rows = new ArrayList<>();

        Category(RowInfo header, boolean crafting) {
            this.header = header;
            this.crafting = crafting;
        }
    }

    /** A grid row: the backing container and owner (null for headers) plus the first slot it shows. {@code key} identifies
     * the row for layout diffing, so only real changes are sent to the client. */
    private record Entry(RowInfo info, @Nullable Container container, @Nullable BlockEntity owner, int start, boolean crafting,
                         String key) {}

    /** The machine a provider feeds, looked up on its output side (or all sides if it has none); empty when no neighbouring
     * block offers an item capability. */
    public static ItemStack machineOf(Level level, PatternProviderBlockEntity p) {
        // A provider whose output has no direction is checked on all six sides, and the first
        // neighbour in Direction.values() order that qualifies wins.
        Direction only = p.output().direction();
        for (Direction d : only == null ? Direction.values() : new Direction[]{only}) {

            BlockPos t = p.getBlockPos().relative(d);
            if (!level.isLoaded(t)) continue;

            BlockState s = level.getBlockState(t);
            // Air is skipped, and so are other golem network blocks, so a provider next to network
            // parts does not report them as its machine. Saturator parts are the exception and
            // still count as a machine.
            if (s.isAir() || s.getBlock() instanceof GolemNode && !(s.getBlock() instanceof SaturatorPartBlock)) continue;
            // The capability is asked for on the side that faces the provider, the same side the
            // provider would push into.
            if (level.getCapability(Capabilities.Item.BLOCK, t, d.getOpposite()) == null) continue;

            ItemStack icon = s.getCloneItemStack(level, t, false);
            // Some blocks give an empty pick-block stack, so fall back to the block's own item to
            // always have an icon.
            return icon.isEmpty() ? new ItemStack(s.getBlock()) : icon;
        }
        return ItemStack.EMPTY;
    }

    /** Client factory: rows arrive through the layout packet. */
    public static ConcentratorMenu fromNetwork(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        return new ConcentratorMenu(id, inv, null, null);
    }

    /** @param level null on the client. */
    public ConcentratorMenu(int id, Inventory inv, @Nullable Level level, @Nullable BlockPos pos) {

        super(ModMenus.CONCENTRATOR.get(), id);
        this.level = level;
        this.pos = pos;
        // Only a server-side ServerPlayer gets layout packets; on the client this stays null and
        // sendLayout does nothing.
        this.player = level != null && inv.player instanceof ServerPlayer sp ? sp : null;

        // The server reads and writes the real provider and catalog containers through the
        // scrolling Window. The client only needs a plain 54-slot container that vanilla slot sync
        // fills.
        Container grid = level != null ? new Window() : new SimpleContainer(WINDOW);
        // The single data slot is backed by the row field itself, so scrolling on the server
        // reaches the client as DATA_ROW without extra packets.
        this.data = level != null ? new ContainerData() {

            public int get(int index) { return row; }

            public void set(int index, int value) { row = value; }

            public int getCount() { return DATA_SIZE; }
        } : new SimpleContainerData(DATA_SIZE);

        // Grid slot i sits at column i % 9 and row i / 9, 18 px apart. For example, i = 10 lands
        // at x = 48, y = 38.
        for (int i = 0; i < WINDOW; i++) addSlot(new CardSlot(grid, i, GRID_X + i % COLS * 18, GRID_Y + i / COLS * 18, this));

        // Indices below 54 are grid slots. quickMoveStack relies on this split to tell grid clicks
        // from player-inventory clicks.
        containerSlotCount = WINDOW;
        addPlayerSlots(inv, 24, 158);
        addDataSlots(data);

        // Paired with stopOpen in removed().
        if (level != null && level.getBlockEntity(pos) instanceof SchematicConcentratorBlockEntity be) be.startOpen();
        // Only the server builds entries; the client works from clientRows.
        if (level != null) this.entries = build();
    }

    /** The 9x6 slot window over the entries starting at the scrolled {@code row}; slots outside a live card space read as
     * empty. */
    private final class Window implements Container {

        @Nullable private Entry at(int i) {
            // Rows past the end of entries, header rows and columns beyond a row's count resolve
            // to null and act as empty slots.
            Entry e = entry(row + i / COLS);
            return liveSlot(e, i % COLS) ? e : null;
        }

        public int getContainerSize() { return WINDOW; }

        /**
         * Always reports non-empty rather than scanning every visible backing container.
         */
        public boolean isEmpty() { return false; }

        public ItemStack getItem(int i) {
            Entry e = at(i);
            return e == null ? ItemStack.EMPTY : e.container.getItem(e.start + i % COLS);
        }

        public ItemStack removeItem(int i, int count) {
            Entry e = at(i);
            return e == null ? ItemStack.EMPTY : e.container.removeItem(e.start + i % COLS, count);
        }

        public ItemStack removeItemNoUpdate(int i) {
            Entry e = at(i);
            return e == null ? ItemStack.EMPTY : e.container.removeItemNoUpdate(e.start + i % COLS);
        }

        public void setItem(int i, ItemStack stack) {
            Entry e = at(i);
            if (e != null) e.container.setItem(e.start + i % COLS, stack);
        }

        public int getMaxStackSize() { return 1; }

        /**
         * Marks each live container shown in the window. A catalog spread over several visible
         * rows is marked once per row.
         */
        public void setChanged() {
            for (int r = 0; r < ROWS; r++) {
                Entry e = entry(row + r);
                if (live(e)) e.container.setChanged();
            }
        }

        public boolean stillValid(Player player) { return true; }

        public void clearContent() {
        }
    }

    public static class CardSlot extends Slot {

        private final ConcentratorMenu menu;

        CardSlot(Container c, int i, int x, int y, ConcentratorMenu menu) {
            super(c, i, x, y);
            this.menu = menu;
        }

        /** Only slots over a live card space are active. */
        @Override
        public boolean isActive() { return menu.slotActive(getContainerSlot()); }

        @Override
        public boolean mayPlace(ItemStack stack) {
            if (!isActive() || !stack.has(ModDataComponents.PATTERN.get())) return false;
            // Rows owned by a catalog accept only crafting cards. On the client craftingOnly is
            // always false, so the server makes the final decision.
            return !menu.craftingOnly(getContainerSlot()) || CardCatalogBlockEntity.isCraftingCard(stack);
        }

        @Override
        public boolean mayPickup(Player player) { return isActive(); }

        @Override
        public int getMaxStackSize() { return 1; }

        @Override
        public int getMaxStackSize(ItemStack stack) { return 1; }
    }

    @Nullable private final Level level;
    @Nullable private final BlockPos pos;
    @Nullable private final ServerPlayer player;
    private final ContainerData data;

    /** Flat entry list for the current filtered layout. */
    private List<Entry> entries = List.of();
    /** Keys of the layout last sent to the client. */
    private List<String> sentKeys = List.of();
    /** Server: the scrolled window offset into {@link #entries}; client: synced through {@link #DATA_ROW}. */
    private int row = 0;

    /** The active search text. */
    private String filter = "";
    private int rebuildIn = 0;
    private boolean filterDirty = false;
    private int pendingRow = 0;
    private long lastFilterBuildTick = Long.MIN_VALUE;

    /** Client: the full layout from the latest {@link ConcentratorLayoutPayload}. */
    private List<RowInfo> clientRows = List.of();
    /** Client: bumped per fresh layout snapshot. */
    public int clientVersion = 0;

    /**
     * The server reads its own field; the client reads the synced data slot.
     */
    public int row() { return level != null ? row : data.get(DATA_ROW); }

    /** Client: the latest layout. */
    public List<RowInfo> clientRows() { return clientRows; }

    /** Client: a fresh full layout snapshot. */
    public void setClientRows(List<RowInfo> rows) { clientRows = List.copyOf(rows); clientVersion++; }

    /** Number of grid rows in the current layout. */
    public int totalRows() { return level != null ? entries.size() : clientRows.size(); }

    /** The last row the window can scroll to. */
    public int maxRow() { return Math.max(0, totalRows() - ROWS); }

    /** Scrolls to {@code newRow} and applies {@code newFilter}; filter changes inside the cooldown are deferred to
     * {@link #broadcastChanges()}. */
    @Override
    public void view(int newRow, String newFilter) {
        if (level == null) return;
        // A negative scroll request is treated as row 0.
        int requested = Math.max(0, newRow);
        if (!newFilter.equals(filter)) {
            filter = newFilter;
            long now = level.getGameTime();
            // A filter change within 4 ticks of the last filter build is deferred. The filter text
            // is stored anyway, so the deferred build uses the newest text. For example, a build
            // at tick 100 and a change at tick 102 give a rebuild in broadcastChanges at tick 104.
            if (lastFilterBuildTick != Long.MIN_VALUE && now - lastFilterBuildTick < FILTER_COOLDOWN) {
                filterDirty = true;
                pendingRow = requested;
                return;
            }
            lastFilterBuildTick = now;
            filterDirty = false;
            // A build just happened, so the periodic 20-tick rebuild timer restarts.
            rebuildIn = 20;
            entries = build();
        } else if (filterDirty) {
            pendingRow = requested;
            return;
        }
        row = Math.min(maxRow(), requested);
        // Sends a packet only when the row keys changed. A plain scroll reaches the client through
        // the data slot.
        sendLayout();
    }

    /** True when {@link #entries} still carries the snapshot shipped last, i.e. nothing needs to go over the wire. */
    private boolean sameLayoutKeys() {
        // Compares keys only. A row whose key stays the same but whose label or icon changed is
        // not resent.
        if (entries.size() != sentKeys.size()) return false;
        for (int i = 0; i < entries.size(); i++) if (!entries.get(i).key().equals(sentKeys.get(i))) return false;
        return true;
    }

    /** Sends the full layout to the client if its keys differ from the last one sent. */
    private void sendLayout() {
        // The first build on a network with nothing to show matches the initial empty sentKeys, so
        // no packet goes out.
        if (player == null || sameLayoutKeys()) return;
        List<String> keys = new ArrayList<>(entries.size());
        List<RowInfo> rows = new ArrayList<>(entries.size());
        for (Entry e : entries) {
            keys.add(e.key());
            rows.add(e.info());
        }
        sentKeys = keys;
        PacketDistributor.sendToPlayer(player, new ConcentratorLayoutPayload(containerId, rows));
    }

    /** Rebuilds the layout every 20 ticks, or as soon as a deferred filter change is past its cooldown. */
    @Override
    public void broadcastChanges() {
        if (level != null) {
            long now = level.getGameTime();
            boolean cooldownElapsed = lastFilterBuildTick == Long.MIN_VALUE || now - lastFilterBuildTick >= FILTER_COOLDOWN;
            // rebuildIn is decremented on every call, even when the deferred-filter condition
            // triggers the rebuild.
            if (--rebuildIn <= 0 || filterDirty && cooldownElapsed) {
                rebuildIn = 20;
                entries = build();
                if (filterDirty) {
                    filterDirty = false;
                    lastFilterBuildTick = now;
                    // The scroll position requested during the deferral is applied only now,
                    // against the rebuilt layout.
                    row = pendingRow;
                }
                // The layout may have shrunk since the last build, so the row is clamped back into
                // 0..maxRow().
                row = Math.max(0, Math.min(maxRow(), row));
                sendLayout();
            }
        }
        // Runs after the rebuild, so slot contents sync from the new layout in the same tick.
        super.broadcastChanges();
    }

    @Override
    public ItemStack quickMoveStack(Player p, int index) {
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        // Grid slots and empty slots take the default handling; only a filled player-inventory
        // slot goes on to fill the grid.
        if (index < containerSlotCount || slot == null || !slot.hasItem()) return super.quickMoveStack(p, index);

        ItemStack stack = slot.getItem();
        // Only pattern cards can go into the grid. Anything else stays where it is.
        if (level == null || !stack.has(ModDataComponents.PATTERN.get())) return ItemStack.EMPTY;
        ItemStack copy = stack.copy();

        // Two passes: the first fills only entries whose crafting flag matches the card, the second any entry.
        // Catalogs only take crafting cards.
        boolean crafting = CardCatalogBlockEntity.isCraftingCard(stack);
        // Entries include header rows; live() rejects them because they have no container.
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) for (Entry e : entries) {

            if (!live(e) || stack.isEmpty() || e.owner instanceof CardCatalogBlockEntity && !crafting) continue;
            if (pass == 0 && e.crafting != crafting) continue;

            for (int k = 0; k < e.info.count() && !stack.isEmpty(); k++) {
                // Each empty live slot takes exactly one card, matching the stack size of 1.
                if (liveSlot(e, k) && e.container.getItem(e.start + k).isEmpty()) e.container.setItem(e.start + k, stack.split(1));
            }
        }
        return finishQuickMove(slot, stack, copy, p);
    }

    @Override
    public void removed(Player p) {
        super.removed(p);
        if (level != null && pos != null && level.isLoaded(pos)
                && level.getBlockEntity(pos) instanceof SchematicConcentratorBlockEntity be) be.stopOpen();
    }

    @Override
    public boolean stillValid(Player p) {
        if (level == null) return true;
        // 64 is the squared distance, i.e. within 8 blocks of the block centre.
        return pos != null && p.level() == level && level.isLoaded(pos)
                && level.getBlockState(pos).is(ModBlocks.SCHEMATIC_CONCENTRATOR.get())
                && p.distanceToSqr(pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5) <= 64 && hasBuildPermission(p, level, pos);
    }

    /** Builds the flat entry list: all-crafting providers and catalogs fall in the crafting category, other providers are
     * grouped by the machine they feed or as unconnected; rows without a card matching the {@link #filter} are dropped. */
    private List<Entry> build() {

        if (level == null || pos == null) return List.of();

        GolemNetwork network = GolemNetwork.get(level, pos);
        // TreeMap key order fixes the category order. "0" (crafting) comes first, then "1:<machine
        // name>" alphabetically, then "2" (unconnected).
        Map<String, Category> cats = new TreeMap<>();
        Component craftTitle = Component.translatable("gui.golem_logix.concentrator.crafting");
        // A blank filter gives a null query, which lets every row through.
        FilterQuery query = filter.isBlank() ? null : FilterQuery.parse(filter);

        addProviders(network, cats, craftTitle, query);
        addCatalogs(network, cats, craftTitle, query);

        return flattenCategories(cats);
    }

    private void addProviders(GolemNetwork network, Map<String, Category> cats, Component craftTitle, @Nullable FilterQuery query) {
        List<PatternProviderBlockEntity> providers = new ArrayList<>(network.providers());
        // Nearest providers come first, and this order is kept inside each category.
        providers.sort(Comparator.comparingDouble(provider -> provider.getBlockPos().distSqr(pos)));

        for (PatternProviderBlockEntity p : providers) {
            if (p.isRemoved()) continue;

            List<PatternData> pats = p.getPatterns();
            boolean allCrafting = allCraftingPatterns(pats);

            // Fall back to the menu's level for providers without one.
            Level providerLevel = p.getLevel() != null ? p.getLevel() : level;
            // Providers that hold only crafting patterns never get a machine lookup.
            ItemStack machine = allCrafting ? ItemStack.EMPTY : machineOf(providerLevel, p);
            // The category is created even if the row is filtered out next. flattenCategories
            // drops categories left without rows.
            Category cat = categoryFor(cats, craftTitle, allCrafting, pats.isEmpty(), machine);

            // Provider rows always show container slots 0 to 8.
            if (!matchesAnyCard(p.getContainer(), 0, PatternProviderBlockEntity.SLOTS, query)) continue;

            Component label = Component.translatable("gui.golem_logix.concentrator.provider", posText(p.getBlockPos()));
            if (!machine.isEmpty()) label = label.copy().append(" \u2192 ").append(machine.getHoverName());
            cat.rows.add(new Entry(new RowInfo(false, new ItemStack(ModBlocks.PATTERN_PROVIDER.get()), label, PatternProviderBlockEntity.SLOTS),
                    p.getContainer(), p, 0, cat.crafting, "P" + p.getBlockPos().asLong()));
        }
    }

    private static boolean allCraftingPatterns(List<PatternData> patterns) {
        // A provider with no patterns is not counted as all-crafting. categoryFor handles it
        // through emptyPatterns.
        if (patterns.isEmpty()) return false;
        for (PatternData p : patterns) if (!p.crafting()) return false;
        return true;
    }

    private static Category categoryFor(Map<String, Category> cats, Component craftTitle, boolean allCrafting, boolean emptyPatterns,
                                        ItemStack machine) {
        // Reads as allCrafting || (no machine && no patterns): an empty, unconnected provider
        // shows under crafting, while one with patterns but no machine shows as unconnected.
        if (allCrafting || machine.isEmpty() && emptyPatterns) {
            return cats.computeIfAbsent("0", k -> new Category(new RowInfo(true, new ItemStack(Items.CRAFTING_TABLE), craftTitle, 0), true));
        }
        if (!machine.isEmpty()) {
            String name = machine.getHoverName().getString();
            // Machines are grouped by display name, so different blocks with the same name share
            // one header.
            return cats.computeIfAbsent("1:" + name, k -> new Category(new RowInfo(true, machine.copyWithCount(1), machine.getHoverName(), 0), false));
        }
        return cats.computeIfAbsent("2", k -> new Category(new RowInfo(true, new ItemStack(Items.BARRIER),
                Component.translatable("gui.golem_logix.concentrator.unconnected"), 0), false));
    }

    private static void addCatalogs(GolemNetwork network, Map<String, Category> cats, Component craftTitle, @Nullable FilterQuery query) {
        for (CardCatalogBlockEntity c : network.catalogs()) {
            if (c.isRemoved() || !c.formed()) continue;

            // Catalogs always fall in the crafting category and share the key "0" with crafting
            // providers.
            Category cat = cats.computeIfAbsent("0",
                    k -> new Category(new RowInfo(true, new ItemStack(Items.CRAFTING_TABLE), craftTitle, 0), true));

            int cap = c.capacity();
            // A catalog is split into rows of 9. For example, capacity 20 gives rows starting at
            // 0, 9 and 18, with counts 9, 9 and 2, labelled 1–9, 10–18 and 19–20.
            for (int start = 0; start < cap; start += COLS) {
                int count = Math.min(COLS, cap - start);
                if (!matchesAnyCard(c.getCards(), start, count, query)) continue;

                // The block icon heads the first page only and stays empty on the others.
                Component label = Component.translatable("gui.golem_logix.concentrator.catalog",
                        posText(c.getBlockPos()), start + 1, start + count);
                // The key includes start and count, so a change in capacity changes the key and
                // the layout is resent.
                cat.rows.add(new Entry(new RowInfo(false, start == 0 ? new ItemStack(ModBlocks.CARD_CATALOG.get()) : ItemStack.EMPTY, label, count),
                        c.getCards(), c, start, true, "C" + c.getBlockPos().asLong() + ":" + start + ":" + count));
            }
        }
    }

    private static List<Entry> flattenCategories(Map<String, Category> cats) {
        List<Entry> out = new ArrayList<>();
        for (Map.Entry<String, Category> e : cats.entrySet()) {
            Category cat = e.getValue();
            if (cat.rows.isEmpty()) continue;
            // A header key is "H" plus the category key, so headers are diffed like any other row.
            out.add(new Entry(cat.header, null, null, 0, cat.crafting, "H" + e.getKey()));
            out.addAll(cat.rows);
        }
        return out;
    }

    private static boolean matchesAnyCard(Container c, int start, int count, @Nullable FilterQuery query) {
        if (query == null) return true;
        for (int k = 0; k < count; k++) {
            PatternData d = c.getItem(start + k).get(ModDataComponents.PATTERN.get());
            // A row matches when any output of any card in it matches. Stacks without a pattern
            // component are skipped.
            if (d != null) for (ItemStack out : d.outputs()) if (query.matches(out)) return true;
        }
        return false;
    }

    /**
     * An index outside the list gives null, which every caller treats as not live.
     */
    @Nullable private Entry entry(int index) { return index >= 0 && index < entries.size() ? entries.get(index) : null; }

    /** A live grid line: the block entity is still there (and a catalog still formed), so its cards can be read and modified. */
    private static boolean live(@Nullable Entry e) {
        // Header rows fail here through their null container and owner.
        if (e == null || e.container == null || e.owner == null || e.owner.isRemoved()) return false;
        return !(e.owner instanceof CardCatalogBlockEntity cat) || cat.formed();
    }

    /** A card slot of a live entry, within the row's count, the container and the block's capacity. */
    private static boolean liveSlot(@Nullable Entry e, int col) {
        if (!live(e) || col < 0 || col >= e.info.count()) return false;
        int abs = e.start + col;
        // The layout may be up to 20 ticks old, so the slot is checked again against the current
        // container size.
        if (abs < 0 || abs >= e.container.getContainerSize()) return false;
        // This guards against a catalog whose capacity shrank after the row was built.
        return !(e.owner instanceof CardCatalogBlockEntity cat) || abs < cat.capacity();
    }

    /** Whether grid slot {@code i} shows a card space; the client decides from the synced layout. */
    boolean slotActive(int i) {

        int r = row() + i / COLS;
        if (level != null) return liveSlot(entry(r), i % COLS);

        // The client has no block entities to check, so it decides from the header flag and the
        // count of the shipped row only.
        RowInfo info = r >= 0 && r < clientRows.size() ? clientRows.get(r) : null;
        return info != null && !info.header() && i % COLS < info.count();
    }

    boolean craftingOnly(int slot) {

        // The client has no entries to consult and always answers false.
        if (level == null) return false;

        Entry e = entry(row + slot / COLS);
        // Header rows have a null owner and answer false.
        return e != null && e.owner instanceof CardCatalogBlockEntity;
    }

    /** Block position as space separated coordinates for row labels. */
    private static String posText(BlockPos p) { return p.getX() + " " + p.getY() + " " + p.getZ(); }
}
