package com.dradavio.menu;

import com.dradavio.init.ModBlocks;
import com.dradavio.items.FluidGhostItem;
import com.dradavio.items.UpgradeItem;
import com.dradavio.system.CryoSource;
import com.dradavio.system.Ingredients;
import com.dradavio.upgrade.UpgradeContainer;
import com.dradavio.upgrade.UpgradeSpec;
import com.dradavio.upgrade.UpgradeType;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/**
 * Helpers shared by the mod's block menus (filter editing, upgrade cards, player slots,
 * stacking rules, permission checks).
 */
public abstract class GolemMenu extends AbstractContainerMenu {

    /** Ars Nouveau's Source Jar item id, matched by registry id so it needs no compile-time dependency. */
    private static final Identifier ARS_SOURCE_JAR = Identifier.fromNamespaceAndPath("ars_nouveau", "source_jar");

    /**
     * Slots below this index count as container slots in quickMoveStack. Subclasses set it, and
     * indices at or above it are treated as player-side unless they fall in the upgrade range.
     */
    protected int containerSlotCount = 0;
    protected int playerStart = 0;
    protected int playerEnd = 0;

    /** Menu button id that cycles the redstone mode. */
    public static final int BUTTON_REDSTONE = 10;
    public static final int UPGRADE_COLUMN = 26;

    protected GolemMenu(@Nullable MenuType<?> type, int id) {
        super(type, id);
    }

    // ---------------------------------------------------------------------------------------
    // Upgrade slots — a menu calls addUpgradeSlots once; shift-click and upgrade detection
    // then use that slot range.
    // ---------------------------------------------------------------------------------------

    /** Instance upgrade slot range + type; -1/null while no upgrade slots are attached. */
    protected int upgradeStart = -1, upgradeEnd = -1;
    protected @Nullable UpgradeSpec upgradeSpec;

    /** Adds a 1-column card rail at (x, y) backed by {@code upgrades}. */
    protected void addUpgradeSlots(Container upgrades, UpgradeSpec spec, int x, int y) {
        this.upgradeSpec = spec;
        // The range is half-open, [upgradeStart, upgradeEnd), taken from the slot count before and
        // after adding. A second call would overwrite it, so only the last rail added is tracked.
        this.upgradeStart = slots.size();
        for (int i = 0; i < upgrades.getContainerSize(); i++)
            addSlot(new UpgradeSlot(upgrades, i, x, y + i * 18, spec));
        this.upgradeEnd = slots.size();
    }

    /** The attached spec, or {@code null} if this menu has no upgrade rail. */
    public @Nullable UpgradeSpec upgradeSpec() { return upgradeSpec; }

    /** Whether upgrade slots were attached via {@link #addUpgradeSlots}. */
    public boolean hasUpgradeSlots() { return upgradeStart >= 0 && upgradeEnd > upgradeStart; }

    public int upgradeStart() { return upgradeStart; }
    public int upgradeEnd() { return upgradeEnd; }

