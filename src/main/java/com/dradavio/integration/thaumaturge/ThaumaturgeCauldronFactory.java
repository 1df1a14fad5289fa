package com.dradavio.integration.thaumaturge;

import com.dradavio.blocks.EssentiaCauldronBlock;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Constructs the Thaumaturge-aware cauldron block. Only called from {@link ThaumaturgeCompat} once
 * Thaumaturge is loaded, so {@link ThaumaturgeCauldronBlock} is never loaded without it.
 */
final class ThaumaturgeCauldronFactory {
    private ThaumaturgeCauldronFactory() {
    }

    /**
     * Only reached when Thaumaturge is loaded; calling it otherwise would load Thaumaturge
     * interfaces.
     */
    static EssentiaCauldronBlock create(BlockBehaviour.Properties properties) {
        return new ThaumaturgeCauldronBlock(properties);
    }
}
