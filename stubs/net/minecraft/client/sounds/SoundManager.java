// Stand-in for net.minecraft.client.sounds.SoundManager (plays sounds): nothing is played; the last sounds asked for are kept.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();

    public void play(SoundInstance sound) {
        played.add(sound);
        if (played.size() > 64) played.removeFirst();
    }

    /** What was asked to play, oldest first. */
    public List<SoundInstance> played() {
        return played;
    }
}
