package com.dradavio.blocks;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** The hollow golem head: a plain decorative block, placed through its own item. */
public class HollowGolemHeadBlock extends Block {

    public HollowGolemHeadBlock(BlockBehaviour.Properties properties) {
        // noOcclusion stops neighbouring blocks from culling the faces they share with this block.
        super(properties.sound(SoundType.COPPER).strength(2.0F).noOcclusion());
    }
}
