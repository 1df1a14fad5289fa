// Stand-in for net.minecraft.world.level.storage.TagValueInput (a ValueInput over a CompoundTag): only what the mod calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

import java.util.Optional;

public final class TagValueInput implements ValueInput {
    private final HolderLookup.Provider lookup;
    private final DynamicOps<Tag> ops;
    private final CompoundTag tag;

    private TagValueInput(HolderLookup.Provider lookup, DynamicOps<Tag> ops, CompoundTag tag) {
        this.lookup = lookup;
        this.ops = ops;
        this.tag = tag;
    }

    /** Reads {@code tag} with codecs bound to {@code lookup}. */
    public static ValueInput create(HolderLookup.Provider lookup, CompoundTag tag) {
        return new TagValueInput(lookup, lookup.createSerializationContext(NbtOps.INSTANCE), tag);
    }

    @Override
    public HolderLookup.Provider lookup() {
        return lookup;
    }

    @Override
    public <T> Optional<T> read(MapCodec<T> codec) {
        // Decode failures give an empty result with nothing reported, unlike the game, whose
        // TagValueInput hands them to a ProblemReporter.
        return ops.getMap(tag).flatMap(map -> codec.decode(ops, map)).result();
    }

    @Override
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag value = tag.get(key);
        return value == null ? Optional.empty() : codec.parse(ops, value).result();
    }

    @Override
    public int getIntOr(String key, int defaultValue) {
        return tag.getIntOr(key, defaultValue);
    }

    @Override
    public long getLongOr(String key, long defaultValue) {
        return tag.getLongOr(key, defaultValue);
    }

    @Override
    public Optional<ValueInput> child(String key) {
        return tag.getCompound(key).map(c -> new TagValueInput(lookup, ops, c));
    }
}
