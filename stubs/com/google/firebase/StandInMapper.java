// Stand-in helper (not part of any Firebase library): turns app objects into the plain value trees that the
// in-memory Realtime Database and Firestore stand-ins store, and turns such trees back into app objects.
package com.google.firebase;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class StandInMapper {

    private StandInMapper() {
    }

    public static Object toPlain(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(e.getKey()), toPlain(e.getValue()));
            }
            return map;
        }
        if (value instanceof Collection || value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            if (value instanceof Collection) {
                for (Object o : (Collection<?>) value) {
                    list.add(toPlain(o));
                }
            } else {
                for (int i = 0; i < Array.getLength(value); i++) {
                    list.add(toPlain(Array.get(value, i)));
                }
            }
            return list;
        }
        if (!isPojo(value.getClass())) {
            return value;
        }
        Map<String, Object> map = new TreeMap<>();
        try {
            for (Method m : value.getClass().getMethods()) {
                String name = propertyName(m, m.getName().startsWith("get") ? "get" : "is");
                if (name != null && m.getParameterTypes().length == 0 && m.getReturnType() != void.class
                        && (m.getName().startsWith("get") || m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
                    Object v = m.invoke(value);
                    if (v != null) {
                        map.put(name, toPlain(v));
                    }
                }
            }
            for (Field f : value.getClass().getFields()) {
                Object v = f.get(value);
                if (!Modifier.isStatic(f.getModifiers()) && v != null && !map.containsKey(f.getName())) {
                    map.put(f.getName(), toPlain(v));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    public static <T> T toObject(Object plain, Class<T> type) {
        return (T) convert(plain, type);
    }

    private static Object convert(Object plain, Type type) {
        Class<?> raw = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        if (plain == null) {
            return null;
        }
        if (plain instanceof Number) {
            Number n = (Number) plain;
            if (raw == int.class || raw == Integer.class) {
                // A long beyond int range is truncated silently by intValue in this stub, while
                // Firebase's mapper throws a DatabaseException for it.
                return n.intValue();
            }
            if (raw == long.class || raw == Long.class) {
                return n.longValue();
            }
            if (raw == double.class || raw == Double.class) {
                return n.doubleValue();
            }
            if (raw == float.class || raw == Float.class) {
                return n.floatValue();
            }
        }
        if (plain instanceof List && List.class.isAssignableFrom(raw) && type instanceof ParameterizedType) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) plain) {
                list.add(convert(o, ((ParameterizedType) type).getActualTypeArguments()[0]));
            }
            return list;
        }
        if (plain instanceof Map && Map.class.isAssignableFrom(raw) && type instanceof ParameterizedType) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) plain).entrySet()) {
                map.put((String) e.getKey(), convert(e.getValue(), ((ParameterizedType) type).getActualTypeArguments()[1]));
            }
            return map;
        }
        if (plain instanceof Map && isPojo(raw)) {
            try {
                Object bean = raw.getConstructor().newInstance();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) plain).entrySet()) {
                    set(bean, (String) e.getKey(), e.getValue());
                }
                return bean;
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
        // A value of another type ends here in a ClassCastException, whereas Firebase's mapper
        // throws a DatabaseException saying it failed to convert the value.
        return raw == boolean.class ? (Boolean) plain : raw.cast(plain);
    }

    /**
     * A key with no setter and no public field is dropped without a word in this stub, while
     * Firebase's mapper logs a warning about the missing setter or field.
     */
    private static void set(Object bean, String key, Object value) throws ReflectiveOperationException {
        for (Method m : bean.getClass().getMethods()) {
            if (key.equals(propertyName(m, "set")) && m.getParameterTypes().length == 1) {
                m.invoke(bean, convert(value, m.getGenericParameterTypes()[0]));
                return;
            }
        }
        for (Field f : bean.getClass().getFields()) {
            if (f.getName().equals(key) && !Modifier.isStatic(f.getModifiers())) {
                f.set(bean, convert(value, f.getGenericType()));
                return;
            }
        }
    }

    // "getResultCode" -> "resultCode", "isOnline" -> "online"; null when the method has no such prefix
    private static String propertyName(Method m, String prefix) {
        String name = m.getName();
        if (!name.startsWith(prefix) || name.length() == prefix.length() || Modifier.isStatic(m.getModifiers())
                || m.getDeclaringClass() == Object.class) {
            return null;
        }
        char[] chars = name.substring(prefix.length()).toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }

    // app classes are beans; java.*, android.* and library classes (Timestamp, Date...) are leaf values
    private static boolean isPojo(Class<?> c) {
        String n = c.getName();
        return !c.isPrimitive() && !n.startsWith("java.") && !n.startsWith("javax.") && !n.startsWith("android.")
                && !n.startsWith("com.google.");
    }
}
