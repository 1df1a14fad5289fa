package com.dradavio.blockentity;

import com.dradavio.blocks.CardCatalogBlock;
import com.dradavio.config.GolemConfig;
import com.dradavio.data.PatternData;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.init.ModBlocks;
import com.dradavio.init.ModDataComponents;
import com.dradavio.system.GolemNetwork;
import com.dradavio.upgrade.RedstoneControl;
import com.dradavio.upgrade.UpgradeContainer;
import com.dradavio.upgrade.UpgradeSpec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

/**
 * Card catalog — the controller of a formed multiblock card shelf.
 *
 * <p>Holds crafting pattern cards, one per slot. Usable capacity is the number
 * of installed pattern providers times {@link #slotsPerProvider()}, capped at
 * {@link #MAX_SLOTS}.</p>
 */
public class CardCatalogBlockEntity extends BlockEntity implements net.minecraft.world.Clearable {

    public static final int MAX_PROVIDERS = 64;
    /**
     * 64 providers at 27 slots each gives 1728 slots, the fixed container size whatever the
     * configured per-provider count is.
     */
    public static final int MAX_SLOTS = MAX_PROVIDERS * 27;
    public static final int EVENT_VIEWERS = 1;

    /**
     * Per-block card container. Only crafting patterns may be shelved here,
     * enforced by the {@link #isCraftingCard} filter.
     */
    private final OwnedContainer cards = new OwnedContainer(MAX_SLOTS, this, CardCatalogBlockEntity::isCraftingCard) {
        // One card per slot, so cardCount() can count occupied slots and each slot equals one
        // pattern entry.
        @Override public int getMaxStackSize() { return 1; } // cards are one-per-slot complete entries
        @Override
        public void setChanged() {
            // Any change to the cards drops the cached pattern list and marks the summary for
            // resync.
            super.setChanged();
            invalidatePatterns();
        }
    };
    private final OwnedContainer providers = new OwnedContainer(1, this, stack -> stack.is(ModBlocks.PATTERN_PROVIDER.get().asItem())) {
        // Providers stack to 64 in one slot, and that count is what drives capacity().
        @Override public int getMaxStackSize() { return MAX_PROVIDERS; }
        public int getMaxStackSize(net.minecraft.world.item.ItemStack stack) { return MAX_PROVIDERS; }
        @Override
        public void setChanged() {
            super.setChanged();
            invalidatePatterns();
        }
    };
    /** The catalog's upgrade slots; only the redstone upgrade applies. */
    private final UpgradeContainer upgrades = new UpgradeContainer(UpgradeSpec.REDSTONE_ONLY, this);
    /** Redstone mode gate for the redstone upgrade. */
    private final RedstoneControl redstone = new RedstoneControl();
    /** Tracks players with the catalog menu open. */
    private final ViewerTracker viewerTracker = new ViewerTracker();

    /** Cached flattened pattern list; invalidated on machine changes. */
    @Nullable private List<PatternData> patterns;

    /**
     * False when the redstone upgrade disables the catalog — {@link #patterns()}
     * then reads empty. Re-derived every server tick; starts on, so a brand-new
     * catalog serves instantly.
     */
    private boolean enabled = true;
    /** Game time of the last sync sent to clients. */
    private long lastSync = -100L;
    /** The values last broadcast to clients — change detection for {@link #serverTick}. */
    private int sentCards = -1, sentCapacity = -1;

    /** Set when card count or capacity may have changed since the last check. */
    private boolean summaryDirty = true;
    /**
     * Client copies of the card count and capacity, filled only by readUpdateTag.
     */
    private int clientCards;
    private int clientCapacity;
    /** Client-synced per-side golem body oxidation; index 0 = left, 1 = right. */
    private final int[] clientGolems = {0, 0};

    /**
     * Each structure cell's state before formation, so disassembly can restore
     * it. Indexed by the structure's cell list.
     */
    private final net.minecraft.world.level.block.state.BlockState[] originals =
            new net.minecraft.world.level.block.state.BlockState[com.dradavio.system.CatalogStructure.CELLS.length];

