// Stand-in for net.minecraft.world.level.GameType (survival, creative, ...): only what the mod calls.
package net.minecraft.world.level;

/**
 * No ADVENTURE here, unlike the library.
 */
public enum GameType { SURVIVAL, CREATIVE, SPECTATOR }
