// Stand-in for net.neoforged.neoforge.fluids.FluidType (shared properties of a fluid kind): only what the mod calls.
package net.neoforged.neoforge.fluids;

import net.minecraft.world.item.ItemStack;

public class FluidType {
    private final String descriptionId;
    private final int lightLevel;
    private final int density;

    public FluidType(Properties properties) {
        this.descriptionId = properties.descriptionId;
        this.lightLevel = properties.lightLevel;
        this.density = properties.density;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public int getLightLevel(FluidStack stack) {
        return lightLevel;
    }

    public boolean isLighterThanAir() {
        return density <= 0;
    }

    /** A filled bucket of the stack's fluid, or empty when the fluid has no bucket. */
    public ItemStack getBucket(FluidStack stack) {
        return new ItemStack(stack.getFluid().getBucket());
    }

    public static final class Properties {
        /**
         * Fixed here; NeoForge derives an unset id from the type's registry name.
         */
        private String descriptionId = "fluid_type.unknown";
        private int lightLevel;
        private int density = 1000;

        private Properties() {}

        public static Properties create() {
            return new Properties();
        }

        public Properties descriptionId(String id) { this.descriptionId = id; return this; }
        public Properties lightLevel(int level) { this.lightLevel = level; return this; }
        public Properties density(int density) { this.density = density; return this; }
        /**
         * These six setters ignore their argument here, unlike NeoForge, which stores each value.
         */
        public Properties viscosity(int viscosity) { return this; }
        public Properties temperature(int temperature) { return this; }
        public Properties canConvertToSource(boolean can) { return this; }
        public Properties canPushEntity(boolean can) { return this; }
        public Properties canSwim(boolean can) { return this; }
        public Properties canDrown(boolean can) { return this; }
    }
}
