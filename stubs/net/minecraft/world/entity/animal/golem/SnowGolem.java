// Stand-in for net.minecraft.world.entity.animal.golem.SnowGolem (the snow golem): only what the mod calls.
package net.minecraft.world.entity.animal.golem;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SnowGolem extends AbstractGolem {
    public SnowGolem(EntityType<? extends SnowGolem> type, Level level) { super(type, level); }
}
