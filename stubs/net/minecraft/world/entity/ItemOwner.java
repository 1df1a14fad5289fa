// Stand-in for net.minecraft.world.entity.ItemOwner (an entity or block that holds an item stack): only what the mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public interface ItemOwner {
    Level level();

    Vec3 position();
}
