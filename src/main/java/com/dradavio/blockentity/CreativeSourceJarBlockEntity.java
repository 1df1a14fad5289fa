/*
 * Server-side block entity that pushes 10,000 source into neighbouring blocks once every 20 ticks,
 * and on removal calls its block's removal hook if the block is RemovalAware.
 */
package com.dradavio.blockentity;

import com.dradavio.blocks.RemovalAware;
import com.dradavio.init.ModBlockEntities;
import com.dradavio.system.SourceHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class CreativeSourceJarBlockEntity extends BlockEntity {

    public CreativeSourceJarBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CREATIVE_SOURCE_JAR.get(), pos, state);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, CreativeSourceJarBlockEntity be) {
        // Adding the packed position offsets each jar's firing tick, so jars placed together push
        // on different ticks; the remainder check still fires once per 20 ticks even when the sum
        // is negative.
        if ((level.getGameTime() + pos.asLong()) % 20 == 0) {
            SourceHelper.pushSourceToNeighbours(level, pos, 10_000);
        }
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        // Skipped when the entity has no level to pass to the hook.
        if (level != null && state.getBlock() instanceof RemovalAware r) {
            r.onRemoved(state, level, pos);
        }
    }
}
