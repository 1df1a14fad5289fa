package com.dradavio.blockentity;

import com.dradavio.blocks.ChannelCounterBlock;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.system.GolemNetwork;
import com.dradavio.system.GolemNode;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Channel counter — a display of {@code used / capacity} for the network of the attached node.
 *
 * <p>The server tick mirrors the node's channel counters and syncs them to clients. The display
 * mode (used or capacity) is the one piece of state the counter owns: {@link #toggleMode()} flips it,
 * and it is saved and sent in the update tag.
 */
public class ChannelCounterBlockEntity extends BlockEntity {
    private int used;
    private int capacity;
    private boolean online;
    private boolean showCapacity;

    /** Client-side render state used to detect visual value changes. Not saved or synced. */
    public int clientLastValue = Integer.MIN_VALUE;
    public boolean clientLastMode;
    public boolean clientLastOnline;
    /** Game time at which the current visual swap started, or {@link Long#MIN_VALUE} when settled. */
    public long clientSwapTick = Long.MIN_VALUE;

    public ChannelCounterBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CHANNEL_COUNTER.get(), pos, state);
    }

    public int used() {
        return used;
    }

    public int capacity() {
        return capacity;
    }

    public boolean online() {
        return online;
    }

    /** true = the readout shows capacity; false = shows used (default). */
    public boolean showsCapacity() {
        return showCapacity;
    }

    /** Flip the display mode and mark dirty; on the server also play a click and sync. */
    public void toggleMode() {
        showCapacity = !showCapacity;
        setChanged();
        // Sound and sync run only on the server; a client-side toggle just flips the local flag.
        if (level != null && !level.isClientSide()) {
            level.playSound(null, worldPosition, SoundEvents.COMPARATOR_CLICK, SoundSource.BLOCKS,
                    0.4f, showCapacity ? 1.3f : 0.9f);
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    /** Server tick: once a second (staggered by position), mirror the attached node's network counters. */
    public void serverTick() {
        // Stagger by position so counters don't all refresh on the same tick; e.g. a position
        // whose long form is 7 mod 20 updates when game time is 13 mod 20. Skipped ticks leave the
        // last mirrored values in place.
        if (level == null || (level.getGameTime() + worldPosition.asLong()) % 20L != 0L) return;
        BlockPos node = ChannelCounterBlock.attached(worldPosition, getBlockState());
        boolean on = false;
        int u = 0;
        int c = 0;
        // An unloaded or non-node attached position reads as offline with 0 / 0, so the display
        // never points at stale data after the node is removed.
        if (level.isLoaded(node) && level.getBlockState(node).getBlock() instanceof GolemNode) {
            GolemNetwork network = GolemNetwork.get(level, node);
            GolemNetwork.NodeChannels ch = network.channelsAt(node);
            on = network.hasCore() && network.isOnline() && ch.member();
            u = on ? ch.load() : 0;
            // Use the node's own capacity when it is in range, else the network's channel capacity.
            c = on ? (ch.capacity() > 0 && ch.capacity() < 100000 ? ch.capacity() : network.channelCapacity()) : 0;
        }
        // Sync only on a real change, so steady networks cost no packets.
        if (on != online || u != used || c != capacity) {
            online = on;
            used = u;
            capacity = c;
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * Only the display mode is persisted; the counters are rebuilt by the next server tick.
     */
    protected void saveTag(CompoundTag tag) {
        tag.putBoolean("ShowCapacity", showCapacity);
    }

    protected void loadTag(CompoundTag tag) {
        showCapacity = tag.getBooleanOr("ShowCapacity", false);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Starts from an empty tag rather than the base update tag, so the client gets just these
        // four fields.
        CompoundTag tag = new CompoundTag();
        tag.putInt("Used", used);
        tag.putInt("Capacity", capacity);
        tag.putBoolean("Online", online);
        tag.putBoolean("ShowCapacity", showCapacity);
        return tag;
    }

    public void readUpdateTag(CompoundTag tag) {
        used = tag.getIntOr("Used", 0);
        capacity = tag.getIntOr("Capacity", 0);
        online = tag.getBooleanOr("Online", false);
        showCapacity = tag.getBooleanOr("ShowCapacity", false);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        BlockEntities.save(out, this::saveTag);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        BlockEntities.load(in, (Consumer<CompoundTag>) this::loadTag);
    }

    public void handleUpdateTag(ValueInput in) {
        BlockEntities.load(in, (Consumer<CompoundTag>) this::readUpdateTag);
    }

    public void onDataPacket(Connection net, ValueInput in) {
        handleUpdateTag(in);
    }
}
