package com.dradavio.blockentity;

import com.dradavio.blocks.TelegraphBlock;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.init.ModDataComponents;
import com.dradavio.init.ModSounds;
import com.dradavio.items.TelegraphLinkCardItem;
import com.dradavio.items.TelegraphRangeCardItem;
import com.dradavio.menu.TelegraphMenu;
import com.dradavio.system.GolemNetwork;
import com.dradavio.system.TelegraphLinks;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Clearable;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

/**
 * The cryo-source telegraph base: holds the range-card slot, the link-card write
 * slot and the memory slot, plus the reset button. Telegraphs pair by id + seal.
 *
 * <p>The link is active while it is linked and the local {@link GolemNetwork} is
 * online; this is re-checked every 20 ticks on the server.
 */
public class TelegraphBlockEntity extends BlockEntity implements MenuProvider, Clearable {
    /**
     * Slot indices into the three-slot container; mayPlace, the menu and the data getters all
     * address slots by these numbers.
     */
    public static final int SLOT_RANGE = 0;
    public static final int SLOT_WRITE = 1;
    public static final int SLOT_MEMORY = 2;
    /** Per-slot stack cap. */
    public static final int WRITE_STACK = 16;

    /**
     * Every slot accepts at most WRITE_STACK items, and placement is gated by mayPlace so the two
     * link slots stay mutually exclusive.
     */
    private final OwnedContainer slots = new OwnedContainer(3, this, s -> true) {
        @Override
        public int getMaxStackSize() {
            return WRITE_STACK;
        }

        @Override
        public boolean canPlaceItem(int slot, ItemStack stack) {
            return mayPlace(slot, stack);
        }

        @Override
        public void setChanged() {
            super.setChanged();
            // Runs after the parent's bookkeeping, so slotsChanged sees the final slot contents,
            // including a card that was just stamped.
            slotsChanged(); // the write card's write-back lands via setChanged; re-link there
        }
    };

    /** This telegraph's identity, minted lazily. */
    @Nullable
    private UUID id;
    /** The broadcast seal — changing it breaks every existing pairing. 0 until minted on the server. */
    private int seal;

    private boolean active;
    /**
     * Ends notified on the previous link change; kept so that nodes which stop being ends still
     * get one recompute.
     */
    private List<GolemNetwork.Node> lastEnds = new ArrayList<>();
    /**
     * Set in onLoad and consumed on the first server tick, which runs the deferred linksChanged.
     */
    private boolean announce;
    /**
     * Client copy of the active flag, filled only from loaded or update tags; isActive reads it on
     * the client side.
     */
    private boolean clientActive;

    /** Crystal awakening, eased toward the client-side active state: 0 dark, 1 lit. */
    public float wake;
    public float wakePrev;

