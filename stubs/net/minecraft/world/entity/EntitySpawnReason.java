// Stand-in for net.minecraft.world.entity.EntitySpawnReason (why an entity is made): only what the mod calls.
package net.minecraft.world.entity;

public enum EntitySpawnReason { NATURAL, SPAWNER, SPAWN_ITEM_USE, COMMAND, EVENT, LOAD, TRIGGERED }
