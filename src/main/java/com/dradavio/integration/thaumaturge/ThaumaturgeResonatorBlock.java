/*
 * Marks the resonator as an infusion stabiliser at every position, worth a constant 0.25. It
 * reports the block instance itself as its stabiliser identity.
 */
package com.dradavio.integration.thaumaturge;

import com.dradavio.blocks.EternalFrostResonatorBlock;
import com.leclowndu93150.thaumaturge.api.infusion.IInfusionStabiliser;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Resonator variant that always stabilises infusions by a fixed amount.
 */
final class ThaumaturgeResonatorBlock extends EternalFrostResonatorBlock implements IInfusionStabiliser {
    private static final float STABILIZATION = 0.25F;

    ThaumaturgeResonatorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * Level and position are ignored, so neither placement nor neighbours can change the result.
     */
    public boolean canStabiliseInfusion(Level level, BlockPos pos) {
        return true;
    }

    public float getStabilizationAmount(Level level, BlockPos pos) {
        return STABILIZATION;
    }

    public Block stabiliserIdentity(Level level, BlockPos pos) {
        return this;
    }
}