    /** True if any occupied upgrade slot holds {@code type}. False if the menu has no upgrade slots. */
    public boolean hasUpgrade(UpgradeType type) {
        if (!hasUpgradeSlots()) return false;
        for (int i = upgradeStart; i < upgradeEnd; i++) {
            var stack = slots.get(i).getItem();
            if (stack.getItem() instanceof UpgradeItem up && up.type() == type) return true;
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------
    // Fuzzy matching — a ghost slot's item can be widened to match by tag. fuzzyActive() lets
    // subclasses opt in per slot.
    // ---------------------------------------------------------------------------------------

    /** Whether ghost {@code slot} honors fuzzy config on this menu. False by default; subclasses opt in. */
    public boolean fuzzyActive(int slot) { return false; }

    /** Whether the fuzzy control may be used on {@code slot}; defaults to {@link #fuzzyActive}. */
    public boolean canCycleFuzzy(int slot) { return fuzzyActive(slot); }

    /** The fuzzy description of {@code slot}'s ghost item, or {@code null} when fuzzy is inactive
     *  or the slot is empty. */
    public @Nullable net.minecraft.network.chat.Component fuzzyLine(int slot) {
        // An out-of-range index reads as empty, so it yields null instead of throwing.
        ItemStack s = slot >= 0 && slot < slots.size() ? slots.get(slot).getItem() : ItemStack.EMPTY;
        return fuzzyActive(slot) && !s.isEmpty() ? com.dradavio.system.Fuzzy.describe(s) : null;
    }

    /** Cycles {@code slot}'s fuzzy mode — gated by {@link #canCycleFuzzy}. Skips empty and fluid ghosts. */
    public void cycleFuzzy(int slot) {
        if (!isGhost(slot) || !canCycleFuzzy(slot)) return;
        Slot ghost = slots.get(slot);
        if (ghost.getItem().isEmpty() || FluidGhostItem.is(ghost.getItem())) return;
        ghost.set(com.dradavio.system.Fuzzy.cycle(ghost.getItem()));
    }

    /** Sets {@code slot}'s fuzzy tag — gated by {@link #canCycleFuzzy}. {@code tagId} must be the id of
     *  one of the item's own tags ({@link com.dradavio.system.Fuzzy#tagsOf}), or "" to clear the tag.
     *  Unknown ids are ignored; empty and fluid ghosts are skipped, same as {@link #cycleFuzzy}. */
    public void setFuzzyTag(int slot, String tagId) {
        if (!isGhost(slot) || !canCycleFuzzy(slot)) return;
        Slot ghost = slots.get(slot);
        ItemStack s = ghost.getItem();
        if (s.isEmpty() || FluidGhostItem.is(s)) return;
        // An empty id clears the tag before any lookup. A non-empty id that matches none of the
        // item's tags leaves the slot unchanged.
        if (tagId.isEmpty()) { ghost.set(com.dradavio.system.Fuzzy.withTag(s, null)); return; }
        for (var t : com.dradavio.system.Fuzzy.tagsOf(s))
            if (t.location().toString().equals(tagId)) {
                ghost.set(com.dradavio.system.Fuzzy.withTag(s, t));
                return;
            }
    }

    /** True when {@code slot} is a ghost slot holding an item that isn't a fluid ghost. */
    protected boolean itemGhost(int slot) {
        if (!isGhost(slot)) return false;
        ItemStack s = slots.get(slot).getItem();
        return !s.isEmpty() && !FluidGhostItem.is(s);
    }

    /** Shift-click a stack toward the menu's upgrade rail: moves into the first upgrade slot that
     *  takes it and returns {@code true} if any moved. */
    protected boolean moveUpgradeIn(ItemStack stack) {
        if (!hasUpgradeSlots() || !(stack.getItem() instanceof UpgradeItem)) return false;
        for (int i = upgradeStart; i < upgradeEnd; i++) {
            Slot s = slots.get(i);
            if (!s.mayPlace(stack)) continue;
            // An occupied slot only takes more of the same item with the same components.
            if (s.hasItem() && !ItemStack.isSameItemSameComponents(s.getItem(), stack)) continue;
            // The room is the slot's limit for this stack minus what it holds. For example, a
            // limit of 4 with 3 held and a stack of 5 moves 1.
            int n = Math.min(s.getMaxStackSize(stack) - s.getItem().getCount(), stack.getCount());
            if (n <= 0) continue;
            // An occupied slot grows in place. An empty slot receives a split, so the source stack
            // shrinks either way.
            if (s.hasItem()) { s.getItem().grow(n); stack.shrink(n); s.setChanged(); }
            else s.setByPlayer(stack.split(n));
            // The method stops at the first slot that took anything, so a partial move leaves the
            // remainder in the stack.
            return true;
        }
        return false;
    }

    /** A real slot gated by an {@link UpgradeSpec}. Its stack limit is the spec's per-slot count for
     *  the slot's upgrade type, or 1 when the slot has no type. */
    public static class UpgradeSlot extends Slot {
        private final UpgradeSpec spec;
        public UpgradeSlot(Container container, int slot, int x, int y, UpgradeSpec spec) {
            super(container, slot, x, y);
            this.spec = spec;
        }
        @Override public boolean mayPlace(ItemStack stack) { return UpgradeContainer.accepts(spec, stack, container, getContainerSlot()); }
        @Override public int getMaxStackSize() {
            UpgradeType type = spec.typeAt(getContainerSlot());
            return type == null ? 1 : spec.perSlot(type);
        }
        @Override public int getMaxStackSize(ItemStack stack) { return getMaxStackSize(); }
    }

    // ---------------------------------------------------------------------------------------
    // Player inventory — three main rows plus the hotbar, in the vanilla layout.
    // ---------------------------------------------------------------------------------------
    protected void addPlayerSlots(Inventory inv, int x, int y) {
        playerStart = slots.size();
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(inv, col + row * 9 + 9, x + col * 18, y + row * 18));
        for (int col = 0; col < 9; col++)
            addSlot(new Slot(inv, col, x + col * 18, y + 58));
        playerEnd = slots.size();
    }

    // ---------------------------------------------------------------------------------------
    // Stacking — ghost slots never receive real items; shift-clicks only use the real slots
    // around them.
    // ---------------------------------------------------------------------------------------

    /**
     * Ranges without ghost slots use the vanilla behavior directly. When the range contains ghost
     * slots, only the runs of real slots between them are used: existing stacks in every run are
     * topped up first, then the vanilla pass fills each run in turn.
     */
    @Override
    protected boolean moveItemStackTo(ItemStack stack, int startSlot, int endSlot, boolean reverseDir) {
        // The requested range is clamped to the slot list. An empty or inverted range moves
        // nothing.
        int from = Math.max(0, startSlot), to = Math.min(endSlot, slots.size());
        if (from >= to) return false;
        boolean ghosted = false;
        for (int i = from; i < to; i++)
            if (slots.get(i) instanceof GhostSlot) { ghosted = true; break; }
        if (!ghosted) return super.moveItemStackTo(stack, from, to, reverseDir);
        boolean changed = false;
        // Maximal runs of real slots; reversed when filling from the end.
        var runs = new java.util.ArrayList<int[]>();
        int rs = -1;
        // Running to i == to acts as a sentinel, so a run that reaches the end of the range still
        // gets closed.
        for (int i = from; i <= to; i++) {
            boolean real = i < to && !(slots.get(i) instanceof GhostSlot);
            if (real && rs < 0) rs = i;
            else if (!real && rs >= 0) { runs.add(new int[]{rs, i}); rs = -1; }
        }
        // Reversing the run order makes reverseDir fill from the end across runs as well as within
        // each run. For example, [0,9) with a ghost at 4 gives runs [0,4) and [5,9).
        if (reverseDir) java.util.Collections.reverse(runs);
        // Two passes: top up existing stacks in all runs first, then fill the runs the vanilla way.
        for (int[] r : runs) {
            if (stack.isEmpty()) break;
            changed |= mergeOnly(stack, r[0], r[1], reverseDir);
        }
        for (int[] r : runs) {
            if (stack.isEmpty()) break;
            if (super.moveItemStackTo(stack, r[0], r[1], reverseDir)) changed = true;
        }
        return changed;
    }

    /** Merges {@code stack} into stacks matching it in [start, end); never touches empty slots. */
    private boolean mergeOnly(ItemStack stack, int start, int end, boolean reverse) {
        // A non-stackable item never merges, so the second pass alone places it.
        if (!stack.isStackable()) return false;
        boolean changed = false;
        for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
            Slot slot = slots.get(reverse ? end - 1 - k : start + k);
            ItemStack target = slot.getItem();
            if (target.isEmpty() || !slot.mayPlace(stack) || !ItemStack.isSameItemSameComponents(stack, target)) continue;
            // The slot's limit and the item's own stack size both cap the merge.
            int max = Math.min(slot.getMaxStackSize(target), target.getMaxStackSize());
            int move = Math.min(stack.getCount(), max - target.getCount());
            if (move > 0) { target.grow(move); stack.shrink(move); slot.setChanged(); changed = true; }
        }
        return changed;
    }

