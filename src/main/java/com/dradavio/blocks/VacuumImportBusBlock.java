/*
 * Configures the shared bus block as an import bus whose device is a funnel, adding only those two
 * answers and its codec.
 */
package com.dradavio.blocks;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.DirectionalBlock;

/**
 * An import {@link AbstractBusBlock} whose attached device is a funnel.
 */
public class VacuumImportBusBlock extends AbstractBusBlock {

    /**
     * Rebuilds the block from its properties through the constructor; codec returns it.
     */
    public static final MapCodec<VacuumImportBusBlock> CODEC = simpleCodec(VacuumImportBusBlock::new);

    public VacuumImportBusBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected boolean isExportBus() {
        return false;
    }

    @Override
    protected BusLinks.Device device() {
        return BusLinks.Device.FUNNEL;
    }

    @Override
    protected MapCodec<? extends DirectionalBlock> codec() {
        return CODEC;
    }
}
