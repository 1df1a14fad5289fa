// Stand-in for net.neoforged.neoforge.capabilities.Capabilities (the built-in capabilities): only what the mod calls.
package net.neoforged.neoforge.capabilities;

import org.jetbrains.annotations.Nullable;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.item.ItemResource;

public final class Capabilities {
    private Capabilities() {}

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> Class<T> cls(Class<?> c) { return (Class<T>) (Class) c; }

    public static final class Item {
        public static final BlockCapability<ResourceHandler<ItemResource>, @Nullable Direction> BLOCK =
                BlockCapability.createSided(Identifier.fromNamespaceAndPath("neoforge", "item_handler"), cls(ResourceHandler.class));
        public static final ItemCapability<ResourceHandler<ItemResource>, ItemAccess> ITEM =
                ItemCapability.create(Identifier.fromNamespaceAndPath("neoforge", "item_handler"), cls(ResourceHandler.class), ItemAccess.class);

        private Item() {}
    }

    public static final class Fluid {
        public static final BlockCapability<ResourceHandler<FluidResource>, @Nullable Direction> BLOCK =
                BlockCapability.createSided(Identifier.fromNamespaceAndPath("neoforge", "fluid_handler"), cls(ResourceHandler.class));
        public static final ItemCapability<ResourceHandler<FluidResource>, ItemAccess> ITEM =
                ItemCapability.create(Identifier.fromNamespaceAndPath("neoforge", "fluid_handler"), cls(ResourceHandler.class), ItemAccess.class);

        private Fluid() {}
    }
}
