/*
 * Sets up AbstractTerminalBlock for its crafting variant: the grid is switched on, the menu title
 * gets its own translation key, and the codec rebuilds the block from Properties.
 */
package com.dradavio.blocks;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** The Crafting Terminal. The analog terminal with a crafting grid. */
public class CraftingTerminalBlock extends AbstractTerminalBlock {

    /**
     * simpleCodec needs only the Properties constructor.
     */
    public static final MapCodec<CraftingTerminalBlock> CODEC = simpleCodec(CraftingTerminalBlock::new);

    public CraftingTerminalBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected boolean hasCraftingGrid() {
        return true;
    }

    @Override
    protected String menuTitleKey() {
        return "gui.golem_logix.title.crafting_terminal";
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }
}
