// Stand-in for net.minecraft.world.entity.boss.wither.WitherBoss (the wither): only what the mod calls.
package net.minecraft.world.entity.boss.wither;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class WitherBoss extends Mob {
    private int invulnerableTicks;

    public WitherBoss(EntityType<? extends WitherBoss> type, Level level) { super(type, level); }

    /** Starts the spawn countdown (220 ticks when summoned). */
    public void makeInvulnerable() { invulnerableTicks = 220; }

    public int getInvulnerableTicks() { return invulnerableTicks; }

    @Override
    public void tick() {
        super.tick();
        if (invulnerableTicks > 0) invulnerableTicks--;
    }
}
