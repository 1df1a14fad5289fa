// Stand-in for net.neoforged.neoforge.fluids.capability.IFluidHandler (the older tank-based fluid handler): only what the mod calls.
package net.neoforged.neoforge.fluids.capability;

import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

public interface IFluidHandler {
    enum FluidAction {
        EXECUTE, SIMULATE
    }

    int getTanks();

    FluidStack getFluidInTank(int tank);

    int getTankCapacity(int tank);

    boolean isFluidValid(int tank, FluidStack stack);

    /** Returns the amount filled. */
    int fill(FluidStack resource, FluidAction action);

    /** Returns what was drained. */
    FluidStack drain(FluidStack resource, FluidAction action);

    /** A view of a ResourceHandler; each call runs in its own root transaction. */
    static IFluidHandler of(ResourceHandler<FluidResource> handler) {
        return new IFluidHandler() {
            @Override public int getTanks() { return handler.size(); }
            @Override public FluidStack getFluidInTank(int tank) {
                return handler.getResource(tank).toStack(handler.getAmountAsInt(tank));
            }
            @Override public int getTankCapacity(int tank) {
                return handler.getCapacityAsInt(tank, FluidResource.EMPTY);
            }
            @Override public boolean isFluidValid(int tank, FluidStack stack) {
                return handler.isValid(tank, FluidResource.of(stack));
            }
            @Override public int fill(FluidStack resource, FluidAction action) {
                if (resource.isEmpty()) return 0;
                try (Transaction tx = Transaction.openRoot()) {
                    int in = handler.insert(FluidResource.of(resource), resource.getAmount(), tx);
                    if (action == FluidAction.EXECUTE) tx.commit();
                    return in;
                }
            }
            @Override public FluidStack drain(FluidStack resource, FluidAction action) {
                if (resource.isEmpty()) return FluidStack.EMPTY;
                try (Transaction tx = Transaction.openRoot()) {
                    int out = handler.extract(FluidResource.of(resource), resource.getAmount(), tx);
                    if (action == FluidAction.EXECUTE) tx.commit();
                    return resource.copyWithAmount(out);
                }
            }
        };
    }
}