    /** Drawer slide, 0 closed … 1 fully open. Animated in {@link #clientTick}, not synced. */
    public float drawers, drawersPrev;
    /** Drum rotation angle — accumulates without wrapping. */
    public float drums, drumsPrev;

    public CardCatalogBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CARD_CATALOG.get(), pos, state);
    }

    /**
     * Shared by both containers' setChanged, so any edit rebuilds patterns() lazily on the next
     * call.
     */
    private void invalidatePatterns() {
        patterns = null;
        summaryDirty = true; // card count / capacity may have moved
        // Machine changed — re-feed the shared recipe index (server only;
        // the client has no network).
        if (level == null || !level.isClientSide()) {
            com.dradavio.system.GolemNetwork.patternsChanged();
        }
    }

    /** True for crafting patterns — the only kind the card shelf will hold. */
    public static boolean isCraftingCard(net.minecraft.world.item.ItemStack stack) {
        com.dradavio.data.PatternData data = stack.get(ModDataComponents.PATTERN.get());
        return data != null && data.isValid() && data.crafting();
    }

    public static int slotsPerProvider() {
        return GolemConfig.CATALOG_SLOTS_PER_PROVIDER.get();
    }

    public OwnedContainer getCards() {
        return cards;
    }

    public OwnedContainer getProviders() {
        return providers;
    }

    public UpgradeContainer getUpgrades() {
        return upgrades;
    }

    public boolean formed() {
        BlockState state = getBlockState();
        return state.hasProperty(CardCatalogBlock.FORMED) && state.getValue(CardCatalogBlock.FORMED);
    }

    /** Total craft-card capacity across all installed providers. */
    public int capacity() {
        // The provider count times the configured slots, e.g. 3 providers at 27 gives 81, never
        // above 1728.
        return Math.min(MAX_SLOTS, providers.getItem(0).getCount() * slotsPerProvider());
    }

    /** Number of installed card entries, not the resource count produced by one pattern. */
    public int cardCount() {
        int n = 0;
        for (int i = 0; i < cards.getContainerSize(); i++) {
            if (!cards.getItem(i).isEmpty()) n++;
        }
        return n;
    }

    /** Fewest providers that still cover the last occupied card slot. */
    public int minProviders() {
        // Scans backwards so the first hit is the highest occupied slot.
        int last = -1;
        for (int i = cards.getContainerSize() - 1; i >= 0; i--) {
            if (!cards.getItem(i).isEmpty()) {
                last = i;
                break;
            }
        }
        // The last slot index is 0-based, so at 27 per provider slot 27 needs 2 providers.
        return last < 0 ? 0 : last / slotsPerProvider() + 1;
    }

    /** Crafting patterns this catalog serves, up to its capacity; empty when unformed or disabled. */
    public List<PatternData> patterns() {
        // An unformed or disabled catalog returns a new empty list and leaves the cache untouched.
        if (!formed() || !enabled) return List.of();
        if (this.patterns == null) {
            List<PatternData> list = new ArrayList<>();
            int cap = capacity();
            // Only the first capacity() slots are served; cards above that stay stored but are
            // left out.
            for (int i = 0; i < cap; i++) {
                PatternData data = cards.getItem(i).get(ModDataComponents.PATTERN.get());
                if (data != null && data.isValid()
                        && data.crafting()) {
                    list.add(data);
                }
            }
            this.patterns = list;
        }
        return this.patterns;
    }

    /** Stores a cell's original state, captured when the structure forms. */
    public void rememberOriginal(int cell, net.minecraft.world.level.block.state.BlockState state) {
        // The caller must pass an index within CELLS, since this indexes the array directly.
        originals[cell] = state;
        setChanged();
    }

    /** The stored original for {@code cell}, or null when not captured. */
    @Nullable
    public net.minecraft.world.level.block.state.BlockState original(int cell) {
        return cell >= 0 && cell < originals.length ? originals[cell] : null;
    }

    /** Oxidation of the golem body on the given side (0 = left, 1 = right). */
    public int golemOxidation(int side) {
        if (side < 0 || side > 1) return 0;
        // The client has no originals, so it reads the synced values instead.
        if (level != null && level.isClientSide()) return clientGolems[side];
        var state = originals[side == 0 ? 12 : 14]; // cells 12 and 14 hold the golems
        return state == null ? 0 : com.dradavio.system.CatalogStructure.oxidation(state);
    }

    /** Menu sync: capacity, card count (display only), redstone mode. */
    public net.minecraft.world.inventory.ContainerData menuData() {
        return new net.minecraft.world.inventory.ContainerData() {
            @Override
            public int get(int index) {
                return switch (index) {
                    case 0 -> capacity();
                    case 1 -> cardCount();
                    // Any index other than 0 and 1 reads the redstone mode.
                    default -> redstone.mode().ordinal();
                };
            }

            @Override
            public void set(int index, int value) {
                // Only the redstone mode can be written from the menu; capacity and count are
                // read-only.
                if (index == 2) {
                    redstone.setMode(com.dradavio.upgrade.RedstoneMode.byId(value));
                    setChanged();
                }
            }

            @Override
            public int getCount() {
                return 3;
            }
        };
    }

    // ---- live viewers ----
    public int viewers() { return viewerTracker.viewers(); }

    /** A player opened the menu: the viewer tracker plays the pickup sound. */
    public void startOpen() {
        // The sound callback uses level directly, so it must only be called once the entity is
        // placed in a level.
        viewerTracker.open(this, () ->
                level.playSound(null, worldPosition, SoundEvents.CHISELED_BOOKSHELF_PICKUP, SoundSource.BLOCKS, 0.8f, 0.9f));
    }

    /** A player closed the menu: the viewer tracker plays the insert sound. */
    public void stopOpen() {
        viewerTracker.close(this, () ->
                level.playSound(null, worldPosition, SoundEvents.CHISELED_BOOKSHELF_INSERT, SoundSource.BLOCKS, 0.8f, 0.9f));
    }

    @Override
    public boolean triggerEvent(int id, int param) {
        return viewerTracker.handleEvent(id, param) || super.triggerEvent(id, param);
    }

    /** Spill cards, providers and upgrades into the world. Server only. */
    public void dropContents() {
        if (level == null || level.isClientSide()) return;
        double x = worldPosition.getX() + 0.5;
        double y = worldPosition.getY() + 0.5;
        double z = worldPosition.getZ() + 0.5;

        // Cards are removed as they drop so the same stack cannot be dropped twice.
        for (int i = 0; i < cards.getContainerSize(); i++) {
            if (!cards.getItem(i).isEmpty()) {
                net.minecraft.world.Containers.dropItemStack(level, x, y, z, cards.removeItemNoUpdate(i));
            }
        }
        BlockEntities.dropContainers(level, worldPosition, providers, upgrades);
    }

    /** Empties cards, providers and upgrades without dropping them. */
    @Override
    public void clearContent() {
        BlockEntities.clearContainers(cards, providers, upgrades);
    }

    /**
     * Server tick: checks the structure once a second, re-reads the redstone
     * upgrade — dropping the pattern cache only when the enabled state flips —
     * and syncs card count / capacity only when they change, at most once per
     * 10 ticks.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, CardCatalogBlockEntity be) {
        long time = level.getGameTime();

        // Structure self-healing: form or disassemble to match the world.
        // Runs once a second, only in loaded chunks.
        Direction face = state.getValue(CardCatalogBlock.FACING);
        // Adding the position spreads the checks of different catalogs across ticks.
        if ((time + pos.asLong()) % 20L == 0L) {
            // Forming or disassembling only when every cell is loaded, so an unloaded chunk is not
            // read as a broken structure.
            if (BlockEntities.allLoaded(level, com.dradavio.system.CatalogStructure.CELLS.length,
                    i -> com.dradavio.system.CatalogStructure.cellPos(pos, face, i))) {
                boolean valid = com.dradavio.system.CatalogStructure.valid(level, pos, face);
                if (be.formed() && !valid) {
                    com.dradavio.system.CatalogStructure.disassemble(level, pos, face, null);
                } else if (!be.formed() && valid) {
                    com.dradavio.system.CatalogStructure.form(level, pos, face);
                }
            }
        }

        boolean module = be.upgrades.has(com.dradavio.upgrade.UpgradeType.REDSTONE);
        boolean powered = module && level.hasNeighborSignal(pos);
        boolean enabledNow = !module
                || switch (be.redstone.mode()) {
                    case IGNORE -> true;
                    case HIGH, PULSE -> powered;
                    case LOW -> !powered;
                };
        // The cache and the network index are reset only on a change, not every tick.
        if (enabledNow != be.enabled) {
            be.enabled = enabledNow;
            be.patterns = null; // the pulse changes what patterns() serves
            GolemNetwork.patternsChanged();
        }
        // Conditional, throttled sync: resync only if the broadcast values changed.
        if (be.summaryDirty && time - be.lastSync >= 10) {
            be.summaryDirty = false;
            // The flag is cleared even when nothing differs, so no packet goes out for edits that
            // leave both values the same.
            if (be.cardCount() != be.sentCards || be.capacity() != be.sentCapacity) {
                be.syncNow();
            }
        }
    }

    /** Push the changed value(s) to all observing clients, right now. */
    public void syncNow() {
        if (level == null || level.isClientSide()) return;
        // Stamped before sending, so the 10-tick throttle counts from this sync.
        this.lastSync = level.getGameTime();
        BlockEntities.sendUpdate(this);
    }

    /**
     * Client tick: drawer and drum animation. The drawer eases toward open or
     * closed; the drums spin while the menu is open and otherwise advance only
     * on a few ticks of each 30-tick cycle — the angle never resets.
     */
    public static void clientTick(Level level, BlockPos pos, BlockState state, CardCatalogBlockEntity be) {
        boolean open = be.viewerTracker.isClientOpen();
        be.drawersPrev = be.drawers;
        // Opens at 0.08 a tick, about 13 ticks from closed, and closes at 0.06, about 17 ticks
        // from open, clamped to 0..1.
        be.drawers = Math.max(0f, Math.min(1f, be.drawers + (open ? 0.08f : -0.06f)));

        be.drumsPrev = be.drums;
        // Drums move on 6 of every 30 ticks while closed, with the phase offset by position.
        boolean work = Math.floorMod(level.getGameTime() + pos.asLong(), 30) < 6;
        be.drums += open ? 0.12f : (work ? 0.05f : 0f);

        // Occasional smoke puff above the formed catalog, more often while open.
        if (be.formed() && level.getGameTime() % (open ? 4 : 23) == 0) {
            net.minecraft.util.RandomSource random = level.getRandom();
            net.minecraft.core.Direction facing = state.getValue(CardCatalogBlock.FACING);
            double yaw = Math.toRadians(180f - facing.toYRot());
            // A fixed offset from the block centre, rotated by the facing yaw so the puff stays at
            // the same spot on the model.
            double mx = 0.95625, mz = 0.95625;
            double rx = mx * Math.cos(yaw) + mz * Math.sin(yaw);
            double rz = -mx * Math.sin(yaw) + mz * Math.cos(yaw);
            level.addParticle(open ? ParticleTypes.CLOUD : ParticleTypes.WHITE_SMOKE,
                    pos.getX() + 0.5 + rx + (random.nextDouble() - 0.5) * 0.15, pos.getY() + 2.85,
                    pos.getZ() + 0.5 + rz + (random.nextDouble() - 0.5) * 0.15, 0, 0.04, 0);
        }
    }

    public int clientCards() {
        return clientCards;
    }

    public int clientCapacity() {
        return clientCapacity;
    }

    // ---- persistence & sync ----

    protected void saveTag(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("Cards", cards.createTag(registries));
        tag.put("Providers", providers.createTag(registries));
        tag.put("Upgrades", upgrades.createTag(registries));
        // Originals persist sparsely: only captured cells are written.
        net.minecraft.nbt.ListTag orig = new net.minecraft.nbt.ListTag();
        // Only captured cells are written, so cells never captured stay null on reload.
        for (int i = 0; i < originals.length; i++) {
            if (originals[i] == null) continue;
            CompoundTag entry = new CompoundTag();
            entry.putInt("Cell", i);
            entry.put("State", net.minecraft.nbt.NbtUtils.writeBlockState(originals[i]));
            orig.add(entry);
        }
        tag.put("Originals", orig);
        redstone.save(tag);
    }

    protected void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        cards.fromTag(tag.getListOrEmpty("Cards"), registries);
        providers.fromTag(tag.getListOrEmpty("Providers"), registries);
        upgrades.fromTag(tag.getListOrEmpty("Upgrades"), registries);
        // Cleared first, because the saved list is sparse and omitted cells must come back as
        // null.
        java.util.Arrays.fill(originals, null);
        net.minecraft.nbt.ListTag orig = tag.getListOrEmpty("Originals");
        for (int i = 0; i < orig.size(); i++) {
            CompoundTag entry = orig.getCompoundOrEmpty(i);
            // An entry with no Cell key falls back to cell 0.
            int cell = entry.getIntOr("Cell", 0);
            if (cell >= 0 && cell < originals.length) {
                originals[cell] = net.minecraft.nbt.NbtUtils.readBlockState(
                        registries.lookupOrThrow(net.minecraft.core.registries.Registries.BLOCK),
                        entry.getCompoundOrEmpty("State"));
            }
        }
        redstone.load(tag);
        // Contents were replaced, so the cached pattern list is stale.
        patterns = null;
        // clientCards/clientCapacity/viewers are deliberately not read here;
        // they come in through readUpdateTag on the client only.
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Building this tag also records what was sent, so serverTick only resyncs values that
        // differ from the last broadcast.
        CompoundTag tag = super.getUpdateTag(registries);
        int count = cardCount();
        int cap = capacity();
        tag.putInt("CardCount", count);
        tag.putInt("Capacity", cap);
        tag.putBoolean("Open", viewerTracker.isOpen());
        tag.putInt("GolemL", golemOxidation(0));
        tag.putInt("GolemR", golemOxidation(1));
        // Remember what was sent, for change detection in serverTick.
        this.sentCards = count;
        this.sentCapacity = cap;
        return tag;
    }

    /** Client side: read the values sent by {@link #getUpdateTag}. */
    public void readUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Missing keys read as zero or closed, the same as a fresh entity.
        clientCards = tag.getIntOr("CardCount", 0);
        clientCapacity = tag.getIntOr("Capacity", 0);
        viewerTracker.setClientOpen(tag.getBooleanOr("Open", false));
        clientGolems[0] = tag.getIntOr("GolemL", 0);
        clientGolems[1] = tag.getIntOr("GolemR", 0);
    }

    @Override
    public net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket getUpdatePacket() {
        return net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.create(this); // → getUpdateTag()
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        BlockEntities.save(this, output, this::saveTag);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        BlockEntities.load(input, (net.minecraft.nbt.CompoundTag tag, HolderLookup.Provider provider) -> loadTag(tag, provider));
    }

    public void handleUpdateTag(ValueInput input) {
        // Update tags go through readUpdateTag, not loadTag, so the client never overwrites
        // inventories from a sync packet.
        BlockEntities.load(input, (net.minecraft.nbt.CompoundTag tag, HolderLookup.Provider provider) -> readUpdateTag(tag, provider));
    }

    public void onDataPacket(net.minecraft.network.Connection net, ValueInput input) {
        handleUpdateTag(input);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        BlockEntities.onPreRemove(this, pos, state);
    }
}
