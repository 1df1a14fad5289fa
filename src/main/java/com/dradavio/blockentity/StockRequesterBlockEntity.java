/*
 * Keeps up to nine items or fluids stocked on the golem network by asking it to craft more when
 * supply runs low. Each filter ghost carries a KEEP_AMOUNT target. Every tenth tick, staggered by
 * position, serverTick evaluates each slot: it compares the network count with the target and
 * requests a bounded batch when short. It records a per-slot status code, which menuData exposes
 * and the update tag sends to clients along with the filters. Once a request reports no free CPU,
 * later slots in the same pass stop requesting and just show crafting.
 */
package com.dradavio.blockentity;

import com.dradavio.init.ModBlockEntities;
import com.dradavio.init.ModDataComponents;
import com.dradavio.items.FluidGhostItem;
import com.dradavio.system.Fuzzy;
import com.dradavio.system.GolemNetwork;
import com.dradavio.system.Ingredients;
import com.dradavio.system.ItemKey;
import com.dradavio.system.StaleLight;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.fluids.FluidStack;

public class StockRequesterBlockEntity extends BlockEntity {

    public static final int FILTER_SLOTS = 9;
    public static final int STATUS_OK = 0;
    public static final int STATUS_CRAFTING = 1;
    public static final int STATUS_NO_PATTERN = 2;
    public static final int STATUS_MISSING_INGREDIENTS = 3;

    /**
     * Editing a filter slot also pushes a client update, so the displayed ghosts follow changes
     * right away.
     */
    private final OwnedContainer filters = new OwnedContainer(FILTER_SLOTS, this, s -> true) {
        @Override
        public void setChanged() {
            super.setChanged();
            BlockEntities.sendUpdate(StockRequesterBlockEntity.this);
        }
    };

    /**
     * Status code per filter slot, same indexing as filters, holding the STATUS_ constants.
     */
    private final int[] status = new int[FILTER_SLOTS];

    public StockRequesterBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.STOCK_REQUESTER.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null) {
            StaleLight.recheck(level, worldPosition);
        }
    }

    public Container getFilters() {
        return filters;
    }

    public int getSlotStatus(int slot) {
        // Out-of-range slots read as STATUS_OK instead of throwing.
        return slot < 0 || slot >= FILTER_SLOTS ? STATUS_OK : status[slot];
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, StockRequesterBlockEntity be) {
        if ((level.getGameTime() + pos.asLong()) % 10 != 0) {
            return;
        }
        GolemNetwork net = GolemNetwork.get(level, pos);
        if (!net.isOnline() || !net.isDeviceActive(pos)) {
            be.resetOffline(level, pos, state);
            return;
        }
        boolean changed = false;
        // Carries across slots within one pass, so after one NO_CPU reply no further crafts are
        // requested this tick.
        boolean noCpu = false;
        GlobalPos self = GlobalPos.of(level.dimension(), pos);
        for (int i = 0; i < FILTER_SLOTS; i++) {
            int oldStatus = be.status[i];
            int newStatus = be.evaluateSlot(net, self, i, noCpu);
            // -1 is the no-CPU sentinel from evaluateSlot; it is shown as crafting.
            if (newStatus < 0) {
                noCpu = true;
                newStatus = STATUS_CRAFTING;
            }
            if (newStatus != oldStatus) {
                be.status[i] = newStatus;
                changed = true;
            }
        }
        if (changed) {
            be.setChanged();
            level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
        }
    }

    /** Clears the status display when the network goes down. */
    private void resetOffline(Level level, BlockPos pos, BlockState state) {
        boolean reset = false;
        for (int i = 0; i < FILTER_SLOTS; i++) {
            if (status[i] != STATUS_OK) {
                status[i] = STATUS_OK;
                reset = true;
            }
        }
        // Clients are notified only if at least one slot actually changed.
        if (reset) {
            setChanged();
            level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
        }
    }

    /** Returns the displayed status, or -1 when no CPU was free to craft with. */
    private int evaluateSlot(GolemNetwork net, GlobalPos pos, int slot, boolean noCpu) {
        ItemStack ghost = filters.getItem(slot);
        if (ghost.isEmpty()) {
            return STATUS_OK;
        }
        // A missing or non-positive keep amount means the slot is idle.
        int target = ghost.getOrDefault(ModDataComponents.KEEP_AMOUNT.get(), 0);
        if (target <= 0) {
            return STATUS_OK;
        }
        ItemStack plainGhost = Fuzzy.plain(ghost);
        ItemKey key = Ingredients.key(plainGhost);
        // Counting is exact by key or fluid; no fuzzy matching happens here.
        long stock;
        if (FluidGhostItem.is(plainGhost) || Ingredients.isFluid(key)) {
            FluidStack fluid = FluidGhostItem.is(plainGhost) ? FluidGhostItem.fluid(plainGhost) : Ingredients.fluid(key, 1);
            stock = net.fluidCountOf(fluid);
        } else {
            stock = net.itemCountOf(key);
        }
        if (stock >= target) {
            return STATUS_OK;
        }
        // Checked before canCraft so that a craft already queued for this block shows as crafting
        // and is not requested twice.
        if (net.busCraftPending(pos, key)) {
            return STATUS_CRAFTING;
        }
        if (!net.canCraft(key)) {
            return STATUS_NO_PATTERN;
        }
        if (noCpu) {
            return STATUS_CRAFTING;
        }

        // Requests only the shortfall, capped at 16000 for fluids and 64 for items. Target 200
        // with stock 150 asks for 50; target 1000 with stock 0 asks for 64, and later passes
        // request the rest.
        long batch = Math.min(target - stock, Ingredients.isFluid(key) ? 16000L : 64L);
        // Maps the request outcome to a display status; NO_CPU becomes the -1 sentinel, and any
        // other unlisted outcome shows as crafting.
        return switch (BlockEntities.requestCraft(net, pos, key, batch).type()) {
            case STARTED -> STATUS_CRAFTING;
            case NO_PATTERN -> STATUS_NO_PATTERN;
            case NO_CPU -> -1;
            case MISSING, RESERVE_FAILED -> STATUS_MISSING_INGREDIENTS;
            default -> STATUS_CRAFTING;
        };
    }

    public ContainerData menuData() {
        return new ContainerData() {
            @Override
            public int get(int index) {
                return index < 0 || index >= FILTER_SLOTS ? STATUS_OK : status[index];
            }

            @Override
            public void set(int index, int value) {
                // Writes raw values for in-range indices only; nothing is clamped to the STATUS_
                // range.
                if (index >= 0 && index < FILTER_SLOTS) {
                    status[index] = value;
                }
            }

            @Override
            public int getCount() {
                return FILTER_SLOTS;
            }
        };
    }

    protected void saveTag(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("Filters", filters.createTag(registries));
        tag.putIntArray("Status", status);
    }

    protected void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        filters.fromTag(tag.getListOrEmpty("Filters"), registries);
        // Resetting first means a shorter saved array leaves the remaining slots OK, and a longer
        // one is cut to FILTER_SLOTS.
        Arrays.fill(status, STATUS_OK);
        var statuses = tag.getIntArray("Status").orElse(new int[0]);
        System.arraycopy(statuses, 0, status, 0, Math.min(statuses.length, FILTER_SLOTS));
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        BlockEntities.save(this, output, this::saveTag);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        BlockEntities.load(input, this::loadTag);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // The update tag carries both the filters and the statuses, so clients can draw ghosts
        // together with their per-slot state.
        tag.put("Filters", filters.createTag(registries));
        tag.putIntArray("Status", status);
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
