// Stand-in for the Firebase Realtime Database object mapper: Java objects to and from the plain JSON tree values.
package com.google.firebase.database;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Mapper {
    private Mapper() {
    }

    /** Java value to tree value: numbers to Long (or Double when not whole), enums by name, lists to "0","1".. maps, beans by getters and public fields. */
    static Object toPlain(Object o) {
        if (o == null || o instanceof String || o instanceof Boolean || o instanceof Long) return o;
        if (o instanceof Integer || o instanceof Short || o instanceof Byte) return ((Number) o).longValue();
        if (o instanceof Double || o instanceof Float) {
            double d = ((Number) o).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9e18 ? (Object) (long) d : (Object) d;
        }
        if (o instanceof Character) return o.toString();
        if (o instanceof Enum) return ((Enum<?>) o).name();
        Map<String, Object> map = new HashMap<>();
        if (o instanceof Map) {
            if ("timestamp".equals(((Map<?, ?>) o).get(".sv"))) return System.currentTimeMillis();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) putPlain(map, String.valueOf(e.getKey()), e.getValue());
        } else if (o instanceof Collection) {
            int i = 0;
            for (Object item : (Collection<?>) o) putPlain(map, String.valueOf(i++), item);
        } else if (o.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(o); i++) putPlain(map, String.valueOf(i), Array.get(o, i));
        } else {
            try {
                for (Field f : o.getClass().getFields()) {
                    if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) putPlain(map, f.getName(), f.get(o));
                }
                for (Method m : o.getClass().getMethods()) {
                    String n = m.getName();
                    int p = n.startsWith("get") ? 3 : n.startsWith("is") ? 2 : 0;
                    if (p == 0 || n.length() == p || m.getParameterCount() != 0 || Modifier.isStatic(m.getModifiers())
                            || m.getDeclaringClass() == Object.class || m.getReturnType() == void.class) continue;
                    putPlain(map, Character.toLowerCase(n.charAt(p)) + n.substring(p + 1), m.invoke(o));
                }
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("Failed to serialize " + o.getClass().getName() + ": " + e);
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void putPlain(Map<String, Object> map, String key, Object value) {
        Object plain = toPlain(value);
        if (plain != null) map.put(key, plain);
    }

    /** A deep copy of a tree value, so callers cannot change the tree. */
    static Object copy(Object v) {
        if (!(v instanceof Map)) return v;
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) out.put((String) e.getKey(), copy(e.getValue()));
        return out;
    }

    /** Tree value to an instance of type: boxes and primitives, String, enums, Map/List with generic element types, beans. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object fromPlain(Object v, Type type) {
        if (v == null) return null;
        if (type instanceof ParameterizedType) {
            Class<?> raw = (Class<?>) ((ParameterizedType) type).getRawType();
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            if (Map.class.isAssignableFrom(raw)) {
                Map<String, Object> out = raw.isInterface() ? new HashMap<>() : (Map<String, Object>) create(raw);
                for (Map.Entry<String, Object> e : asMap(v, raw).entrySet()) out.put(e.getKey(), fromPlain(e.getValue(), args[1]));
                return out;
            }
            if (Collection.class.isAssignableFrom(raw)) {
                Collection<Object> out = raw.isInterface() ? new ArrayList<>() : (Collection<Object>) create(raw);
                for (Object item : toList(asMap(v, raw))) out.add(fromPlain(item, args[0]));
                return out;
            }
            type = raw;
        }
        if (!(type instanceof Class)) return copy(v);
        Class<?> c = (Class<?>) type;
        if (c == Object.class || Map.class.isAssignableFrom(c)) return copy(v);
        if (Collection.class.isAssignableFrom(c)) return toList(asMap(v, c));
        if (c == String.class) return cast(v, String.class, c);
        if (c == Boolean.class || c == boolean.class) return cast(v, Boolean.class, c);
        if (c.isEnum()) return Enum.valueOf((Class<Enum>) c, cast(v, String.class, c));
        if (c.isPrimitive() || Number.class.isAssignableFrom(c)) {
            Number n = cast(v, Number.class, c);
            if (c == double.class || c == Double.class) return n.doubleValue();
            if (c == float.class || c == Float.class) return n.floatValue();
            if (c == Number.class) return n;
            if (n.doubleValue() != Math.rint(n.doubleValue())) throw new DatabaseException("Failed to convert value " + n + " to " + c.getName());
            long l = n.longValue();
            if (c == int.class || c == Integer.class) return (int) l;
            if (c == short.class || c == Short.class) return (short) l;
            if (c == byte.class || c == Byte.class) return (byte) l;
            return l;
        }
        Object bean = create(c);
        for (Map.Entry<String, Object> e : asMap(v, c).entrySet()) setProperty(bean, e.getKey(), e.getValue());
        return bean;
    }

    private static <T> T cast(Object v, Class<T> want, Class<?> target) {
        if (want.isInstance(v)) return want.cast(v);
        throw new DatabaseException("Failed to convert a value of type " + v.getClass().getName() + " to " + target.getName());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object v, Class<?> target) {
        return cast(v, Map.class, target);
    }

    private static List<Object> toList(Map<?, ?> map) {
        List<Object> out = new ArrayList<>();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            int i = Integer.parseInt((String) e.getKey());
            while (out.size() <= i) out.add(null);
            out.set(i, e.getValue());
        }
        return out;
    }

    private static Object create(Class<?> c) {
        try {
            Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Class " + c.getName() + " needs a constructor with no arguments: " + e);
        }
    }

    /** Through a public setter setX(..) when there is one, else a field named x of any visibility; unknown names are ignored. */
    private static void setProperty(Object bean, String name, Object v) {
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        try {
            for (Method m : bean.getClass().getMethods()) {
                if (m.getName().equals(setter) && m.getParameterCount() == 1 && !Modifier.isStatic(m.getModifiers())) {
                    m.invoke(bean, fromPlain(v, m.getGenericParameterTypes()[0]));
                    return;
                }
            }
            for (Class<?> k = bean.getClass(); k != null && k != Object.class; k = k.getSuperclass()) {
                for (Field f : k.getDeclaredFields()) {
                    if (f.getName().equals(name) && !Modifier.isStatic(f.getModifiers())) {
                        f.setAccessible(true);
                        f.set(bean, fromPlain(v, f.getGenericType()));
                        return;
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Failed to set " + name + " on " + bean.getClass().getName() + ": " + e);
        }
    }
}
