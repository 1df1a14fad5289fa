// Stand-in for net.minecraft.world.entity.item.FallingBlockEntity (a block falling as an entity): only what the mod calls.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class FallingBlockEntity extends Entity {
    private BlockState blockState = Blocks.AIR.defaultBlockState();

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) { super(type, level); }

    public FallingBlockEntity(Level level, double x, double y, double z, BlockState state) {
        super(EntityType.FALLING_BLOCK, level);
        setPos(x, y, z);
        this.blockState = state;
    }

    public BlockState getBlockState() { return blockState; }
}
