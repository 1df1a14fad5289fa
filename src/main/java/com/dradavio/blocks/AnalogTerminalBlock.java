/*
 * Supplies the concrete terminal without a crafting grid, giving its title key and the codec
 * returned by codec().
 */
package com.dradavio.blocks;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** The Analog Terminal. No crafting grid. */
public class AnalogTerminalBlock extends AbstractTerminalBlock {

    /**
     * The codec rebuilds the block from its properties alone, through the single-argument
     * constructor.
     */
    public static final MapCodec<AnalogTerminalBlock> CODEC = simpleCodec(AnalogTerminalBlock::new);

    public AnalogTerminalBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected boolean hasCraftingGrid() {
        return false;
    }

    @Override
    protected String menuTitleKey() {
        return "gui.golem_logix.title.analog_terminal";
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }
}
