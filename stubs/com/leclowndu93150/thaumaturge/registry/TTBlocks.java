// Stand-in host side of Thaumaturge's blocks the mod looks for: thaumaturge:infusion_matrix and thaumaturge:essentia_tube,
// registered at class init.
package com.leclowndu93150.thaumaturge.registry;

import com.leclowndu93150.thaumaturge.content.essentia.tube.BlockEssentiaTransport;
import com.leclowndu93150.thaumaturge.content.infusion.BlockInfusionMatrix;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class TTBlocks {
    public static final Supplier<Block> INFUSION_MATRIX = block("infusion_matrix", BlockInfusionMatrix::new);
    public static final Supplier<Block> ESSENTIA_TUBE = block("essentia_tube", BlockEssentiaTransport::new);

    private TTBlocks() {
    }

    private static Supplier<Block> block(String name, Function<BlockBehaviour.Properties, Block> factory) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("thaumaturge", name));
        Block b = Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(BlockBehaviour.Properties.of().setId(key)));
        return () -> b;
    }
}
