package com.dradavio.blockentity;

import com.dradavio.init.ModBlockEntities;
import com.dradavio.items.MagneticDiskItem;
import com.dradavio.menu.Priority;
import com.dradavio.system.ClientRenderMath;
import com.dradavio.system.DiskStorage;
import com.dradavio.system.GolemNetwork;

import java.util.Arrays;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Clearable;
import net.minecraft.world.Container;
import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * One copper drive bay — a 10-slot disk container. Disk changes notify the network's Atlas core.
 *
 * <p>Per-slot visuals need the content on the client: {@link #getUpdateTag} syncs the disks
 * themselves, and the presence {@link #mask} is recomputed in {@link #loadTag} rather than saved.
 */
public class CopperDriveBayBlockEntity extends BlockEntity implements Clearable {
    public static final int SLOTS = 10;
    public static final int EVENT_VIEWERS = 1;

    /** Server-side counter bumped on every disk-content change, so readers can tell when bay contents moved. */
    private static long diskChangeEpoch;

    static long diskChangeEpoch() {
        return diskChangeEpoch;
    }

    private final ViewerTracker viewerTracker = new ViewerTracker();
    private final OwnedContainer container = new OwnedContainer(SLOTS, this, DiskStorage::isDisk) {
        @Override
        public void setChanged() {
            // Every content change, on both sides, refreshes the presence mask and visual
            // signature.
            super.setChanged();
            refreshVisuals();
            if (level != null && !level.isClientSide()) {
                AtlasCoreBlockEntity cb =
                        GolemNetwork.get(level, worldPosition).core();
                if (cb != null) cb.onDiskChanged();
                // Bumped even when the bay has no core, so epoch readers still see the change.
                diskChangeEpoch++;
                // Network caches may include this bay's disks, so they are dropped on every
                // server-side change.
                GolemNetwork.clearCache();
            }
        }

        @Override
        public void startOpen(ContainerUser user) {
            // Spectators neither count as viewers nor trigger the door sound; any non-player user
            // does.
            if (!(user.getLivingEntity() instanceof Player player) || !player.isSpectator())
                viewerTracker.open(
                        CopperDriveBayBlockEntity.this,
                        () -> level.playSound(
                                null, worldPosition, SoundEvents.COPPER_DOOR_OPEN, SoundSource.BLOCKS, 0.6f, 1.25f));
        }

        @Override
        public void stopOpen(ContainerUser user) {
            if (!(user.getLivingEntity() instanceof Player player) || !player.isSpectator())
                viewerTracker.close(
                        CopperDriveBayBlockEntity.this,
                        () -> level.playSound(
                                null, worldPosition, SoundEvents.COPPER_DOOR_CLOSE, SoundSource.BLOCKS, 0.6f, 1.25f));
        }
    };

    /** Client-side door animation, 0 = closed, 1 = open. */
    public float door;

    public float doorPrev;
    private int mask = 0;
    private int visualSig = 0;
    private int priority = 0;

    // ---- client-only display caches (rebuildClientSlotCache). transient: never serialized, never
    // synced — every value is derivable from container contents. Indexed by slot 0..SLOTS-1. ----
    /** Disk tier per slot (ClientRenderMath.driveBayTier), or -1 = empty slot. */
    public final transient byte[] clientTier = new byte[SLOTS];
    /** Whether the slot holds a fluid disk. */
    public final transient boolean[] clientFluid = new boolean[SLOTS];
    /** Per-slot LED brightness (ClientRenderMath.driveBayLit). */
    public final transient byte[] clientLit = new byte[SLOTS];
    /** Per-slot fill fraction (ClientRenderMath.driveBayFill). */
    public final transient float[] clientFill = new float[SLOTS];
    /** Bumped by rebuildClientSlotCache - consumers cache against it. */
    public transient int clientCacheEpoch = 1;
    /** Renderer-owned cache for the current content epoch. */
    public transient Object clientBakedCache;

    public CopperDriveBayBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.COPPER_DRIVE_BAY.get(), pos, state);
        // Empty slots are marked with tier -1, matching what rebuildClientSlotCache writes for an
        // empty stack.
        Arrays.fill(clientTier, (byte) -1);
    }

    public int viewers() {
        return viewerTracker.viewers();
    }

    @Override
    public boolean triggerEvent(int id, int param) {
        return viewerTracker.handleEvent(id, param) || super.triggerEvent(id, param);
    }

    /** Client-side: the door eases open while the bay is open and closes otherwise. */
    public static void clientTick(Level level, BlockPos pos, BlockState state, CopperDriveBayBlockEntity be) {
        be.doorPrev = be.door;
        // Opens over 10 ticks at 0.1 per tick and closes over about 13 at 0.08, clamped to 0..1.
        be.door = Math.max(0f, Math.min(1f, be.door + (be.viewerTracker.isClientOpen() ? 0.1f : -0.08f)));
    }

    /** Drive bay priority, clamped to -999..999; a change on the server clears the network cache. */
    public int getPriority() {
        return priority;
    }

    public void setPriority(int value) {
        // Out-of-range values are clamped, not rejected; e.g. 1500 becomes 999.
        priority = Mth.clamp(value, -999, 999);
        setChanged();
        if (level != null && !level.isClientSide()) GolemNetwork.clearCache();
    }

    /** Menu data view of {@code priority}. */
    public ContainerData priorityData() {
        return Priority.data(this::getPriority, this::setPriority);
    }

    public Container getContainer() {
        return container;
    }

    @Override
    public void clearContent() {
        BlockEntities.clearContainers(container);
    }

    public NonNullList<ItemStack> getDisks() {
        return container.getItems();
    }

    public int getMask() {
        return mask;
    }

    /** Recompute the presence mask and a content signature (slot, disk item, fill %, fill band);
     *  send an update only when either changed. */
    public void refreshVisuals() {
        int m = 0;
        int sig = 0;
        for (int i = 0; i < SLOTS; i++) {
            ItemStack d = container.getItem(i);
            if (!d.isEmpty()) {
                m |= 1 << i;
                // At least 1 so a zero-capacity disk can't divide by zero.
                int cap = Math.max(1, DiskStorage.capacity(d));
                long stored = MagneticDiskItem.getStoredCount(d);
                // Any non-empty disk shows at least 1%; e.g. 5 items in a 1000 capacity disk is
                // 0.5%, shown as 1.
                int pct = (stored <= 0 ? 0 : Math.max(1, (int) Math.min(100, stored * 100 / cap)));
                // Fill bands: 0 empty, 1 below 65%, 2 from 65% to 85%, 3 above 85%. The long
                // multiply keeps large capacities from overflowing.
                int zone = stored <= 0 ? 0 : (stored * 100 < cap * 65L ? 1 : stored * 100 <= cap * 85L ? 2 : 3);
                // The signature folds in slot, item id, percent and band, so a visible change
                // normally alters it and triggers one update.
                sig = sig * 31 + (i + 1) * 409 + pct * 4 + zone
                    + 977 * BuiltInRegistries.ITEM.getId(d.getItem());
            }
        }
        // The client cache is rebuilt on every refresh, even when mask and signature are
        // unchanged.
        if (level != null && level.isClientSide()) rebuildClientSlotCache();
        if (m != mask || sig != visualSig) {
            mask = m;
            visualSig = sig;
            BlockEntities.sendUpdate(this);
        }
    }

    /** Bake the per-slot display values {@link #clientTier}/{@link #clientFluid}/{@link #clientLit}/
     * {@link #clientFill} from the container, so the render path doesn't derive them every frame. */
    public void rebuildClientSlotCache() {
        for (int i = 0; i < SLOTS; i++) {
            ItemStack disk = container.getItem(i);
            if (disk.isEmpty()) {
                clientTier[i] = -1;
                clientFluid[i] = false;
                clientLit[i] = 0;
                clientFill[i] = 0f;
            } else {
                int cap = Math.max(1, DiskStorage.capacity(disk));
                var stored = MagneticDiskItem.getStoredCount(disk);
                clientTier[i] = ClientRenderMath.driveBayTier(cap);
                clientFluid[i] = disk.getItem() instanceof MagneticDiskItem d && d.isFluid();
                clientLit[i] = ClientRenderMath.driveBayLit(stored, cap);
                clientFill[i] = ClientRenderMath.driveBayFill(stored, cap);
            }
        }
        // Bumped every rebuild, so renderer caches keyed on the epoch are redone even if nothing
        // visible changed.
        clientCacheEpoch++;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && level.isClientSide()) {
            rebuildClientSlotCache();
        } else if (level != null) {
            // Bring each disk's stored count in sync; persist and refresh if any changed.
            boolean changed = false;
            // Every slot is synced, with no early exit, because one disk changing must not skip
            // the others.
            for (int i = 0; i < container.getContainerSize(); i++)
                changed |= DiskStorage.syncStored(container.getItem(i));
            if (changed) {
                setChanged();
                refreshVisuals();
                // Same side effects as a container change, except the core is not notified here.
                diskChangeEpoch++;
                GolemNetwork.clearCache();
            }
        }
    }

    protected void saveTag(CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
        tag.put("Disks", container.createTag(registries));
        tag.putInt("Priority", priority);
    }

    protected void loadTag(CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
        container.fromTag(tag.getListOrEmpty("Disks"), registries);
        priority = tag.getIntOr("Priority", 0);
        // The mask is derived rather than stored, so it is recomputed right after the disks load.
        refreshVisuals(); // recomputes mask and signature from the loaded disks
        // A null level also rebuilds, since whether the load is client-side isn't known yet.
        if (level == null || level.isClientSide()) rebuildClientSlotCache();
    }

    @Override
    public CompoundTag getUpdateTag(net.minecraft.core.HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        tag.putInt("Mask", mask);
        // Full disk stacks go to clients because per-slot fill and tier visuals are derived from
        // them.
        tag.put("Disks", container.createTag(registries));
        // Send the open state so clients show the door correctly.
        tag.putBoolean("Open", viewerTracker.isOpen());
        return tag;
    }

    public void readUpdateTag(CompoundTag tag, net.minecraft.core.HolderLookup.Provider lookupProvider) {
        // Mask is taken as sent, then the disks are loaded and the cache rebuilt from them.
        mask = tag.getIntOr("Mask", 0);
        viewerTracker.setClientOpen(tag.getBooleanOr("Open", false));
        container.fromTag(tag.getListOrEmpty("Disks"), lookupProvider);
        rebuildClientSlotCache();
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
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

    public void handleUpdateTag(ValueInput input) {
        BlockEntities.load(input, (BiConsumer<CompoundTag, HolderLookup.Provider>) this::readUpdateTag);
    }

    public void onDataPacket(Connection net, ValueInput input) {
        handleUpdateTag(input);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        BlockEntities.onPreRemove(this, pos, state);
    }
}
