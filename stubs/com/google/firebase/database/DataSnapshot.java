/*
 * Stand-in for the Firebase Realtime Database's DataSnapshot (not served by any registry): a
 * value read from the in-memory tree. getValue(Class) fills an object through its public setters
 * (setUser_name <- user_name), converting numbers to each setter's type; properties without a
 * setter are ignored.
 */
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public boolean exists() {
        return value != null;
    }

    public long getChildrenCount() {
        return FirebaseDatabase.asMap(value).size();
    }

    public <T> T getValue(Class<T> valueType) {
        @SuppressWarnings("unchecked")
        T result = (T) convert(value, valueType);
        return result;
    }

    private static Object convert(Object value, Class<?> type) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == Integer.class || type == int.class) {
                // An out-of-range number wraps here through intValue, while Firebase's mapper
                // throws a DatabaseException for values beyond 32 bits.
                return number.intValue();
            }
            if (type == Long.class || type == long.class) {
                return number.longValue();
            }
            if (type == Double.class || type == double.class) {
                return number.doubleValue();
            }
            if (type == Float.class || type == float.class) {
                return number.floatValue();
            }
        }
        if (type.isInstance(value) || type == boolean.class && value instanceof Boolean) {
            return value;
        }
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException(
                    "Can't convert " + value.getClass().getName() + " to " + type.getName());
        }
        Map<String, Object> node = FirebaseDatabase.asMap(value);
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object object = constructor.newInstance();
            // Only public setters are filled; Firebase's mapper also fills public fields.
            for (Method method : type.getMethods()) {
                if (FirebaseDatabase.isAccessor(method, "set", 1)) {
                    Object property = node.get(FirebaseDatabase.property(method));
                    if (property != null) {
                        method.invoke(object, convert(property, method.getParameterTypes()[0]));
                    }
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            // This stub throws IllegalArgumentException where Firebase throws DatabaseException.
            throw new IllegalArgumentException("Can't convert a map to " + type.getName(), e);
        }
    }
}
