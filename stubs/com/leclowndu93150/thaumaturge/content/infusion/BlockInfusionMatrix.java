// Stand-in for com.leclowndu93150.thaumaturge.content.infusion.BlockInfusionMatrix (the infusion altar's matrix block): only what the mod reaches.
package com.leclowndu93150.thaumaturge.content.infusion;

import net.minecraft.world.level.block.Block;

public class BlockInfusionMatrix extends Block {
    public BlockInfusionMatrix(Properties properties) {
        super(properties);
    }
}
