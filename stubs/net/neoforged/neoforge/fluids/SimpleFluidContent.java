// Stand-in for net.neoforged.neoforge.fluids.SimpleFluidContent (an immutable fluid stack for data components): only what the mod calls.
package net.neoforged.neoforge.fluids;

import com.mojang.serialization.Codec;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class SimpleFluidContent {
    public static final SimpleFluidContent EMPTY = new SimpleFluidContent(FluidStack.EMPTY);
    /**
     * Built on the codec for non-empty stacks, unlike NeoForge, which uses
     * FluidStack.OPTIONAL_CODEC so an empty content also round-trips.
     */
    public static final Codec<SimpleFluidContent> CODEC = FluidStack.CODEC.xmap(SimpleFluidContent::new, c -> c.fluid);
    public static final StreamCodec<RegistryFriendlyByteBuf, SimpleFluidContent> STREAM_CODEC =
            StreamCodec.of((buf, c) -> FluidStack.OPTIONAL_STREAM_CODEC.encode(buf, c.fluid),
                    buf -> copyOf(FluidStack.OPTIONAL_STREAM_CODEC.decode(buf)));

    private final FluidStack fluid;

    private SimpleFluidContent(FluidStack fluid) {
        this.fluid = fluid;
    }

    public static SimpleFluidContent copyOf(FluidStack fluid) {
        return fluid.isEmpty() ? EMPTY : new SimpleFluidContent(fluid.copy());
    }

    public FluidStack copy() {
        return fluid.copy();
    }

    public int getAmount() {
        return fluid.getAmount();
    }

    public boolean isEmpty() {
        return fluid.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SimpleFluidContent c && FluidStack.matches(fluid, c.fluid);
    }

    @Override
    public int hashCode() {
        return fluid.isEmpty() ? 0 : fluid.getFluid().hashCode() * 31 + fluid.getAmount();
    }
}
