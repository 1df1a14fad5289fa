// Stand-in for net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent (mod-bus event where capability providers are registered): only what the mod calls.
package net.neoforged.neoforge.capabilities;

import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterCapabilitiesEvent extends Event implements IModBusEvent {
    /** NeoForge's own providers (buckets) are registered first, as the host does before any mod listener. */
    public RegisterCapabilitiesEvent() {
        CapabilityHooks.registerVanillaProviders(this);
    }

    public <T, C> void registerBlock(BlockCapability<T, C> capability, IBlockCapabilityProvider<T, C> provider, Block... blocks) {
        // An empty blocks array registers nothing here, whereas NeoForge throws.
        for (Block b : blocks) capability.register(provider, b);
    }

    @SuppressWarnings("unchecked")
    public <T, C, BE extends BlockEntity> void registerBlockEntity(BlockCapability<T, C> capability, BlockEntityType<BE> type,
                                                                   ICapabilityProvider<? super BE, C, T> provider) {
        capability.register((be, ctx) -> ((ICapabilityProvider<BE, C, T>) provider).getCapability((BE) be, ctx), type);
    }

    public <T, C> void registerItem(ItemCapability<T, C> capability, ICapabilityProvider<net.minecraft.world.item.ItemStack, C, T> provider,
                                    ItemLike... items) {
        // Likewise, no items gives no error here, unlike NeoForge.
        for (ItemLike i : items) capability.register(provider, i.asItem());
    }
}
