// Stand-in for net.minecraft.world.level.block.Mirror (a reflection across a horizontal axis): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE,
    /** Swaps north and south. */
    LEFT_RIGHT,
    /** Swaps east and west. */
    FRONT_BACK;

    private boolean flips(Direction direction) {
        return this == LEFT_RIGHT && direction.getAxis() == Direction.Axis.Z
                || this == FRONT_BACK && direction.getAxis() == Direction.Axis.X;
    }

    public Direction mirror(Direction direction) {
        return flips(direction) ? direction.getOpposite() : direction;
    }

    public Rotation getRotation(Direction direction) {
        return flips(direction) ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }
}
