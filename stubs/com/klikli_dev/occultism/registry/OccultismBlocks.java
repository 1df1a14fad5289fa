// Stand-in host side of Occultism's storage blocks: occultism:storage_controller and occultism:stable_wormhole with their
// block entity types, registered at class init; their item handlers (a wormhole answers with its linked controller's).
package com.klikli_dev.occultism.registry;

import com.klikli_dev.occultism.common.block.storage.StableWormholeBlock;
import com.klikli_dev.occultism.common.block.storage.StorageControllerBlock;
import com.klikli_dev.occultism.common.blockentity.StableWormholeBlockEntity;
import com.klikli_dev.occultism.common.blockentity.StorageControllerBlockEntity;
import com.klikli_dev.occultism.api.common.data.GlobalBlockPos;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.transfer.item.VanillaContainerWrapper;

public final class OccultismBlocks {
    /**
     * Each block and block entity type goes straight into the built-in registries as soon as this
     * class loads, unlike Occultism, which registers them through NeoForge deferred registers
     * during the registration events. Vanilla throws when something is registered into a frozen
     * registry, so this class must first be loaded before the built-in registries freeze.
     */
    public static final Supplier<Block> STORAGE_CONTROLLER = block("storage_controller", StorageControllerBlock::new);
    public static final Supplier<Block> STABLE_WORMHOLE = block("stable_wormhole", StableWormholeBlock::new);
    public static final Supplier<BlockEntityType<StorageControllerBlockEntity>> STORAGE_CONTROLLER_TYPE =
            type("storage_controller", new BlockEntityType<>(StorageControllerBlockEntity::new, STORAGE_CONTROLLER.get()));
    public static final Supplier<BlockEntityType<StableWormholeBlockEntity>> STABLE_WORMHOLE_TYPE =
            type("stable_wormhole", new BlockEntityType<>(StableWormholeBlockEntity::new, STABLE_WORMHOLE.get()));

    private OccultismBlocks() {
    }

    /** Host side: the storage blocks' item handlers, registered with the host's own providers. */
    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(Capabilities.Item.BLOCK, STORAGE_CONTROLLER_TYPE.get(),
                (be, side) -> VanillaContainerWrapper.of(be.items));
        event.registerBlockEntity(Capabilities.Item.BLOCK, STABLE_WORMHOLE_TYPE.get(), (be, side) -> {
            GlobalBlockPos link = be.getLinkedStorageControllerPosition();
            if (link == null || be.getLevel() == null || !link.getDimensionKey().equals(be.getLevel().dimension())
                    || !be.getLevel().isLoaded(link.getPos())) return null;
            return be.getLevel().getBlockEntity(link.getPos()) instanceof StorageControllerBlockEntity c
                    ? VanillaContainerWrapper.of(c.items) : null;
        });
    }

    private static Supplier<Block> block(String name, Function<BlockBehaviour.Properties, Block> factory) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("occultism", name));
        Block b = Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(BlockBehaviour.Properties.of().setId(key)));
        return () -> b;
    }

    private static <T extends BlockEntityType<?>> Supplier<T> type(String name, T type) {
        Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, Identifier.fromNamespaceAndPath("occultism", name), type);
        return () -> type;
    }
}
