// Stand-in for net.minecraft.world.level.material.Fluids (the vanilla fluids, registered in BuiltInRegistries.FLUID at class init): only what the mod calls.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidType;

public final class Fluids {
    private Fluids() {}

    public static final Fluid EMPTY = register("empty", new Fluid() {
        private final FluidType type = new FluidType(FluidType.Properties.create().descriptionId("block.minecraft.air"));

        @Override
        public FluidType getFluidType() {
            return type;
        }
    });
    public static final FlowingFluid WATER = register("water", new Vanilla("block.minecraft.water", 1000, 0) {
        @Override
        public Item getBucket() {
            return Items.WATER_BUCKET;
        }

        @Override
        protected BlockState createLegacyBlock(FluidState state) {
            return Blocks.WATER.defaultBlockState();
        }
    });
    /**
     * Lava keeps Fluid's createLegacyBlock here, so its block is air, unlike the game, where lava
     * gives the lava block.
     */
    public static final FlowingFluid LAVA = register("lava", new Vanilla("block.minecraft.lava", 3000, 15) {
        @Override
        public Item getBucket() {
            return Items.LAVA_BUCKET;
        }
    });

    private static <T extends Fluid> T register(String path, T fluid) {
        return Registry.register(BuiltInRegistries.FLUID, Identifier.withDefaultNamespace(path), fluid);
    }

    /** A vanilla source fluid; its flowing form is not stood in for. */
    private abstract static class Vanilla extends FlowingFluid {
        private final FluidType type;

        Vanilla(String descriptionId, int density, int light) {
            this.type = new FluidType(FluidType.Properties.create().descriptionId(descriptionId).density(density).lightLevel(light));
        }

        @Override
        public FluidType getFluidType() {
            return type;
        }

        @Override
        protected boolean isSource() {
            return true;
        }

        @Override
        public Fluid getSource() {
            return this;
        }

        @Override
        public Fluid getFlowing() {
            // As a result, isSame matches only the fluid itself, whereas in the game it also
            // matches the separate flowing fluid.
            return this;
        }
    }
}
