package com.dradavio.system;

import com.dradavio.blockentity.PipeBlockEntity;
import com.dradavio.blocks.SnowPipeBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Anything that lives on the atlas network.
 *
 * <p>Every participant states how many channels it takes and, optionally, which neighbours it
 * {@linkplain #canLink links} to.</p>
 */
public interface GolemNode {

    /** Channels this device takes while active; none by default. */
    default int channelCost() {
        return 0;
    }

    /** Channels this device takes while active, given the block's state; defaults to the static cost. */
    default int channelCost(BlockState state) {
        return channelCost();
    }

    /** Channels this node can carry; unlimited ({@link Integer#MAX_VALUE}) by default. */
    default int channelCapacity() {
        // Integer.MAX_VALUE is the unlimited marker at this level; the network shows such nodes
        // with a capacity of -1.
        return Integer.MAX_VALUE;
    }


    /** Whether this block links to {@code neighbour}. Both sides must agree for a connection. */
    default boolean canLink(BlockState neighbour) {
        return true;
    }

    /** As {@link #canLink(BlockState)}, also given this block's own state. */
    default boolean canLink(BlockState seeking, BlockState neighbour) {
        return canLink(neighbour);
    }

    /** As {@link #canLink(BlockState, BlockState)}, told in which direction the neighbour lies. */
    default boolean canLink(BlockState seeking, BlockState neighbour, Direction toNeighbour) {
        return canLink(seeking, neighbour);
    }

    /**
     * Both blocks agree to a connection between them: {@code a} facing {@code b} over {@code dir}.
     * Either side's objection breaks the link.
     */
    static boolean linked(BlockState a, BlockState b, Direction dir) {
        // Each side is asked from its own point of view: a sees b over dir, b sees a over the
        // opposite direction.
        return a.getBlock() instanceof GolemNode na && b.getBlock() instanceof GolemNode nb
                && na.canLink(a, b, dir) && nb.canLink(b, a, dir.getOpposite());
    }

    /**
     * The real connection test: both blocks agree AND no plugged snow pipe sits on either touching
     * face.
     */
    static boolean linked(BlockGetter level, BlockPos posA, BlockState a, BlockPos posB, BlockState b, Direction dir) {
        if (!linked(a, b, dir)) return false;

        // A plugged face is checked on the pipe's own side of the contact, so either pipe can cut
        // the link without the other's agreement.
        if (a.getBlock() instanceof SnowPipeBlock && PipeBlockEntity.plugged(level, posA, dir)) return false;

        return !(b.getBlock() instanceof SnowPipeBlock) || !PipeBlockEntity.plugged(level, posB, dir.getOpposite());
    }
}
