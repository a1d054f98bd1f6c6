package com.lorradex.proto;

import android.util.SparseArray;

import com.bykv.vk.openvk.api.proto.ValueSet;

/**
 * Turns a callback event's SparseArray (int keys to argument values) into a ValueSet:
 * {@code ValueSetConverter.convert(array).build()}. The values are copied, so later changes to the
 * array do not reach the set. A key that is absent, or holds a value of another type, reads as 0,
 * null or the type's empty value.
 */
public final class ValueSetConverter {
    private final SparseArray<Object> values = new SparseArray<>();

    private ValueSetConverter() {
    }

    public static ValueSetConverter convert(SparseArray<Object> input) {
        ValueSetConverter converter = new ValueSetConverter();
        if (input != null) {
            for (int i = 0; i < input.size(); i++) {
                converter.values.put(input.keyAt(i), input.valueAt(i));
            }
        }
        return converter;
    }

    public ValueSet build() {
        SparseArray<Object> copy = values.clone();
        return new ValueSet() {
            @Override
            public int intValue(int key) {
                Object v = copy.get(key);
                return v instanceof Number ? ((Number) v).intValue() : 0;
            }

            @Override
            public long longValue(int key) {
                Object v = copy.get(key);
                return v instanceof Number ? ((Number) v).longValue() : 0L;
            }

            @Override
            public float floatValue(int key) {
                Object v = copy.get(key);
                return v instanceof Number ? ((Number) v).floatValue() : 0f;
            }

            @Override
            public String stringValue(int key) {
                Object v = copy.get(key);
                return v instanceof String ? (String) v : null;
            }

            @Override
            public <T> T objectValue(int key, Class<T> type) {
                Object v = copy.get(key);
                return type.isInstance(v) ? type.cast(v) : null;
            }
        };
    }
}
