// Stand-in for net.minecraft.world.entity.item.ItemEntity (an item stack lying in the level): only what the mod calls.
package net.minecraft.world.entity.item;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;
    @Nullable
    private UUID target;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        super(EntityType.ITEM, level);
        setPos(x, y, z);
        setItem(stack);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(level, x, y, z, stack);
        setDeltaMovement(dx, dy, dz);
    }

    /** Only this player may pick the item up (null: anyone). */
    public void setTarget(@Nullable UUID target) { this.target = target; }

    public ItemStack getItem() { return item; }

    public void setItem(ItemStack stack) { this.item = stack; }

    public int getAge() { return age; }

    public void setPickUpDelay(int ticks) { this.pickupDelay = ticks; }

    public void setDefaultPickUpDelay() { this.pickupDelay = 10; }

    public void setNoPickUpDelay() { this.pickupDelay = 0; }

    /**
     * Ages; once the pickup delay is over, a player (the target only, if one is set) touching it takes what fits into
     * the inventory; an emptied stack or one older than five minutes goes away.
     */
    @Override
    public void tick() {
        super.tick();
        // Vanilla never counts down a delay of 32767; here it runs out like any other.
        if (pickupDelay > 0) pickupDelay--;
        age++;
        if (!level().isClientSide() && pickupDelay == 0 && !item.isEmpty()) {
            AABB reach = getBoundingBox().inflate(1.0, 0.5, 1.0);
            for (Player p : level().getEntitiesOfClass(Player.class, reach)) {
                if (p.isSpectator() || !p.isAlive() || (target != null && !target.equals(p.getUUID()))) continue;
                p.getInventory().add(item);
                if (item.isEmpty()) break;
            }
        }
        if (item.isEmpty() || age >= 6000) discard();
    }
}
