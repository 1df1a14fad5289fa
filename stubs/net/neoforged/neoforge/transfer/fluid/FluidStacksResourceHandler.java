// Stand-in for net.neoforged.neoforge.transfer.fluid.FluidStacksResourceHandler (tanks of fluid stacks with one capacity): only what the mod calls.
package net.neoforged.neoforge.transfer.fluid;

import java.util.List;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.StacksResourceHandler;

public class FluidStacksResourceHandler extends StacksResourceHandler<FluidStack, FluidResource> {
    private record Entry(int slot, FluidStack fluid) {}

    private static final Codec<List<Entry>> ENTRIES = RecordCodecBuilder.<Entry>create(i -> i.group(
            Codec.INT.fieldOf("Slot").forGetter(Entry::slot),
            FluidStack.CODEC.fieldOf("Fluid").forGetter(Entry::fluid)
    ).apply(i, Entry::new)).listOf();

    protected int capacity;

    public FluidStacksResourceHandler(int size, int capacity) {
        super(size, FluidStack.EMPTY);
        this.capacity = capacity;
    }

    @Override
    protected FluidResource getResourceFrom(FluidStack stack) {
        return FluidResource.of(stack);
    }

    @Override
    protected int getAmountFrom(FluidStack stack) {
        return stack.getAmount();
    }

    @Override
    protected FluidStack getStackFrom(FluidResource resource, int amount) {
        return resource.toStack(amount);
    }

    @Override
    protected int getCapacity(int index, FluidResource resource) {
        return capacity;
    }

    /** Writes the non-empty tanks under "Fluids". */
    public void serialize(ValueOutput output) {
        List<Entry> list = new java.util.ArrayList<>();
        for (int i = 0; i < size(); i++) if (!getStack(i).isEmpty()) list.add(new Entry(i, getStack(i)));
        output.store("Fluids", ENTRIES, list);
    }

    /** Reads what {@link #serialize} wrote; tanks missing from it are emptied. */
    public void deserialize(ValueInput input) {
        FluidStack[] loaded = new FluidStack[size()];
        java.util.Arrays.fill(loaded, FluidStack.EMPTY);
        for (Entry e : input.read("Fluids", ENTRIES).orElse(List.of()))
            if (e.slot() >= 0 && e.slot() < loaded.length) loaded[e.slot()] = e.fluid();
        for (int i = 0; i < loaded.length; i++) set(i, FluidResource.of(loaded[i]), loaded[i].getAmount());
    }
}
