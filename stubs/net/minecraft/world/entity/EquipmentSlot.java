// Stand-in for net.minecraft.world.entity.EquipmentSlot (hand and armour slots): only what the mod calls.
package net.minecraft.world.entity;

public enum EquipmentSlot { MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD }
