// Stand-in for net.minecraft.world.level.storage.TagValueOutput (a ValueOutput writing into a CompoundTag): only what the mod calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

import java.util.LinkedHashMap;

public final class TagValueOutput implements ValueOutput {
    private final DynamicOps<Tag> ops;
    private final CompoundTag tag;

    private TagValueOutput(DynamicOps<Tag> ops, CompoundTag tag) {
        this.ops = ops;
        this.tag = tag;
    }

    /** A fresh output whose codecs are bound to {@code lookup}; {@link #buildResult()} gives the tag. */
    public static TagValueOutput createWithContext(HolderLookup.Provider lookup) {
        return new TagValueOutput(lookup.createSerializationContext(NbtOps.INSTANCE), new CompoundTag());
    }

    public CompoundTag buildResult() {
        return tag;
    }

    @Override
    public <T> void store(MapCodec<T> codec, T value) {
        // Both store methods throw on an encoding failure here, unlike the game, whose
        // TagValueOutput skips the value and reports the error to a ProblemReporter.
        codec.encode(value, ops, new LinkedHashMap<>()).getOrThrow().forEach(tag::put);
    }

    @Override
    public <T> void store(String key, Codec<T> codec, T value) {
        tag.put(key, codec.encodeStart(ops, value).getOrThrow());
    }

    @Override
    public void putInt(String key, int value) {
        tag.putInt(key, value);
    }

    @Override
    public ValueOutput child(String key) {
        CompoundTag child = new CompoundTag();
        tag.put(key, child);
        return new TagValueOutput(ops, child);
    }
}
