// Stand-in for net.minecraft.nbt.NbtOps (the DynamicOps over NBT tags that codecs write through): only what the mod calls.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    public Tag empty() { return EndTag.INSTANCE; }

    @Override
    public Tag createNumeric(Number n) {
        if (n instanceof Byte b) return new ByteTag(b);
        if (n instanceof Short s) return new ShortTag(s);
        if (n instanceof Integer i) return new IntTag(i);
        if (n instanceof Long l) return new LongTag(l);
        if (n instanceof Float f) return new FloatTag(f);
        if (n instanceof Double d) return new DoubleTag(d);
        // Any other Number (e.g. one parsed from JSON): by its value.
        double d = n.doubleValue();
        long l = n.longValue();
        if (d != (double) l) return new DoubleTag(d);
        return l == (int) l ? new IntTag((int) l) : new LongTag(l);
    }

    @Override
    public Tag createBoolean(boolean value) { return new ByteTag(value ? (byte) 1 : 0); }

    @Override
    public Tag createString(String value) { return new StringTag(value); }

    @Override
    public Tag createList(Stream<Tag> values) {
        List<Tag> list = new ArrayList<>();
        values.forEach(list::add);
        return new ListTag(list);
    }

    /** Entries holding "no value" are left out. */
    @Override
    public Tag createMap(Map<String, Tag> entries) {
        Map<String, Tag> map = new LinkedHashMap<>();
        entries.forEach((k, v) -> {
            if (v != EndTag.INSTANCE) map.put(k, v);
        });
        return new CompoundTag(map);
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.box())
                : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.value())
                : DataResult.error(() -> "Not a string: " + input);
    }

    /** Lists, and the array tags read element by element. */
    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag l) return DataResult.success(l.stream());
        if (input instanceof IntArrayTag a) return DataResult.success(IntStream.of(a.getAsIntArray()).mapToObj(IntTag::new));
        if (input instanceof LongArrayTag a) return DataResult.success(LongStream.of(a.getAsLongArray()).mapToObj(LongTag::new));
        if (input instanceof ByteArrayTag a) {
            byte[] d = a.getAsByteArray();
            return DataResult.success(IntStream.range(0, d.length).mapToObj(i -> new ByteTag(d[i])));
        }
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<Map<String, Tag>> getMap(Tag input) {
        if (input instanceof CompoundTag c) {
            Map<String, Tag> map = new LinkedHashMap<>();
            for (String k : c.keySet()) map.put(k, c.get(k));
            return DataResult.success(map);
        }
        return DataResult.error(() -> "Not a map: " + input);
    }

    @Override
    public String toString() { return "NBT"; }
}
