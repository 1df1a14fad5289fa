// Stand-in for net.neoforged.neoforge.fluids.FluidStack (a mutable amount of a fluid with data components): only what the mod calls.
package net.neoforged.neoforge.fluids;

import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

/**
 * Codecs here carry only the fluid and amount, unlike NeoForge, whose CODEC and STREAM_CODEC also
 * carry the component patch, so a stack decoded here always has empty components.
 */
public final class FluidStack {
    public static final FluidStack EMPTY = new FluidStack(Fluids.EMPTY, 0);

    /** A non-empty stack as {"id": fluid, "amount": n}. */
    public static final Codec<FluidStack> CODEC = RecordCodecBuilder.create(i -> i.group(
            BuiltInRegistries.FLUID.byNameCodec().fieldOf("id").forGetter(FluidStack::getFluid),
            Codec.INT.fieldOf("amount").forGetter(FluidStack::getAmount)
    ).apply(i, FluidStack::new));

    /** A non-empty stack: fluid id then amount. */
    public static final StreamCodec<RegistryFriendlyByteBuf, FluidStack> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.registry(Registries.FLUID), FluidStack::getFluid,
            ByteBufCodecs.VAR_INT, FluidStack::getAmount,
            FluidStack::new);

    /** Amount first; 0 stands for the empty stack and nothing follows it. */
    public static final StreamCodec<RegistryFriendlyByteBuf, FluidStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> {
                if (stack.isEmpty()) {
                    ByteBufCodecs.VAR_INT.encode(buf, 0);
                } else {
                    ByteBufCodecs.VAR_INT.encode(buf, stack.getAmount());
                    // No component patch follows the fluid, unlike NeoForge's
                    // OPTIONAL_STREAM_CODEC, which writes one after it.
                    ByteBufCodecs.registry(Registries.FLUID).encode(buf, stack.getFluid());
                }
            },
            buf -> {
                int amount = ByteBufCodecs.VAR_INT.decode(buf);
                if (amount <= 0) return EMPTY;
                return new FluidStack(ByteBufCodecs.registry(Registries.FLUID).decode(buf), amount);
            });

    private final Fluid fluid;
    private int amount;
    private final DataComponentPatch components;

    public FluidStack(Fluid fluid, int amount) {
        this(fluid, amount, DataComponentPatch.EMPTY);
    }

    public FluidStack(Fluid fluid, int amount, DataComponentPatch components) {
        this.fluid = fluid;
        this.amount = amount;
        this.components = components;
    }

    public Fluid getFluid() {
        return isEmpty() ? Fluids.EMPTY : fluid;
    }

    public FluidType getFluidType() {
        return getFluid().getFluidType();
    }

    public int getAmount() {
        return isEmpty() ? 0 : amount;
    }

    public void setAmount(int amount) {
        if (this == EMPTY) throw new IllegalStateException("Can't modify the empty stack");
        this.amount = amount;
    }

    public void grow(int n) {
        setAmount(amount + n);
    }

    public void shrink(int n) {
        setAmount(amount - n);
    }

    public boolean isEmpty() {
        return this == EMPTY || fluid == Fluids.EMPTY || amount <= 0;
    }

    public DataComponentPatch getComponentsPatch() {
        return components;
    }

    public FluidStack copy() {
        return isEmpty() ? EMPTY : new FluidStack(fluid, amount, components);
    }

    public FluidStack copyWithAmount(int amount) {
        return isEmpty() || amount <= 0 ? EMPTY : new FluidStack(fluid, amount, components);
    }

    public boolean is(Fluid other) {
        return getFluid() == other;
    }

    public boolean is(TagKey<Fluid> tag) {
        Optional<HolderSet.Named<Fluid>> set = BuiltInRegistries.FLUID.get(tag);
        if (set.isEmpty()) return false;
        Fluid f = getFluid();
        for (Holder<Fluid> h : set.get()) if (h.value() == f) return true;
        return false;
    }

    public Component getHoverName() {
        return Component.translatable(getFluidType().getDescriptionId());
    }

    public static boolean isSameFluid(FluidStack a, FluidStack b) {
        return a.getFluid() == b.getFluid();
    }

    public static boolean isSameFluidSameComponents(FluidStack a, FluidStack b) {
        if (!isSameFluid(a, b)) return false;
        return a.isEmpty() && b.isEmpty() || a.components.equals(b.components);
    }

    /** Same fluid, components and amount. */
    public static boolean matches(FluidStack a, FluidStack b) {
        return a == b || a.getAmount() == b.getAmount() && isSameFluidSameComponents(a, b);
    }

    @Override
    public String toString() {
        return getAmount() + " " + BuiltInRegistries.FLUID.getKey(getFluid());
    }
}
