// Stand-in for net.neoforged.neoforge.transfer.fluid.ItemAccessFluidHandler (one tank kept in a data component of the accessed item): only what the mod calls.
package net.neoforged.neoforge.transfer.fluid;

import java.util.Objects;

import net.minecraft.core.component.DataComponentType;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.SimpleFluidContent;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.TransferPreconditions;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/** Every item of the access holds the same fluid; amounts are per item times the item count. */
public class ItemAccessFluidHandler implements ResourceHandler<FluidResource> {
    protected final ItemAccess itemAccess;
    protected final DataComponentType<SimpleFluidContent> component;
    protected final int capacity;

    public ItemAccessFluidHandler(ItemAccess itemAccess, DataComponentType<SimpleFluidContent> component, int capacity) {
        this.itemAccess = itemAccess;
        this.component = component;
        this.capacity = capacity;
    }

    protected int getCapacity(int index, FluidResource resource) {
        return capacity;
    }

    protected boolean isValid(FluidResource resource) {
        return true;
    }

    private FluidStack content() {
        ItemResource res = itemAccess.getResource();
        if (res.isEmpty()) return FluidStack.EMPTY;
        return res.getComponents().getOrDefault(component, SimpleFluidContent.EMPTY).copy();
    }

    private ItemResource withContent(FluidStack fluid) {
        ItemResource res = itemAccess.getResource();
        return fluid.isEmpty() ? res.without(component) : res.with(component, SimpleFluidContent.copyOf(fluid));
    }

    @Override
    public int size() {
        return 1;
    }

    @Override
    public FluidResource getResource(int index) {
        Objects.checkIndex(index, 1);
        return FluidResource.of(content());
    }

    @Override
    public long getAmountAsLong(int index) {
        Objects.checkIndex(index, 1);
        return (long) content().getAmount() * itemAccess.getAmount();
    }

    @Override
    public long getCapacityAsLong(int index, FluidResource resource) {
        Objects.checkIndex(index, 1);
        return (long) getCapacity(index, resource) * itemAccess.getAmount();
    }

    @Override
    public boolean isValid(int index, FluidResource resource) {
        Objects.checkIndex(index, 1);
        return isValid(resource);
    }

    @Override
    public int insert(int index, FluidResource resource, int amount, TransactionContext transaction) {
        Objects.checkIndex(index, 1);
        TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
        int count = itemAccess.getAmount();
        if (count <= 0 || !isValid(resource)) return 0;
        FluidStack cur = content();
        if (!cur.isEmpty() && !resource.matches(cur)) return 0;
        int perItem = Math.min(amount / count, getCapacity(index, resource) - cur.getAmount());
        if (perItem <= 0) return 0;
        FluidStack next = resource.toStack(cur.getAmount() + perItem);
        return itemAccess.exchange(withContent(next), count, transaction) == count ? perItem * count : 0;
    }

    @Override
    public int extract(int index, FluidResource resource, int amount, TransactionContext transaction) {
        Objects.checkIndex(index, 1);
        TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
        int count = itemAccess.getAmount();
        FluidStack cur = content();
        if (count <= 0 || cur.isEmpty() || !resource.matches(cur)) return 0;
        int perItem = Math.min(amount / count, cur.getAmount());
        if (perItem <= 0) return 0;
        FluidStack next = cur.copyWithAmount(cur.getAmount() - perItem);
        return itemAccess.exchange(withContent(next), count, transaction) == count ? perItem * count : 0;
    }
}
