/*
 * Configures AbstractBusBlock as an export bus whose device is BusLinks.Device.NOZZLE, and
 * supplies its codec.
 */
package com.dradavio.blocks;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The injector export bus: an export bus ({@link #isExportBus()}) whose
 * device is a nozzle.
 */
public class InjectorExportBusBlock extends AbstractBusBlock {

    /**
     * Built from the properties constructor.
     */
    public static final MapCodec<InjectorExportBusBlock> CODEC = simpleCodec(InjectorExportBusBlock::new);

    public InjectorExportBusBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected boolean isExportBus() {
        // A constant, so every state of this block acts as an export bus.
        return true;
    }

    @Override
    protected BusLinks.Device device() {
        return BusLinks.Device.NOZZLE;
    }

    @Override
    protected MapCodec<? extends DirectionalBlock> codec() {
        return CODEC;
    }
}
