/*
 * Declares the cryo source fluid through two deferred registers in the golem_logix namespace: one
 * for the fluid type that carries its physical settings, and one for the still and flowing fluids.
 * Nothing is built until the registers fire, and at that point each supplier runs. The two fluids
 * then find the type and each other through properties(), which passes holders instead of finished
 * objects, so the references between them resolve lazily.
 */
package com.dradavio.init;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.BaseFlowingFluid;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Registers the cryo source fluid type, its source fluid and its flowing form.
 */
public final class ModFluids {

    public static final DeferredRegister<FluidType> FLUID_TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.FLUID_TYPES, "golem_logix");

    public static final DeferredRegister<Fluid> FLUIDS =
            DeferredRegister.create(Registries.FLUID, "golem_logix");

    public static final DeferredHolder<FluidType, FluidType> CRYO_SOURCE_TYPE = FLUID_TYPES.register("cryo_source",
            () -> new FluidType(FluidType.Properties.create()
                    .descriptionId("fluid_type.golem_logix.cryo_source")
                    .lightLevel(10).density(800).viscosity(600).temperature(160)
                    .canConvertToSource(false)
                    .canPushEntity(false).canSwim(false).canDrown(false)));

    /**
     * Adds one gray, translated hint line to the tooltip of this fluid's stacks; the flowing form
     * is built without this override.
     */
    public static final DeferredHolder<Fluid, BaseFlowingFluid.Source> CRYO_SOURCE =
            FLUIDS.register("cryo_source", () -> new BaseFlowingFluid.Source(properties()) {
                public void appendHoverText(FluidStack stack, Item.TooltipContext ctx,
                                            TooltipDisplay display,
                                            Consumer<Component> tooltip, TooltipFlag flag) {
                    tooltip.accept(Component.translatable("fluid.golem_logix.cryo_source.hint")
                            .withStyle(ChatFormatting.GRAY));
                }
            });

    public static final DeferredHolder<Fluid, BaseFlowingFluid.Flowing> CRYO_SOURCE_FLOWING =
            FLUIDS.register("flowing_cryo_source", () -> new BaseFlowingFluid.Flowing(properties()));

    /** Shared properties for both the source and flowing forms. */
    private static BaseFlowingFluid.Properties properties() {
        // Called once for each fluid, so the source and flowing forms each get their own
        // Properties instance with the same three links. It runs inside the register suppliers,
        // after every static holder in this class has been assigned.
        return new BaseFlowingFluid.Properties(CRYO_SOURCE_TYPE, CRYO_SOURCE, CRYO_SOURCE_FLOWING);
    }

    private ModFluids() {}
}
