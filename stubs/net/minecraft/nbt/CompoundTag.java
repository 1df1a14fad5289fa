// Stand-in for net.minecraft.nbt.CompoundTag (an NBT map of named tags, with typed getters): only what the mod calls.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public class CompoundTag implements Tag {
    /** Any ops tree that converts to a compound; encoding converts the compound into the ops' tree. */
    public static final Codec<CompoundTag> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, CompoundTag input) {
            return DataResult.success(NbtOps.INSTANCE.convertTo(ops, input));
        }

        @Override
        public <T> DataResult<CompoundTag> parse(DynamicOps<T> ops, T input) {
            Tag t = ops.convertTo(NbtOps.INSTANCE, input);
            return t instanceof CompoundTag c ? DataResult.success(c)
                    : DataResult.error(() -> "Not a compound tag: " + t);
        }
    };

    private final Map<String, Tag> tags;

    /**
     * Keeps keys in insertion order, so keySet, toString and written NBT follow the order of the
     * puts; the game's compound is backed by a HashMap with no set order.
     */
    public CompoundTag() { this(new LinkedHashMap<>()); }

    CompoundTag(Map<String, Tag> tags) { this.tags = tags; }

    @Override
    public byte getId() { return TAG_COMPOUND; }

    public Set<String> keySet() { return tags.keySet(); }
    public int size() { return tags.size(); }
    public boolean isEmpty() { return tags.isEmpty(); }
    public boolean contains(String key) { return tags.containsKey(key); }
    public Tag get(String key) { return tags.get(key); }
    public Tag remove(String key) { return tags.remove(key); }

    /**
     * A null tag throws NullPointerException here; the game's put rejects it with
     * IllegalArgumentException instead.
     */
    public Tag put(String key, Tag value) { return tags.put(key, Objects.requireNonNull(value, "null tag for " + key)); }

    public void putByte(String key, byte v) { put(key, new ByteTag(v)); }
    public void putInt(String key, int v) { put(key, new IntTag(v)); }
    public void putLong(String key, long v) { put(key, new LongTag(v)); }
    public void putFloat(String key, float v) { put(key, new FloatTag(v)); }
    public void putDouble(String key, double v) { put(key, new DoubleTag(v)); }
    public void putString(String key, String v) { put(key, new StringTag(v)); }
    public void putBoolean(String key, boolean v) { put(key, new ByteTag(v ? (byte) 1 : 0)); }
    public void putIntArray(String key, int[] v) { put(key, new IntArrayTag(v)); }

    private Optional<Number> number(String key) {
        return tags.get(key) instanceof NumericTag n ? Optional.of(n.box()) : Optional.empty();
    }

    public Optional<Byte> getByte(String key) { return number(key).map(Number::byteValue); }
    public Optional<Integer> getInt(String key) { return number(key).map(Number::intValue); }
    public Optional<Long> getLong(String key) { return number(key).map(Number::longValue); }
    public Optional<Float> getFloat(String key) { return number(key).map(Number::floatValue); }
    public Optional<Double> getDouble(String key) { return number(key).map(Number::doubleValue); }
    public Optional<Boolean> getBoolean(String key) { return number(key).map(n -> n.byteValue() != 0); }

    public Optional<String> getString(String key) {
        return tags.get(key) instanceof StringTag s ? Optional.of(s.value()) : Optional.empty();
    }

    public Optional<int[]> getIntArray(String key) {
        return tags.get(key) instanceof IntArrayTag a ? Optional.of(a.getAsIntArray()) : Optional.empty();
    }

    public Optional<CompoundTag> getCompound(String key) {
        return tags.get(key) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }

    public Optional<ListTag> getList(String key) {
        return tags.get(key) instanceof ListTag l ? Optional.of(l) : Optional.empty();
    }

    public byte getByteOr(String key, byte def) { return getByte(key).orElse(def); }
    public int getIntOr(String key, int def) { return getInt(key).orElse(def); }
    public long getLongOr(String key, long def) { return getLong(key).orElse(def); }
    public float getFloatOr(String key, float def) { return getFloat(key).orElse(def); }
    public double getDoubleOr(String key, double def) { return getDouble(key).orElse(def); }
    public boolean getBooleanOr(String key, boolean def) { return getBoolean(key).orElse(def); }
    public String getStringOr(String key, String def) { return getString(key).orElse(def); }

    /** The stored compound, or a new empty one (not stored) when missing or of another type. */
    public CompoundTag getCompoundOrEmpty(String key) { return getCompound(key).orElseGet(CompoundTag::new); }

    /** The stored list, or a new empty one (not stored) when missing or of another type. */
    public ListTag getListOrEmpty(String key) { return getList(key).orElseGet(ListTag::new); }

    /** Decodes the entry under key with the codec over NBT; empty when missing or undecodable. */
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag t = tags.get(key);
        return t == null ? Optional.empty() : codec.parse(NbtOps.INSTANCE, t).result();
    }

    /** Encodes value with the codec over NBT and puts it under key; throws if it cannot be encoded. */
    public <T> void store(String key, Codec<T> codec, T value) {
        put(key, codec.encodeStart(NbtOps.INSTANCE, value).getOrThrow());
    }

    /** Copies other's entries in, merging nested compounds key by key. */
    public CompoundTag merge(CompoundTag other) {
        for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
            Tag mine = tags.get(e.getKey());
            if (e.getValue() instanceof CompoundTag theirs && mine instanceof CompoundTag own) {
                own.merge(theirs);
            } else {
                tags.put(e.getKey(), e.getValue().copy());
            }
        }
        return this;
    }

    @Override
    public CompoundTag copy() {
        Map<String, Tag> copy = new LinkedHashMap<>();
        tags.forEach((k, v) -> copy.put(k, v.copy()));
        return new CompoundTag(copy);
    }

    @Override
    public boolean equals(Object o) { return this == o || o instanceof CompoundTag c && tags.equals(c.tags); }

    @Override
    public int hashCode() { return tags.hashCode(); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            String k = e.getKey();
            sb.append(k.matches("[A-Za-z0-9._+-]+") ? k : new StringTag(k).toString()).append(':').append(e.getValue());
        }
        return sb.append('}').toString();
    }
}
