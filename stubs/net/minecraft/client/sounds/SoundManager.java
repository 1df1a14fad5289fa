// Stand-in for net.minecraft.client.sounds.SoundManager (plays sounds): nothing is played.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

/**
 * Empty: plays nothing, unlike the game's SoundManager.
 */
public class SoundManager {
    public void play(SoundInstance sound) {
    }
}
