/*
 * Holds one fluid slot whose capacity can be raised above the 16000 default, and exposes it for
 * rendering, comparator output and item drops. The inner Tank handler calls back on every content
 * change: it marks the block entity dirty and, on the server, syncs clients and updates
 * comparators. On load, from world data or from item components, capacity is restored before the
 * fluid, so the new limit is in place when the fluid is read.
 */
package com.dradavio.blockentity;

import com.dradavio.init.ModBlockEntities;
import com.dradavio.init.ModDataComponents;
import com.dradavio.system.Transfers;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.SimpleFluidContent;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.fluid.FluidStacksResourceHandler;

/**
 * Copper tank BE: a single fluid slot with an adjustable capacity (default {@link #CAPACITY}),
 * plus the comparator mapping and item-component round trip.
 */
public class CopperTankBlockEntity extends BlockEntity {
    public static final int CAPACITY = 16000;
    public static final int MAX_CAPACITY = 1024000;

    private final Tank tank = new Tank();

    public CopperTankBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.COPPER_TANK.get(), pos, state);
    }

    public FluidStacksResourceHandler tank() {
        return tank;
    }

    /** Stored fluid for rendering / comparator math. */
    public FluidStack fluid() {
        return Transfers.getFluid(tank, 0);
    }

    public int capacity() {
        return tank.capacity();
    }

    /** Comparator-style 0..15: 0 when empty, else 1..15 proportional to fill. */
    public int signal() {
        int amount = tank.getAmountAsInt(0);
        if (amount <= 0) return 0;
        // The product is computed in long. For example, 8000 of 16000 gives 1 + 14 * 8000 / 16000
        // = 8, and a full tank gives 15. The min caps any amount above capacity at 15.
        return Math.min(15, 1 + (int) (14L * amount / (long) capacity()));
    }

    /** Single-slot tank; on change marks dirty, syncs clients and updates comparators. */
    private final class Tank extends FluidStacksResourceHandler {
        Tank() {
            super(1, CAPACITY);
        }

        int capacity() {
            return capacity;
        }

        /**
         * This writes the limit directly and leaves the stored fluid untouched. Callers that
         * restore contents clamp the amount themselves, as applyImplicitComponents does.
         */
        void setCapacity(int capacity) {
            this.capacity = capacity;
        }

        @Override
        protected void onContentsChanged(int index, FluidStack previousContents) {
            setChanged();
            if (level != null && !level.isClientSide()) {
                // UPDATE_CLIENTS resends the block to clients only. The neighbour update makes
                // comparators re-read signal().
                level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
                level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
            }
        }

    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.putInt("Capacity", tank.capacity());
        tank.serialize(out);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // The max keeps capacity at least 1, so signal() never divides by zero. A missing tag
        // falls back to CAPACITY.
        tank.setCapacity(Math.max(1, in.getIntOr("Capacity", CAPACITY)));
        tank.deserialize(in);
    }

    /** Carry the fluid and a non-default capacity in the item's data components. */
    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        FluidStack fluid = fluid();
        if (!fluid.isEmpty())
            components.set(ModDataComponents.TANK_FLUID.get(), SimpleFluidContent.copyOf(fluid));
        // A non-default capacity is the only kind written, so a default tank's item carries no
        // TANK_CAPACITY and the apply side falls back to CAPACITY.
        if (tank.capacity() != CAPACITY)
            components.set(ModDataComponents.TANK_CAPACITY.get(), tank.capacity());
    }

    /** Restore capacity and fluid from the item's data components. */
    @Override
    protected void applyImplicitComponents(DataComponentGetter components) {
        super.applyImplicitComponents(components);
        tank.setCapacity(Math.max(1, components.getOrDefault(ModDataComponents.TANK_CAPACITY.get(), CAPACITY)));
        // The copy keeps the tank from sharing the stack held by the item component.
        FluidStack fluid = components.getOrDefault(ModDataComponents.TANK_FLUID.get(), SimpleFluidContent.EMPTY).copy();
        // Clamp the stored amount to the restored capacity.
        tank.set(0, FluidResource.of(fluid), Math.min(fluid.getAmount(), tank.capacity()));
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients receive the same custom data that saveAdditional writes, capacity and fluid, so
        // the renderer sees both.
        return saveCustomOnly(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
