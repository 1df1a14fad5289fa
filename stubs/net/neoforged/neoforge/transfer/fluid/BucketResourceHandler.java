// Stand-in for net.neoforged.neoforge.transfer.fluid.BucketResourceHandler (a bucket item seen as a one-bucket tank): only what the host calls.
package net.neoforged.neoforge.transfer.fluid;

import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.TransferPreconditions;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * An empty bucket takes exactly one bucket of a fluid that has a bucket item; a filled bucket (the
 * bucket item of a registered fluid) gives exactly one bucket. Moves exchange the items in the access.
 */
public class BucketResourceHandler implements ResourceHandler<FluidResource> {
    public static final int BUCKET = 1000;

    private final ItemAccess access;

    public BucketResourceHandler(ItemAccess access) {
        this.access = access;
    }

    /** The fluid in the held bucket, EMPTY for an empty bucket or another item. */
    private Fluid held() {
        ItemResource res = access.getResource();
        if (res.isEmpty() || res.is(Items.BUCKET)) return Fluids.EMPTY;
        Item item = res.getItem();
        for (Fluid f : BuiltInRegistries.FLUID) if (f != Fluids.EMPTY && f.getBucket() == item) return f;
        return Fluids.EMPTY;
    }

    @Override
    public int size() {
        return 1;
    }

    @Override
    public FluidResource getResource(int index) {
        Objects.checkIndex(index, 1);
        return FluidResource.of(held());
    }

    @Override
    public long getAmountAsLong(int index) {
        Objects.checkIndex(index, 1);
        return held() == Fluids.EMPTY ? 0 : (long) BUCKET * access.getAmount();
    }

    @Override
    public long getCapacityAsLong(int index, FluidResource resource) {
        Objects.checkIndex(index, 1);
        return (long) BUCKET * access.getAmount();
    }

    @Override
    public boolean isValid(int index, FluidResource resource) {
        Objects.checkIndex(index, 1);
        return !resource.isEmpty() && resource.getFluid().getBucket() != Items.AIR;
    }

    @Override
    public int insert(int index, FluidResource resource, int amount, TransactionContext transaction) {
        Objects.checkIndex(index, 1);
        TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
        if (!access.getResource().is(Items.BUCKET) || !isValid(index, resource)) return 0;
        int n = Math.min(access.getAmount(), amount / BUCKET);
        if (n <= 0) return 0;
        return access.exchange(ItemResource.of(resource.getFluid().getBucket()), n, transaction) * BUCKET;
    }

    @Override
    public int extract(int index, FluidResource resource, int amount, TransactionContext transaction) {
        Objects.checkIndex(index, 1);
        TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
        Fluid fluid = held();
        if (fluid == Fluids.EMPTY || !resource.is(fluid)) return 0;
        int n = Math.min(access.getAmount(), amount / BUCKET);
        if (n <= 0) return 0;
        return access.exchange(ItemResource.of(Items.BUCKET), n, transaction) * BUCKET;
    }
}
