/*
 * Keeps a terminal's recently used items (three slots) and a snapshot of a 9-slot crafting grid,
 * each stack stored as a count-one copy, plus game-time stamps of the last order and the last
 * craft. TerminalRecentMath holds the update logic. Each accepted change marks the block entity
 * dirty and sends a block update. The update tag is the full saveTag output, and the client reads
 * it back through the same loadTag used for saves.
 */
package com.dradavio.blockentity;

import com.dradavio.blocks.RemovalAware;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.system.NbtBridge;
import com.dradavio.system.TerminalRecentMath;

import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class TerminalBlockEntity extends BlockEntity {
    /**
     * recent and getRecentItems are written out with exactly three entries, so they follow this
     * value by hand.
     */
    public static final int MAX_RECENT = 3;
    public static final int CRAFT_GRID_SIZE = 9;

    private final ItemStack[] recent = new ItemStack[] {ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY};
    private final ItemStack[] craftGrid = new ItemStack[CRAFT_GRID_SIZE];
    /**
     * -1000 is also what loadTag uses when the stored key is absent.
     */
    public long lastOrderGameTime = -1000L;
    public long lastCraftGameTime = -1000L;

    public TerminalBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TERMINAL.get(), pos, state);
        // A new array holds nulls. Filling it with EMPTY lets every reader call isEmpty and
        // compare stacks without null checks.
        Arrays.fill(this.craftGrid, ItemStack.EMPTY);
    }

    public static <T> boolean insertRecent(T[] slots, T incoming, Predicate<T> isEmpty, BiPredicate<T, T> isSame, UnaryOperator<T> normalizeCountOne) {
        return TerminalRecentMath.insertRecent(slots, incoming, isEmpty, isSame, normalizeCountOne);
    }

    public void recordInteraction(ItemStack stack) {
        // Item identity is item plus components, and stored copies are count-one. A false return
        // leaves the timestamp, the dirty flag and the clients untouched.
        if (!insertRecent(this.recent, stack, ItemStack::isEmpty, ItemStack::isSameItemSameComponents, s -> s.copyWithCount(1))) {
            return;
        }
        // Without a level the stack is still recorded, but lastOrderGameTime keeps its old value.
        if (this.level != null) {
            this.lastOrderGameTime = this.level.getGameTime();
        }

        this.setChanged();
        BlockEntities.sendUpdate(this, Block.UPDATE_ALL);
    }

    public ItemStack getRecent(int slot) {
        // Out-of-range slots give EMPTY rather than throwing.
        return slot >= 0 && slot < MAX_RECENT ? this.recent[slot] : ItemStack.EMPTY;
    }

    public List<ItemStack> getRecentItems() {
        // List.of rejects nulls. The slots never hold null, since they start as EMPTY and loadTag
        // writes EMPTY or a copy.
        return List.of(this.recent[0], this.recent[1], this.recent[2]);
    }

    public ItemStack getCraftSlot(int slot) {
        return slot >= 0 && slot < CRAFT_GRID_SIZE ? this.craftGrid[slot] : ItemStack.EMPTY;
    }

    public void recordCraft(ItemStack[] grid, ItemStack result) {
        // Updates the grid and recent arrays in place. On false the method stops without dirtying
        // or syncing.
        if (!TerminalRecentMath.applyCraftSnapshot(craftGrid, recent, grid, result, ItemStack::isEmpty, s -> s.copyWithCount(1), ItemStack.EMPTY)) {
            return;
        }

        if (this.level != null) {
            this.lastCraftGameTime = this.level.getGameTime();
        }

        this.setChanged();
        BlockEntities.sendUpdate(this, Block.UPDATE_ALL);
    }

    // Syncs the crafting preview; unlike recordCraft it leaves lastCraftGameTime untouched.
    public void recordCraftPreview(CraftingContainer slots, ItemStack result) {
        // A null container or an empty result is ignored, so clearing the grid leaves the last
        // snapshot in place.
        if (slots == null || result.isEmpty()) {
            return;
        }

        ItemStack[] incoming = new ItemStack[CRAFT_GRID_SIZE];
        // The preview counts as changed if the result differs from recent[0] or any grid slot
        // differs. The early return below skips applyCraftSnapshot and the packet when nothing
        // moved.
        boolean changed = !ItemStack.isSameItemSameComponents(this.recent[0], result);
        for (int i = 0; i < CRAFT_GRID_SIZE; i++) {
            // Containers smaller than 9 are padded with EMPTY. A 2x2 grid of size 4, for example,
            // gives EMPTY in slots 4 to 8.
            ItemStack s = i < slots.getContainerSize() ? slots.getItem(i) : ItemStack.EMPTY;
            incoming[i] = s;
            if (!changed && !ItemStack.isSameItemSameComponents(this.craftGrid[i], s)) {
                changed = true;
            }
        }
        if (!changed) {
            return;
        }

        if (TerminalRecentMath.applyCraftSnapshot(this.craftGrid, this.recent, incoming, result, ItemStack::isEmpty, s -> s.copyWithCount(1), ItemStack.EMPTY)) {
            this.setChanged();
            BlockEntities.sendUpdate(this, Block.UPDATE_ALL);
        }
    }

    private void saveTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Only non-empty slots are written, each tagged with a byte Slot. The absent ones come
        // back as EMPTY on load.
        ListTag list = new ListTag();
        for (int i = 0; i < MAX_RECENT; i++) {
            if (!this.recent[i].isEmpty()) {
                CompoundTag entry = new CompoundTag();
                entry.putByte("Slot", (byte) i);
                NbtBridge.saveItemInto(this.recent[i], registries, entry);
                list.add(entry);
            }
        }
        tag.put("Recent", list);
        tag.putLong("LastOrder", this.lastOrderGameTime);
        ListTag craftList = new ListTag();
        for (int i = 0; i < CRAFT_GRID_SIZE; i++) {
            if (!this.craftGrid[i].isEmpty()) {
                CompoundTag entry = new CompoundTag();
                entry.putByte("Slot", (byte) i);
                NbtBridge.saveItemInto(this.craftGrid[i], registries, entry);
                craftList.add(entry);
            }
        }
        tag.put("CraftGrid", craftList);
        tag.putLong("LastCraft", this.lastCraftGameTime);
    }

    private void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Resetting first ensures slots missing from the tag end up EMPTY rather than keeping old
        // stacks.
        Arrays.fill(this.recent, ItemStack.EMPTY);

        ListTag list = tag.getListOrEmpty("Recent");
        for (int k = 0; k < list.size(); k++) {
            CompoundTag entry = list.getCompoundOrEmpty(k);
            // An entry with no Slot reads as -1 and is skipped, as is any index outside the array.
            int slot = entry.getByteOr("Slot", (byte) -1);

            if (slot >= 0 && slot < MAX_RECENT) {
                ItemStack loaded = NbtBridge.loadItem(registries, entry).orElse(ItemStack.EMPTY);
                // Loaded stacks are also reduced to count one, matching what recordInteraction
                // stores.
                this.recent[slot] = loaded.isEmpty() ? ItemStack.EMPTY : loaded.copyWithCount(1);
            }
        }

        this.lastOrderGameTime = tag.getLongOr("LastOrder", -1000L);
        Arrays.fill(this.craftGrid, ItemStack.EMPTY);

        ListTag craftList = tag.getListOrEmpty("CraftGrid");
        for (int k = 0; k < craftList.size(); k++) {
            CompoundTag entry = craftList.getCompoundOrEmpty(k);
            int slot = entry.getByteOr("Slot", (byte) -1);

            if (slot >= 0 && slot < CRAFT_GRID_SIZE) {
                ItemStack loaded = NbtBridge.loadItem(registries, entry).orElse(ItemStack.EMPTY);
                this.craftGrid[slot] = loaded.isEmpty() ? ItemStack.EMPTY : loaded.copyWithCount(1);
            }
        }

        this.lastCraftGameTime = tag.getLongOr("LastCraft", -1000L);
    }

    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        BlockEntities.save(this, output, this::saveTag);
    }

    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        BlockEntities.load(input, (BiConsumer<CompoundTag, HolderLookup.Provider>) this::loadTag);
    }

    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The client gets the whole saved state, timestamps included, not a reduced view.
        CompoundTag tag = new CompoundTag();
        this.saveTag(tag, registries);
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    public void handleUpdateTag(ValueInput in) {
        // Uses the full loadTag, so a client update replaces both arrays and both timestamps.
        BlockEntities.load(in, (BiConsumer<CompoundTag, HolderLookup.Provider>) this::loadTag);
    }

    public void onDataPacket(Connection net, ValueInput in) {
        handleUpdateTag(in);
    }

    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        // With no level the RemovalAware block is not notified.
        if (this.level != null && state.getBlock() instanceof RemovalAware r) r.onRemoved(state, this.level, pos);
    }
}
