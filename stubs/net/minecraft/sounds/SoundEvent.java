// Stand-in for net.minecraft.sounds.SoundEvent (names a sound; nothing is played here): only what the mod calls.
package net.minecraft.sounds;

import java.util.Optional;
import net.minecraft.resources.Identifier;

public record SoundEvent(Identifier location, Optional<Float> fixedRange) {
    public static SoundEvent createVariableRangeEvent(Identifier location) {
        return new SoundEvent(location, Optional.empty());
    }
}
