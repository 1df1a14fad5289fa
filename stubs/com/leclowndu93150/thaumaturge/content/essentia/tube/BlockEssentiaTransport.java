// Stand-in for com.leclowndu93150.thaumaturge.content.essentia.tube.BlockEssentiaTransport (an essentia tube block): only
// what the mod calls. Nothing here reads a tube's connections, so refreshConnections keeps none.
package com.leclowndu93150.thaumaturge.content.essentia.tube;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class BlockEssentiaTransport extends Block {
    public BlockEssentiaTransport(Properties properties) {
        super(properties);
    }

    public static void refreshConnections(Level level, BlockPos pos) {
    }
}
