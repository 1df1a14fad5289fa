// Stand-in for com.leclowndu93150.thaumaturge.api.essentia.IEssentiaStreamPort (a block telling where an essentia stream
// attaches to it): only what the mod implements.
package com.leclowndu93150.thaumaturge.api.essentia;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public interface IEssentiaStreamPort {
    record StreamPort(Vec3 anchor, Vec3 clearance) {}

    StreamPort essentiaStreamPort(BlockGetter level, BlockPos pos, BlockState state, Vec3 otherEnd, boolean incoming);
}
