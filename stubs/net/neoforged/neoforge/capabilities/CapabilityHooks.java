// Stand-in for net.neoforged.neoforge.capabilities.CapabilityHooks (NeoForge's own capability registrations, made before the mod's): only what the host needs.
package net.neoforged.neoforge.capabilities;

import com.klikli_dev.occultism.registry.OccultismBlocks;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.Container;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.transfer.fluid.BucketResourceHandler;
import net.neoforged.neoforge.transfer.item.VanillaContainerWrapper;
import net.neoforged.neoforge.transfer.item.WorldlyContainerWrapper;

public final class CapabilityHooks {
    private static boolean registered;

    private CapabilityHooks() {}

    /**
     * The vanilla providers NeoForge registers itself, once: the buckets' fluid handler, and an item handler on every
     * vanilla block entity type that is a container (a side of a WorldlyContainer, else the whole container).
     */
    public static synchronized void registerVanillaProviders(RegisterCapabilitiesEvent event) {
        if (registered) return;
        registered = true;
        event.registerItem(Capabilities.Fluid.ITEM, (stack, access) -> new BucketResourceHandler(access),
                Items.BUCKET, Items.WATER_BUCKET, Items.LAVA_BUCKET);
        for (BlockEntityType<?> type : BuiltInRegistries.BLOCK_ENTITY_TYPE) {
            Identifier id = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type);
            if (id == null || !id.getNamespace().equals("minecraft")) continue;
            event.registerBlockEntity(Capabilities.Item.BLOCK, type, (be, side) -> {
                if (be instanceof WorldlyContainer wc && side != null) return new WorldlyContainerWrapper(wc, side);
                return be instanceof Container c ? VanillaContainerWrapper.of(c) : null;
            });
        }
        // the stood-in mods' own providers
        OccultismBlocks.registerCapabilities(event);
    }
}
