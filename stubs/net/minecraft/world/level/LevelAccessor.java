// Stand-in for net.minecraft.world.level.LevelAccessor (a level seen by block logic): only what the mod calls.
package net.minecraft.world.level;

public interface LevelAccessor extends LevelReader, ScheduledTickAccess {
}
