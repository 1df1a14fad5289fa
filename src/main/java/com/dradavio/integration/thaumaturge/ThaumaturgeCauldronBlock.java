/*
 * Chooses where an essentia stream attaches to the cauldron. It computes one anchor on the primary
 * face and one on the coolant face, each half a block out from the block centre at mid-height. It
 * then picks whichever anchor is nearer the stream's other end, and also returns a clearance point
 * 0.85 out along that face's direction.
 */
package com.dradavio.integration.thaumaturge;

import com.dradavio.blocks.EssentiaCauldronBlock;
import com.leclowndu93150.thaumaturge.api.essentia.IEssentiaStreamPort;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Cauldron block variant that reports essentia stream anchor points on its primary and coolant sides
 * to Thaumaturge.
 */
final class ThaumaturgeCauldronBlock extends EssentiaCauldronBlock implements IEssentiaStreamPort {
    ThaumaturgeCauldronBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    public IEssentiaStreamPort.StreamPort essentiaStreamPort(BlockGetter level, BlockPos pos, BlockState state,
                                                             net.minecraft.world.phys.Vec3 otherEnd, boolean incoming) {
        // Anchors are computed from the position that baseOf returns, not from the queried
        // position.
        pos = baseOf(pos, state);
        Direction facing = state.getValue(FACING);
        Direction left = primarySide(facing);
        Direction right = coolantSide(facing);
        net.minecraft.world.phys.Vec3 center = new net.minecraft.world.phys.Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        // Only the horizontal step is used, so a side facing east gives centre + (0.5, 0, 0),
        // exactly on the face.
        net.minecraft.world.phys.Vec3 leftAnchor = center.add(left.getStepX() * 0.5, 0.0, left.getStepZ() * 0.5);
        net.minecraft.world.phys.Vec3 rightAnchor = center.add(right.getStepX() * 0.5, 0.0, right.getStepZ() * 0.5);
        // Attach to whichever side port is nearer the other end of the stream.
        boolean useLeft = otherEnd == null || otherEnd.distanceToSqr(leftAnchor) <= otherEnd.distanceToSqr(rightAnchor);
        Direction chosen = useLeft ? left : right;
        net.minecraft.world.phys.Vec3 anchor = useLeft ? leftAnchor : rightAnchor;
        // At 0.85 from centre, the clearance point sits 0.35 beyond the face.
        net.minecraft.world.phys.Vec3 clearance = center.add(chosen.getStepX() * 0.85, 0.0, chosen.getStepZ() * 0.85);
        return new IEssentiaStreamPort.StreamPort(anchor, clearance);
    }
}
