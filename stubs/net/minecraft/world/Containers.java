// Stand-in for net.minecraft.world.Containers (dropping container contents into the world): only what the mod calls.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class Containers {
    private Containers() {
    }

    /** Drops every slot's stack at the block (the stacks are split off, leaving the slots empty). */
    public static void dropContents(Level level, BlockPos pos, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++)
            dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, container.getItem(i));
    }

    /** Spawns the whole stack as one item entity at (x, y, z); the given stack is emptied. */
    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        if (stack.isEmpty()) return;
        // One entity, no jitter; the game spawns random 10-30 item pieces.
        level.addFreshEntity(new ItemEntity(level, x, y, z, stack.split(stack.getCount())));
    }
}