    /** The vanilla shift-click epilogue: clear/notify a source slot whose stack moved, return the item
     *  once anything moved. */
    protected static ItemStack finishQuickMove(Slot slot, ItemStack stack, ItemStack copy, Player player) {
        // When nothing moved, EMPTY ends the vanilla shift-click loop instead of repeating it.
        if (stack.getCount() == copy.getCount()) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        slot.onTake(player, stack);
        return copy;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        // Ghost slots never shift-click out, because their contents are not real items.
        if (slot == null || !slot.hasItem() || slot instanceof GhostSlot) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem(), copy = stack.copy();
        // Any slot outside the container slots and the upgrade rail is a player slot. Container
        // and upgrade slots send their items to the player inventory instead.
        if (index >= containerSlotCount && !(hasUpgradeSlots() && index >= upgradeStart && index < upgradeEnd)) {
            // From the player's inventory: upgrade cards first, then the subclass's container slots.
            if (!moveUpgradeIn(stack) && (containerSlotCount <= 0 || !moveItemStackTo(stack, 0, containerSlotCount, false))) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, playerStart, playerEnd, true)) return ItemStack.EMPTY;
        return finishQuickMove(slot, stack, copy, player);
    }

    @Override
    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) { return !(slot instanceof GhostSlot) && super.canTakeItemForPickAll(stack, slot); }

    @Override
    public boolean canDragTo(Slot slot) { return !(slot instanceof GhostSlot) && super.canDragTo(slot); }

    // ---------------------------------------------------------------------------------------
    // Copy-to-filter — copies an item into the first empty filter slot, skipping items that are
    // already present.
    // ---------------------------------------------------------------------------------------

    /** Copies one of {@code stack} into the first empty slot among the first {@code filterCount}
     *  filters. Does nothing if a filter, compared without its fuzzy data, already matches it.
     *  Returns whether a slot was set. */
    protected static boolean copyToFilter(Container filters, int filterCount, ItemStack stack) {
        if (stack.isEmpty()) return false;
        // The scan continues past the first empty slot, so a duplicate in a later filter still
        // blocks the copy.
        int limit = Math.min(filterCount, filters.getContainerSize()), firstEmpty = -1;
        for (int i = 0; i < limit; i++) {
            ItemStack f = filters.getItem(i);
            if (f.isEmpty()) { if (firstEmpty < 0) firstEmpty = i; continue; }
            // Only the filter has its fuzzy data removed before comparing. The incoming stack is
            // compared as it is.
            if (ItemStack.isSameItemSameComponents(com.dradavio.system.Fuzzy.plain(f), stack)) return false;
        }
        if (firstEmpty < 0) return false;
        filters.setItem(firstEmpty, stack.copyWithCount(1));
        return true;
    }

    // ---------------------------------------------------------------------------------------
    // Ghost slots — filter/config slots that display an item without holding a real one.
    // ---------------------------------------------------------------------------------------

    /** Ghost (filter/config) slot: shows an item, but nothing can be placed into it or taken out of
     *  it by hand; its contents are only set through code via {@link Slot#set}. */
    public static class GhostSlot extends Slot {
        public GhostSlot(Container container, int slot, int x, int y) { super(container, slot, x, y); }
        @Override public boolean mayPlace(ItemStack stack) { return false; }
        @Override public boolean mayPickup(Player player) { return false; }
        /** Ghost counts go up to 99 regardless of the item's own stack size. */
        @Override public int getMaxStackSize() { return 99; }
    }

    public boolean isGhost(int slotId) { return slotId >= 0 && slotId < slots.size() && slots.get(slotId) instanceof GhostSlot; }

    /**
     * Sets a ghost slot to a copy of {@code stack}: a fluid ghost keeps its amount, clamped to
     * 1..{@link #MAX_FLUID_GHOST}; an item keeps its count, clamped to 1..the slot's max stack size;
     * an empty stack clears the slot. No-op for non-ghost slots.
     */
    public void setGhost(Player player, int slotId, ItemStack stack) {
        if (!isGhost(slotId)) return;
        Slot slot = slots.get(slotId);
        // For example, an item count of 0 becomes 1 and 150 becomes 99 on a GhostSlot. A fluid
        // amount of 0 becomes 1.
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else if (FluidGhostItem.is(stack)) slot.set(FluidGhostItem.withAmount(stack, Math.clamp(FluidGhostItem.amount(stack), 1, MAX_FLUID_GHOST)));
        else slot.set(stack.copyWithCount(Math.clamp(stack.getCount(), 1, slot.getMaxStackSize())));
    }

    /** Upper bound for a fluid ghost's amount in {@link #setGhost}. */
    public static final int MAX_FLUID_GHOST = 1_000_000;
    /** Step for fluid ghost amount changes, and the amount a source jar designates. */
    public static final int FLUID_GHOST_STEP = 250;

    /** Ghost slot clicks: quick-move clears the slot; a pickup with a different (or no) ghost in the
     *  slot sets a count-1 ghost of the cursor item; a pickup with the same item, or with an empty
     *  cursor, steps the amount up (left button) or down (right button). Other click types are
     *  swallowed. Returns true if the click was handled. */
    protected boolean handleGhostClick(int slotId, int button, net.minecraft.world.inventory.ContainerInput clickType) {
        if (!isGhost(slotId)) return false;
        Slot slot = slots.get(slotId);
        ItemStack cur = slot.getItem(), carried = getCarried();
        // Quick-move clears the slot whatever the cursor holds.
        if (clickType == net.minecraft.world.inventory.ContainerInput.QUICK_MOVE) { slot.set(ItemStack.EMPTY); return true; }
        if (clickType != net.minecraft.world.inventory.ContainerInput.PICKUP) return true; // ghost slots never take real clicks
        carried = ghostFor(carried); // a source jar stands in as a fluid ghost
        if (!carried.isEmpty()) {
            // Matching uses the same ingredient key on both sides. Button 1 steps down and any
            // other button steps up.
            if (!cur.isEmpty() && Ingredients.key(cur).equals(Ingredients.key(carried)))
                adjust(slot, cur, button == 1 ? -1 : 1); // same item: step the amount
            else slot.set(carried.copyWithCount(1));     // different/empty: REPLACE with a count-1 ghost
        } else if (!cur.isEmpty()) adjust(slot, cur, button == 1 ? -1 : 1); // empty cursor: step the amount
        return true;
    }

    /** The ghost a cursor stack designates: a source jar (Ars Nouveau's or this mod's creative or cryo
     *  jar) → a {@link FluidGhostItem} of {@link #FLUID_GHOST_STEP} mB of source; anything else → itself. */
    public static ItemStack ghostFor(ItemStack carried) {
        // An empty cursor passes through unchanged.
        if (carried.isEmpty()) return carried;
        Identifier id = BuiltInRegistries.ITEM.getKey(carried.getItem());
        boolean jar = id.equals(ARS_SOURCE_JAR)
                || carried.is(ModBlocks.CREATIVE_SOURCE_JAR.get().asItem())
                || carried.is(ModBlocks.CRYO_SOURCE_JAR.get().asItem());
        return jar ? FluidGhostItem.of(CryoSource.stack(FLUID_GHOST_STEP)) : carried;
    }

    /** Nudges an existing ghost's amount by {@code delta} steps: fluid ghosts by
     *  {@link #FLUID_GHOST_STEP} mB (capped at 64,000), item ghosts by one item (capped at the slot's
     *  max). Reaching zero deletes the ghost. */
    private void adjust(Slot slot, ItemStack cur, int delta) {
        if (FluidGhostItem.is(cur)) {
            int mb = FluidGhostItem.amount(cur) + delta * FLUID_GHOST_STEP;
            // The fluid amount is capped at 64,000 here. For example, 63,900 plus one step gives
            // 64,000, and 250 minus one step clears the ghost.
            slot.set(mb <= 0 ? ItemStack.EMPTY : FluidGhostItem.withAmount(cur, Math.min(mb, 64_000)));
            return;
        }
        // The item amount is capped at the slot's maximum, and a count of 0 or less clears the
        // ghost.
        int n = cur.getCount() + delta;
        if (n <= 0) slot.set(ItemStack.EMPTY);
        else slot.set(cur.copyWithCount(Math.min(n, slot.getMaxStackSize())));
    }

    /** Whether {@code player} may build on the network at {@code pos}. Allowed when there is no
     *  server-side, loaded position to check against. */
    public static boolean hasBuildPermission(Player player, @Nullable net.minecraft.world.level.Level level, @Nullable net.minecraft.core.BlockPos pos) {
        // The client, a missing level or position, and unloaded chunks all allow the action, so
        // only the loaded server side enforces network permission.
        if (level == null || pos == null || level.isClientSide() || !level.isLoaded(pos)) return true;
        return com.dradavio.system.GolemNetwork.get(level, pos).hasPermission(player, com.dradavio.security.SecurityPermission.BUILD);
    }

    /**
     * Vanilla's block-in-range validity check, plus the network build permission via
     * {@link #hasBuildPermission}.
     */
    protected static boolean stillValidNetwork(ContainerLevelAccess access, Player player, Block expected) {
        return stillValid(access, player, expected)
                && access.evaluate((level, pos) -> hasBuildPermission(player, level, pos), true);
    }

    /** Unpacks two 16-bit ContainerData slots into one int. */
    protected static int getInt32(ContainerData data, int lo, int hi) {
        // Masking drops the sign extension from values synced as 16-bit. For example, lo 0x1234
        // and hi 0x0001 give 0x11234, which is 70196.
        return (data.get(lo) & 0xFFFF) | ((data.get(hi) & 0xFFFF) << 16);
    }
}
