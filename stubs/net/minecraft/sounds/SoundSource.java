// Stand-in for net.minecraft.sounds.SoundSource (the volume category of a sound): only what the mod calls.
package net.minecraft.sounds;

/**
 * Only three of the game's categories, so ordinals differ from the game's enum.
 */
public enum SoundSource {
    BLOCKS, HOSTILE, PLAYERS
}
