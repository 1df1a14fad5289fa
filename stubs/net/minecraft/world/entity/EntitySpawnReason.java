// Stand-in for net.minecraft.world.entity.EntitySpawnReason (why an entity is made): only what the mod calls.
package net.minecraft.world.entity;

public enum EntitySpawnReason { COMMAND, EVENT, LOAD }
