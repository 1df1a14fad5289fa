// Stand-in for com.mojang.serialization.DynamicOps (a tree format codecs write to and read from): only what the mod calls.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * A format is given by nine methods: the empty value, numbers (the Number's own class tells the
 * width: Byte, Short, Integer, Long, Float, Double), booleans, strings, lists and maps with string
 * keys (kept in order), each with its reader.
 */
public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    T createBoolean(boolean value);

    T createString(String value);

    T createList(Stream<T> values);

    T createMap(Map<String, T> entries);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<Map<String, T>> getMap(T input);

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(n -> n.byteValue() != 0);
    }

    default T createByte(byte value) {
        return createNumeric(value);
    }

    default T createShort(short value) {
        return createNumeric(value);
    }

    default T createInt(int value) {
        return createNumeric(value);
    }

    default T createLong(long value) {
        return createNumeric(value);
    }

    default T createFloat(float value) {
        return createNumeric(value);
    }

    default T createDouble(double value) {
        return createNumeric(value);
    }

    default T emptyMap() {
        return createMap(new LinkedHashMap<>());
    }

    default DataResult<List<T>> getList(T input) {
        return getStream(input).map(Stream::toList);
    }

    /** Copies a value of this format into another format, by its shape. */
    default <U> U convertTo(DynamicOps<U> out, T input) {
        // DFU leaves convertTo to each format; this default guesses the shape, trying map, list,
        // string, then number, else empty.
        if (out instanceof DelegatingOps<U> d) return convertTo(d.delegate, input);
        if (out == this) {
            @SuppressWarnings("unchecked") U same = (U) input;
            return same;
        }
        DataResult<Map<String, T>> map = getMap(input);
        if (map.isSuccess()) {
            Map<String, U> converted = new LinkedHashMap<>();
            map.getOrThrow().forEach((k, v) -> converted.put(k, convertTo(out, v)));
            return out.createMap(converted);
        }
        DataResult<Stream<T>> list = getStream(input);
        if (list.isSuccess()) return out.createList(list.getOrThrow().map(v -> convertTo(out, v)));
        DataResult<String> string = getStringValue(input);
        if (string.isSuccess()) return out.createString(string.getOrThrow());
        DataResult<Number> number = getNumberValue(input);
        if (number.isSuccess()) return out.createNumeric(number.getOrThrow());
        return out.empty();
    }
}
