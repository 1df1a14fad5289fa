package com.dradavio.integration.thaumaturge;

import com.dradavio.blocks.CryoJarBlock;
import com.dradavio.blocks.EternalFrostResonatorBlock;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Small construction boundary for the thaumaturge-called stabiliser subclasses. The facade is the
 * only caller, after verifying thaumaturge is present.
 */
final class ThaumaturgeStabiliserFactory {
    private ThaumaturgeStabiliserFactory() {
    }

    /**
     * Only the facade calls this, after checking that Thaumaturge is loaded, so these subclasses
     * never load without it.
     */
    static EternalFrostResonatorBlock createResonator(BlockBehaviour.Properties properties) {
        return new ThaumaturgeResonatorBlock(properties);
    }

    static CryoJarBlock createCryoJar(BlockBehaviour.Properties properties) {
        return new ThaumaturgeCryoJarBlock(properties);
    }
}
