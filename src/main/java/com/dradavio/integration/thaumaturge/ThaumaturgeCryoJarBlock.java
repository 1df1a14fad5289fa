/*
 * Reports an infusion stabiliser only when a chain of checks all pass. The block must be this
 * block, the lower half and the SUPER form. Its block entity must be present and not removed, with
 * a live owner whose available() is positive. It must not be the cell at the owner's (+1, same Y,
 * +1) position, and an infusion altar must be found above the owner. getStabilizationAmount reruns
 * the whole check and gives 0.365 or 0.
 */
package com.dradavio.integration.thaumaturge;

import com.dradavio.blockentity.CryoJarBlockEntity;
import com.dradavio.blocks.CryoJarBlock;
import com.dradavio.blocks.JarForm;
import com.leclowndu93150.thaumaturge.api.infusion.IInfusionStabiliser;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * Cryo jar variant that stabilises infusions while it is the lower half of a super-jar cell whose
 * owning reactor has charge available and sits below an infusion altar.
 */
final class ThaumaturgeCryoJarBlock extends CryoJarBlock implements IInfusionStabiliser {
    private static final float REACTOR_STABILIZATION = 0.365F;

    ThaumaturgeCryoJarBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    public boolean canStabiliseInfusion(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!state.is(this)
                || state.getValue(HALF) != DoubleBlockHalf.LOWER
                || state.getValue(FORM) != JarForm.SUPER) return false;
        // The owner is read from this cell's block entity, so a cell whose owner link is missing
        // or points to a removed entity never stabilises.
        if (!(level.getBlockEntity(pos) instanceof CryoJarBlockEntity cell) || cell.isRemoved()) return false;
        CryoJarBlockEntity owner = cell.owner();
        if (owner == null || owner.isRemoved() || owner.available() <= 0) return false;
        BlockPos controllerPos = owner.getBlockPos();
        // The cell at the controller's +1,+1 corner never counts as a stabiliser.
        if (pos.getX() == controllerPos.getX() + 1
                && pos.getY() == controllerPos.getY()
                && pos.getZ() == controllerPos.getZ() + 1) return false;
        // Example: with the controller at (10,64,10), the cell at (11,64,11) is excluded, but
        // (10,64,11) passes on to this altar lookup.
        return ThaumaturgeCompat.infusionAltarOffsetAboveReactor(level, controllerPos) > 0;
    }

    public float getStabilizationAmount(Level level, BlockPos pos) {
        return canStabiliseInfusion(level, pos) ? REACTOR_STABILIZATION : 0.0F;
    }

    public Block stabiliserIdentity(Level level, BlockPos pos) {
        return this;
    }
}
