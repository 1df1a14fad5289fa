// Stand-in for net.minecraft.world.level.storage.ValueInput (a read view of saved data): only what the mod calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import net.minecraft.core.HolderLookup;

import java.util.Optional;

public interface ValueInput {
    HolderLookup.Provider lookup();

    /** The value read from all entries of this view; empty when it does not decode. */
    <T> Optional<T> read(MapCodec<T> codec);

    <T> Optional<T> read(String key, Codec<T> codec);

    int getIntOr(String key, int defaultValue);

    long getLongOr(String key, long defaultValue);

    Optional<ValueInput> child(String key);
}
