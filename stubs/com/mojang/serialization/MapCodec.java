// Stand-in for com.mojang.serialization.MapCodec (a codec for the fields of a map): only what the mod calls.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Fields travel here as a plain Map with String keys, which encoders fill and return; the library
 * passes a MapLike to decode and a RecordBuilder to encode.
 */
public abstract class MapCodec<A> {
    /** Reads the value from the entries of a map (extra entries are ignored). */
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input);

    /** Adds the value's entries to {@code prefix} and returns it. */
    public abstract <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> prefix);

    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
                return self.encode(input, ops, new LinkedHashMap<>()).map(ops::createMap);
            }

            public <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> self.decode(ops, map));
            }

            @Override
            public String toString() {
                return self.toString();
            }
        };
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public <S> MapCodec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
            Function<? super S, ? extends DataResult<? extends A>> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @SuppressWarnings("unchecked")
            public <T> DataResult<S> decode(DynamicOps<T> ops, Map<String, T> input) {
                return self.decode(ops, input).flatMap(a -> (DataResult<S>) to.apply(a));
            }

            @SuppressWarnings("unchecked")
            public <T> DataResult<Map<String, T>> encode(S input, DynamicOps<T> ops, Map<String, T> prefix) {
                return ((DataResult<A>) from.apply(input)).flatMap(a -> self.encode(a, ops, prefix));
            }
        };
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    public static <A> MapCodec<A> unit(A value) {
        return unit(() -> value);
    }

    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                return DataResult.success(value.get());
            }

            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> prefix) {
                return DataResult.success(prefix);
            }
        };
    }

    /** Treats a codec that writes maps as a map codec: its entries become this codec's fields. */
    public static <A> MapCodec<A> assumeMapUnsafe(Codec<A> codec) {
        return new MapCodec<>() {
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                return codec.parse(ops, ops.createMap(input));
            }

            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> prefix) {
                return codec.encodeStart(ops, input).flatMap(ops::getMap).map(m -> {
                    prefix.putAll(m);
                    return prefix;
                });
            }
        };
    }
}
