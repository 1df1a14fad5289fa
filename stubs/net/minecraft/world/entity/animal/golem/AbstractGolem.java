// Stand-in for net.minecraft.world.entity.animal.golem.AbstractGolem (the golems' common base): only what the mod calls.
package net.minecraft.world.entity.animal.golem;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public abstract class AbstractGolem extends Mob {
    protected AbstractGolem(EntityType<? extends AbstractGolem> type, Level level) { super(type, level); }
}
