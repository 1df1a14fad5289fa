// Stand-in for net.minecraft.world.entity.animal.golem.CopperGolem (the copper golem): only what the mod calls.
package net.minecraft.world.entity.animal.golem;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class CopperGolem extends AbstractGolem {
    public CopperGolem(EntityType<? extends CopperGolem> type, Level level) { super(type, level); }
}