    /** What the menu screen reads: link status, linked receiver count, activity. */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                // Index 0 is the ordinal of the link status, so the screen must share the enum
                // order of TelegraphLinks.Status.
                case 0 -> TelegraphLinks.status(TelegraphBlockEntity.this).ordinal();
                case 1 -> TelegraphLinks.linkedReceivers(TelegraphBlockEntity.this);
                case 2 -> active ? 1 : 0;
                default -> 0;
            };
        }

        // Values are derived on read, so writes from the menu sync are ignored.
        @Override
        public void set(int index, int value) {
        }

        @Override
        public int getCount() {
            return 3;
        }
    };

    public TelegraphBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TELEGRAPH.get(), pos, state);
    }

    /** Range card in slot 0; a link card in exactly one link slot, only while the
     *  other is empty. */
    public boolean mayPlace(int slot, ItemStack stack) {
        return switch (slot) {
            case SLOT_RANGE -> stack.getItem() instanceof TelegraphRangeCardItem;
            // A link card may enter the write slot only while the memory slot is empty, and the
            // reverse for the memory slot, so at most one link card is held.
            case SLOT_WRITE -> TelegraphLinkCardItem.isCard(stack) && slots.getItem(SLOT_MEMORY).isEmpty();
            case SLOT_MEMORY -> TelegraphLinkCardItem.isCard(stack) && slots.getItem(SLOT_WRITE).isEmpty();
            default -> false;
        };
    }

    public OwnedContainer slots() {
        return slots;
    }

    public ItemStack memoryCard() {
        return slots.getItem(SLOT_MEMORY);
    }

    public int rangeTier() {
        return TelegraphRangeCardItem.tierOf(slots.getItem(SLOT_RANGE));
    }

    /** The pairing id, minted lazily on first use. */
    public UUID id() {
        if (id == null) {
            id = UUID.randomUUID();
            // Only the server persists a freshly minted id; a client-side mint stays local and is
            // replaced when a synced tag supplies one.
            if (level != null && !level.isClientSide()) {
                setChanged();
            }
        }
        return id;
    }

    /** The broadcast seal, minted on first ask on the server. */
    public int seal() {
        // Zero means "not yet minted", which is why newSeal never returns 0; on the client this
        // returns whatever was last loaded.
        if (seal == 0 && level != null && !level.isClientSide()) {
            seal = newSeal(0);
            setChanged();
        }
        return seal;
    }

    /** A fresh seal, guaranteed non-zero and different from {@code old}. */
    private static int newSeal(int old) {
        int s;
        do {
            s = ThreadLocalRandom.current().nextInt();
        } while (s == 0 || s == old);
        return s;
    }

    public GlobalPos globalPos() {
        // Assumes level is set; calling this before the entity is placed in a level throws.
        return GlobalPos.of(level.dimension(), worldPosition);
    }

    /** Keeps a link card in the write slot stamped with this telegraph's current
     *  link (only written when it differs), then re-links. */
    private void slotsChanged() {
        if (level == null || level.isClientSide()) {
            return;
        }
        ItemStack write = slots.getItem(SLOT_WRITE);
        if (TelegraphLinkCardItem.isCard(write)) {
            TelegraphLinkCardItem.Link mine = new TelegraphLinkCardItem.Link(globalPos(), seal(), Optional.of(id()));
            // The stamp is written only when it differs, because writing a component marks the
            // container changed and would otherwise call slotsChanged again.
            if (!mine.equals(TelegraphLinkCardItem.link(write))) {
                write.set(ModDataComponents.TELEGRAPH_LINK.get(), mine);
            }
        }
        linksChanged();
    }

    /** This end's links moved: re-track, then notify this node, every previous end
     *  and every current end so each gets recomputed. */
    private void linksChanged() {
        TelegraphLinks.track(this);
        List<GolemNetwork.Node> ends = ends();
        // This node is notified first, then old ends and new ends; a node in both lists is
        // notified twice, which is harmless for a recompute.
        GolemNetwork.nodesChanged(level, worldPosition);
        for (GolemNetwork.Node n : lastEnds) {
            GolemNetwork.nodesChanged(n.level(), n.pos());
        }
        for (GolemNetwork.Node n : ends) {
            GolemNetwork.nodesChanged(n.level(), n.pos());
        }
        // Replaced rather than merged, so an end dropped now is notified this time and then
        // forgotten.
        lastEnds = ends;
    }

    private List<GolemNetwork.Node> ends() {
        List<GolemNetwork.Node> out = new ArrayList<>();
        for (TelegraphLinks.Partner p : TelegraphLinks.partners(level, worldPosition)) {
            out.add(p.node());
        }
        GolemNetwork.Node target = TelegraphLinks.targetNode(this);
        if (target != null) {
            out.add(target);
        }
        return out;
    }

    /** The reset button: mints a fresh seal, orphaning every existing pairing, and
     *  clears the link stored on the memory card. Current receivers are kept as
     *  ends so they get re-tested. */
    public void reset() {
        if (level == null || level.isClientSide()) {
            return;
        }
        // Receivers are captured before the seal changes, because afterwards they no longer count
        // as receivers of this telegraph and would never be re-tested.
        for (TelegraphBlockEntity r : TelegraphLinks.receiversOf(this)) {
            if (r.getLevel() != null) {
                lastEnds.add(new GolemNetwork.Node(r.getLevel(), r.getBlockPos()));
            }
        }
        seal = newSeal(seal);
        ItemStack memory = slots.getItem(SLOT_MEMORY);
        if (!memory.isEmpty()) {
            memory.remove(ModDataComponents.TELEGRAPH_LINK.get());
        }
        level.playSound(null, worldPosition, SoundEvents.BEACON_DEACTIVATE, SoundSource.BLOCKS, 0.5f, 1.6f);
        // Goes through the container's setChanged so the write slot is re-stamped with the new
        // seal and linksChanged runs.
        slots.setChanged();
    }

    /** Spills every slot's contents one block above the base. */
    public void dropContents() {
        if (level == null || level.isClientSide()) {
            return;
        }
        for (int i = 0; i < slots.getContainerSize(); i++) {
            // removeItemNoUpdate empties each slot without firing setChanged, so dropping items
            // does not trigger re-linking.
            ItemStack s = slots.removeItemNoUpdate(i);
            if (!s.isEmpty()) {
                Containers.dropItemStack(level, worldPosition.getX() + 0.5, worldPosition.getY() + 1, worldPosition.getZ() + 0.5, s);
            }
        }
    }

    public void clearContent() {
        BlockEntities.clearContainers(slots);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && !level.isClientSide()) {
            TelegraphLinks.track(this);
            /* the level is still loading here, so the self-announce is deferred
               to the next server tick */
            announce = true;
        }
    }

    /** Everything this telegraph spanned gets one more test, then the link
     *  indexes forget it. */
    private void untrackAndNotify() {
        // With no level there is nothing to notify; the entity is still untracked so the index
        // holds no stale entry.
        if (level == null) {
            lastEnds.clear();
            TelegraphLinks.untrack(this);
            return;
        }
        if (level.isClientSide()) {
            return;
        }
        // Ends are copied and receivers collected before untrack, since receiversOf depends on
        // this entity still being indexed.
        List<GolemNetwork.Node> ends = new ArrayList<>(lastEnds);
        lastEnds.clear();
        for (TelegraphBlockEntity r : TelegraphLinks.receiversOf(this)) {
            if (r.getLevel() != null) {
                ends.add(new GolemNetwork.Node(r.getLevel(), r.getBlockPos()));
            }
        }
        TelegraphLinks.untrack(this);
        GolemNetwork.nodesChanged(level, worldPosition);
        for (GolemNetwork.Node n : ends) {
            GolemNetwork.nodesChanged(n.level(), n.pos());
        }
    }

    @Override
    public void onChunkUnloaded() {
        untrackAndNotify();
        super.onChunkUnloaded();
    }

    @Override
    public void setRemoved() {
        untrackAndNotify();
        super.setRemoved();
    }

    /* ------------------------------------------------------------------ tick */

    public static void serverTick(Level level, BlockPos pos, BlockState state, TelegraphBlockEntity be) {
        if (be.announce) {
            be.announce = false;
            be.linksChanged();
        }
        // Adding the position hash staggers telegraphs across the 20-tick window so they do not
        // all re-check on the same tick.
        if ((level.getGameTime() + pos.asLong()) % 20 != 0) {
            return;
        }
        boolean linked = TelegraphLinks.status(be) == TelegraphLinks.Status.LINKED
                || TelegraphLinks.linkedReceivers(be) > 0;
        boolean on = linked && GolemNetwork.get(level, pos).isOnline();
        // The client is updated only when the flag flips, not every check.
        if (on != be.active) {
            be.active = on;
            be.setChanged();
            BlockEntities.sendUpdate(be);
        }
    }

    public boolean isActive() {
        // Reading without a level falls through to the server-side flag.
        return level != null && level.isClientSide() ? clientActive : active;
    }

    /* --------------------------------------------------- message + flicker */
    //
    // The key taps "GOLEM" in morse after an opening flash, one unit per 2 ticks,
    // then a dark pause before the cycle repeats. The timing is a pure function of
    // the clock value passed in.

    public static final int UNIT = 2;
    public static final int FLASH = 12;
    private static final boolean[] MESSAGE = morse("GOLEM");
    /**
     * The cycle is opening flash, then the message at UNIT ticks per unit, then a 40-tick dark
     * pause.
     */
    public static final int CYCLE = FLASH + MESSAGE.length * UNIT + 40;

    private static boolean[] morse(String text) {
        java.util.Map<Character, String> code = java.util.Map.of(
                'G', "--.", 'O', "---", 'L', ".-..", 'E', ".", 'M', "--");
        java.util.List<Boolean> units = new java.util.ArrayList<>();
        for (int i = 0; i < text.length(); i++) {
            // Only G, O, L, E and M are mapped; any other character gives null and throws.
            String c = code.get(text.charAt(i));
            for (int k = 0; k < c.length(); k++) {
                // A dash lasts 3 units and a dot 1; gaps are 1 unit inside a letter and 3 between
                // letters, with no trailing gap.
                int len = c.charAt(k) == '-' ? 3 : 1;
                for (int u = 0; u < len; u++) {
                    units.add(true);
                }
                if (k < c.length() - 1) {
                    units.add(false);
                }
            }
            if (i < text.length() - 1) {
                for (int u = 0; u < 3; u++) {
                    units.add(false);
                }
            }
        }
        boolean[] out = new boolean[units.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = units.get(i);
        }
        return out;
    }

    /** Is the key down at this time? Pure function of the clock. */
    public static boolean keyDown(long time) {
        // floorMod keeps the phase non-negative even for negative times; phases inside the flash
        // come out negative and read as key up.
        long t = Math.floorMod(time, CYCLE) - FLASH;
        if (t < 0) {
            return false;
        }
        long u = t / UNIT;
        // Phases past the message fall into the dark pause and read as key up.
        return u < MESSAGE.length && MESSAGE[(int) u];
    }

    /** True on the tick the key goes down — the click fires here. */
    public static boolean keyPressed(long time) {
        return keyDown(time) && !keyDown(time - 1);
    }

    /** The opening flash envelope at a phase (ticks): full for the cycle's first
     *  two ticks, then a linear fade, gone by t=18. */
    public static float crystalFlash(float phase) {
        // A float floor-mod by CYCLE; for example phase 10 gives t=10 and an envelope of 1 - 8/16
        // = 0.5.
        float t = phase - (float) Math.floor(phase / CYCLE) * CYCLE;
        return t < 18 ? 1f - Math.max(0f, t - 2f) / 16f : 0f;
    }

    public static void clientTick(Level level, BlockPos pos, BlockState state, TelegraphBlockEntity be) {
        be.wakePrev = be.wake;
        // Ramps up by 0.05 per tick, about 20 ticks to full, and down by 0.03, about 34 ticks to
        // dark, clamped to 0..1.
        be.wake = Math.max(0f, Math.min(1f, be.wake + (be.clientActive ? 0.05f : -0.03f)));
        if (be.wake < 0.95f) {
            return;
        }
        // The position-based offset, in -96..96, desynchronises neighbouring telegraphs' keying.
        long time = level.getGameTime() + (pos.asLong() % 97);
        if (Math.floorMod(time, CYCLE) == 0) {
            level.playLocalSound(pos, ModSounds.VACUUM_HUM.get(), SoundSource.BLOCKS, 0.25f, 1.6f, false);
        }
        if (keyPressed(time)) {
            level.playLocalSound(pos, ModSounds.RELAY_CLICK.get(), SoundSource.BLOCKS, 0.12f, 1.9f, false);
        }
    }

    /* ------------------------------------------------------------- contract */

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.golem_logix.cryo_source_telegraph");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new TelegraphMenu(id, inv, this, slots, data, ContainerLevelAccess.create(level, worldPosition));
    }

    public TelegraphBlock.Part part() {
        return TelegraphBlock.Part.BASE;
    }

    protected void saveTag(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("Slots", slots.createTag(registries));
        // An id is minted at save time as well, so a saved server-side entity always has a
        // persistent identity.
        if (id == null && (level == null || !level.isClientSide())) {
            id = UUID.randomUUID();
        }
        if (id != null) {
            tag.store("TelegraphId", UUIDUtil.CODEC, id);
        }
        tag.putInt("Seal", seal);
        tag.putBoolean("Active", active);
    }

    protected void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        slots.fromTag(tag.getListOrEmpty("Slots"), registries);
        UUID loadedId = tag.read("TelegraphId", UUIDUtil.CODEC).orElse(null);
        if (loadedId != null && !loadedId.equals(id)) {
            id = loadedId;
        }
        // A tag without a seal loads as 0, which leaves it to be minted on the next server
        // request.
        seal = tag.getIntOr("Seal", 0);
        active = tag.getBooleanOr("Active", false);
        clientActive = active;
        /* re-register with the link index once loaded on the server */
        if (level != null && !level.isClientSide() && !isRemoved()) {
            TelegraphLinks.track(this);
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // Only the active flag is synced to clients; slot contents, id and seal stay server-side.
        tag.putBoolean("Active", active);
        return tag;
    }

    public void handleUpdateTag(ValueInput input) {
        BlockEntities.load(input, (BiConsumer<CompoundTag, HolderLookup.Provider>) this::readUpdateTag);
    }

    public void readUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        clientActive = tag.getBooleanOr("Active", false);
    }

    @Override
    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    public void onDataPacket(Connection net, ValueInput input) {
        handleUpdateTag(input);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        BlockEntities.save(this, output, this::saveTag);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        BlockEntities.load(input, (BiConsumer<CompoundTag, HolderLookup.Provider>) this::loadTag);
    }
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        BlockEntities.onPreRemove(this, pos, state);
    }
}
