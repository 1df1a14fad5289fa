// Stand-in for net.minecraft.client.resources.sounds.SoundInstance (a sound to play): only what the mod reaches.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;

public interface SoundInstance {
    Identifier getIdentifier();
}
