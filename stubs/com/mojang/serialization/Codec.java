// Stand-in for com.mojang.serialization.Codec (two-way conversion of a value to a DynamicOps tree): only what the mod calls.
package com.mojang.serialization;

import com.mojang.datafixers.util.Either;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    Codec<String> STRING = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, String input) {
            return DataResult.success(ops.createString(input));
        }

        public <T> DataResult<String> parse(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input);
        }
    };

    Codec<Boolean> BOOL = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Boolean input) {
            return DataResult.success(ops.createBoolean(input));
        }

        public <T> DataResult<Boolean> parse(DynamicOps<T> ops, T input) {
            return ops.getBooleanValue(input);
        }
    };

    Codec<Integer> INT = number(Number::intValue, (ops, v) -> ops.createInt(v));
    Codec<Long> LONG = number(Number::longValue, (ops, v) -> ops.createLong(v));
    Codec<Float> FLOAT = number(Number::floatValue, (ops, v) -> ops.createFloat(v));
    Codec<Double> DOUBLE = number(Number::doubleValue, (ops, v) -> ops.createDouble(v));

    /** Writes a number of one width; the lambda gets the ops as a raw DynamicOps and returns its value. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static <N extends Number> Codec<N> number(Function<Number, N> read,
            java.util.function.BiFunction<DynamicOps, N, Object> write) {
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, N input) {
                return DataResult.success((T) write.apply(ops, input));
            }

            public <T> DataResult<N> parse(DynamicOps<T> ops, T input) {
                return ops.getNumberValue(input).map(read);
            }
        };
    }

    static Codec<Integer> intRange(int min, int max) {
        return INT.validate(v -> v >= min && v <= max ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]", v));
    }

    static Codec<Float> floatRange(float min, float max) {
        return FLOAT.validate(v -> v >= min && v <= max ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]", v));
    }

    static <E> Codec<List<E>> list(Codec<E> element) {
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<E> input) {
                List<T> out = new ArrayList<>(input.size());
                for (E e : input) {
                    DataResult<T> r = element.encodeStart(ops, e);
                    if (r.isError()) return DataResult.error(() -> r.error().get().message());
                    out.add(r.getOrThrow());
                }
                return DataResult.success(ops.createList(out.stream()));
            }

            public <T> DataResult<List<E>> parse(DynamicOps<T> ops, T input) {
                return ops.getList(input).flatMap(items -> {
                    List<E> out = new ArrayList<>(items.size());
                    for (T item : items) {
                        DataResult<E> r = element.parse(ops, item);
                        // Unlike DataFixerUpper's list codec, which goes on decoding later
                        // elements after one fails, this stops at the first bad element and keeps
                        // only the earlier ones as the partial value.
                        if (r.isError()) return DataResult.error(() -> r.error().get().message(), List.copyOf(out));
                        out.add(r.getOrThrow());
                    }
                    return DataResult.success(List.copyOf(out));
                });
            }
        };
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Map<K, V> input) {
                Map<String, T> out = new LinkedHashMap<>();
                for (Map.Entry<K, V> e : input.entrySet()) {
                    DataResult<String> k = keyCodec.encodeStart(ops, e.getKey()).flatMap(ops::getStringValue);
                    if (k.isError()) return DataResult.error(() -> k.error().get().message());
                    DataResult<T> v = valueCodec.encodeStart(ops, e.getValue());
                    if (v.isError()) return DataResult.error(() -> v.error().get().message());
                    out.put(k.getOrThrow(), v.getOrThrow());
                }
                return DataResult.success(ops.createMap(out));
            }

            public <T> DataResult<Map<K, V>> parse(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(entries -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    for (Map.Entry<String, T> e : entries.entrySet()) {
                        DataResult<K> k = keyCodec.parse(ops, ops.createString(e.getKey()));
                        // Unlike DataFixerUpper, which skips failing entries and returns the rest
                        // as a partial result alongside the error, this returns at the first
                        // failing entry with no partial value.
                        if (k.isError()) return DataResult.error(() -> k.error().get().message());
                        DataResult<V> v = valueCodec.parse(ops, e.getValue());
                        if (v.isError()) return DataResult.error(() -> v.error().get().message());
                        out.put(k.getOrThrow(), v.getOrThrow());
                    }
                    return DataResult.success(Map.copyOf(out));
                });
            }
        };
    }

    static <F, S> Codec<Either<F, S>> either(Codec<F> first, Codec<S> second) {
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Either<F, S> input) {
                return input.map(f -> first.encodeStart(ops, f), s -> second.encodeStart(ops, s));
            }

            public <T> DataResult<Either<F, S>> parse(DynamicOps<T> ops, T input) {
                DataResult<F> f = first.parse(ops, input);
                if (f.isSuccess()) return f.map(Either::left);
                DataResult<S> s = second.parse(ops, input);
                if (s.isSuccess()) return s.map(Either::right);
                return DataResult.error(() -> "Failed to parse either. First: " + f.error().get().message()
                        + "; Second: " + s.error().get().message());
            }
        };
    }

    default Codec<List<A>> listOf() {
        return list(this);
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
            Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @SuppressWarnings("unchecked")
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S input) {
                return ((DataResult<A>) from.apply(input)).flatMap(a -> self.encodeStart(ops, a));
            }

            @SuppressWarnings("unchecked")
            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return self.parse(ops, input).flatMap(a -> (DataResult<S>) to.apply(a));
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
            Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    default Codec<A> validate(Function<A, DataResult<A>> check) {
        return flatXmap(check, check);
    }

    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.error(() -> "No key " + name + " in " + input.keySet());
                return self.parse(ops, value).mapError(e -> name + ": " + e);
            }

            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> prefix) {
                return self.encodeStart(ops, input).map(v -> {
                    prefix.put(name, v);
                    return prefix;
                });
            }
        };
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.success(Optional.empty());
                return self.parse(ops, value).map(Optional::of).mapError(e -> name + ": " + e);
            }

            public <T> DataResult<Map<String, T>> encode(Optional<A> input, DynamicOps<T> ops,
                    Map<String, T> prefix) {
                if (input.isEmpty()) return DataResult.success(prefix);
                return self.encodeStart(ops, input.get()).map(v -> {
                    prefix.put(name, v);
                    return prefix;
                });
            }
        };
    }

    /** Absent reads as the default; the default is not written. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue),
                a -> Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }

    /** A map of {@code typeKey -> key} plus the fields of the codec that key picks. */
    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type,
            Function<? super A, ? extends MapCodec<? extends E>> codec) {
        Codec<A> self = this;
        return new MapCodec<E>() {
            @SuppressWarnings("unchecked")
            public <T> DataResult<E> decode(DynamicOps<T> ops, Map<String, T> input) {
                T key = input.get(typeKey);
                if (key == null) return DataResult.error(() -> "Input does not contain a key [" + typeKey + "]");
                return self.parse(ops, key).flatMap(k -> {
                    // Unlike DataFixerUpper, which hands the chosen codec the whole input map,
                    // this copy has the type key removed before decoding.
                    Map<String, T> rest = new LinkedHashMap<>(input);
                    rest.remove(typeKey);
                    return ((MapCodec<E>) codec.apply(k)).decode(ops, rest);
                });
            }

            @SuppressWarnings("unchecked")
            public <T> DataResult<Map<String, T>> encode(E input, DynamicOps<T> ops, Map<String, T> prefix) {
                A k = type.apply(input);
                MapCodec<E> c = (MapCodec<E>) codec.apply(k);
                return self.encodeStart(ops, k).flatMap(kv -> {
                    prefix.put(typeKey, kv);
                    return c.encode(input, ops, prefix);
                });
            }
        }.codec();
    }
}
