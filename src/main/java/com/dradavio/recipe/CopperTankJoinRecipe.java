/*
 * Merges two or more copper tank items in a crafting grid into one tank item that holds their
 * summed capacity and fluid. join does all the checking and building, and matches and assemble
 * both call it, so a grid matches exactly when join yields a non-empty stack. Having no data, the
 * recipe uses one shared INSTANCE with unit codecs.
 */
package com.dradavio.recipe;

import com.dradavio.blockentity.CopperTankBlockEntity;
import com.dradavio.init.ModRecipes;
import com.mojang.serialization.MapCodec;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.SimpleFluidContent;

/** Joins 2+ copper tanks into one (see {@link com.dradavio.items.CopperTankItem}); fluid-matched. */
public class CopperTankJoinRecipe extends CustomRecipe {

    public static final CopperTankJoinRecipe INSTANCE = new CopperTankJoinRecipe();

    public static final RecipeSerializer<CopperTankJoinRecipe> SERIALIZER = new RecipeSerializer<>(
            MapCodec.unit(INSTANCE), StreamCodec.unit(INSTANCE));

    /** The joined tank the grid describes, or empty. */
    public static ItemStack join(CraftingInput input) {
        int tanks = 0;
        // Capacity and fluid are summed as longs, so large totals are compared against
        // MAX_CAPACITY before being cast to int.
        long capacity = 0;
        long fluidAmount = 0;
        FluidStack fluid = FluidStack.EMPTY;
        for (int i = 0; i < input.size(); i++) {
            ItemStack s = input.getItem(i);
            if (s.isEmpty()) continue;
            // Any non-tank item in the grid cancels the join.
            if (!(s.getItem() instanceof com.dradavio.items.CopperTankItem)) return ItemStack.EMPTY;
            tanks++;
            capacity += com.dradavio.items.CopperTankItem.capacity(s);
            FluidStack f = com.dradavio.items.CopperTankItem.fluid(s);
            if (!f.isEmpty()) {
                if (fluid.isEmpty()) {
                    // The fluid type and its components come from the first filled tank. Copying
                    // keeps the later setAmount from changing the stack returned for that tank.
                    fluid = f.copy();
                    fluidAmount = f.getAmount();
                } else if (FluidStack.isSameFluidSameComponents(fluid, f)) {
                    fluidAmount += f.getAmount();
                } else {
                    return ItemStack.EMPTY;
                }
            }
        }
        // Worked case: an empty 4000 tank plus an 8000 tank holding 3000 water gives a capacity of
        // 12000 with 3000 water, as long as 12000 does not exceed MAX_CAPACITY. A single tank is
        // rejected here.
        if (tanks < 2 || capacity <= 0 || capacity > CopperTankBlockEntity.MAX_CAPACITY || fluidAmount > capacity) return ItemStack.EMPTY;
        ItemStack result = new ItemStack(com.dradavio.init.ModBlocks.COPPER_TANK.get());
        result.set(com.dradavio.init.ModDataComponents.TANK_CAPACITY.get(), (int) capacity);
        // A join of only empty tanks leaves TANK_FLUID unset on the result.
        if (!fluid.isEmpty()) {
            fluid.setAmount((int) fluidAmount);
            result.set(com.dradavio.init.ModDataComponents.TANK_FLUID.get(), SimpleFluidContent.copyOf(fluid));
        }
        return result;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        return !join(input).isEmpty();
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        return join(input);
    }

    @Override
    public RecipeSerializer<CopperTankJoinRecipe> getSerializer() {
        return ModRecipes.COPPER_TANK_JOIN.get();
    }
}
