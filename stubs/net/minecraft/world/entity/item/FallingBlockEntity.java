// Stand-in for net.minecraft.world.entity.item.FallingBlockEntity (a block falling as an entity): only what the mod calls.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class FallingBlockEntity extends Entity {
    private BlockState blockState = Blocks.AIR.defaultBlockState();
    private double fallDistance;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) { super(type, level); }

    public FallingBlockEntity(Level level, double x, double y, double z, BlockState state) {
        super(EntityType.FALLING_BLOCK, level);
        setPos(x, y, z);
        this.blockState = state;
    }

    public BlockState getBlockState() { return blockState; }

    /** Falls with gravity; on the first non-replaceable block below it lands: an anvil hurts what it lands in, the block is set. */
    @Override
    public void tick() {
        super.tick();
        if (blockState.isAir()) { discard(); return; }
        // Only vertical speed changes here, with no drag, while Minecraft also moves the block
        // sideways and scales its motion by 0.98 each tick.
        setDeltaMovement(getDeltaMovement().add(0.0, -0.04, 0.0));
        double ny = getY() + getDeltaMovement().y;
        BlockPos floor = BlockPos.containing(getX(), ny, getZ());
        if (!level().isInWorldBounds(floor)) { discard(); return; }
        if (level().getBlockState(floor).canBeReplaced()) {
            fallDistance += getY() - ny;
            setPos(getX(), ny, getZ());
            return;
        }
        fallDistance += getY() - (floor.getY() + 1);
        setPos(getX(), floor.getY() + 1, getZ());
        land(floor.above());
    }

    private void land(BlockPos at) {
        int over = (int) Math.ceil(fallDistance - 1.0);
        if (over > 0 && blockState.getBlock() instanceof AnvilBlock && level() instanceof ServerLevel sl) {
            DamageSource source = new DamageSource(DamageTypes.FALLING_ANVIL, this, null);
            float damage = Math.min(over * 2.0F, 40.0F);
            for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class, getBoundingBox(), LivingEntity::isAlive)) e.hurtServer(sl, source, damage);
        }
        // If the spot can't take the block, it just vanishes here, while Minecraft may drop it as
        // an item.
        if (!isRemoved() && level().getBlockState(at).canBeReplaced()) level().setBlock(at, blockState, 3);
        discard();
    }
}
