// Stand-in for net.minecraft.client.resources.sounds.SimpleSoundInstance (a plain sound to play): only what the mod calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

public record SimpleSoundInstance(SoundEvent sound, float pitch, float volume) implements SoundInstance {
    /** A sound for the GUI (not placed in the world). */
    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound, pitch, volume);
    }

    @Override
    public Identifier getIdentifier() {
        return sound.location();
    }
}
