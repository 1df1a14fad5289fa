// Stand-in for net.minecraft.world.level.storage.ValueOutput (a write view of saved data): only what the mod calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

public interface ValueOutput {
    /** Writes the value's entries straight into this view. */
    <T> void store(MapCodec<T> codec, T value);

    <T> void store(String key, Codec<T> codec, T value);

    void putInt(String key, int value);

    ValueOutput child(String key);
}
