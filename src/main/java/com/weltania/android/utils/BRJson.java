/*
 * Converts in both directions. toBean walks a bean's fields from getAllFields and passes each JSON
 * value through convert. convert recurses into lists, maps and nested beans using the field's
 * generic type, and falls back to toValue for scalars. toJson goes the other way through wrap,
 * which builds JSONArray and JSONObject trees from collections, arrays, maps and beans field by
 * field, up to a depth limit. toBRMap copies a parsed object's top-level values without converting
 * them.
 */
package com.weltania.android.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reflection-based conversion between JSON and beans, matching fields by name.
 */
public class BRJson {

    /**
     * Fills the given bean from json and returns it. Fields missing from json keep their value; a
     * field that cannot be converted is logged and skipped. A null json leaves the bean as it is.
     */
    public static <T> T toBean(JSONObject json, T bean) {
        if (json == null) {
            return bean;
        }
        for (Field field : getAllFields(bean.getClass())) {
            // A key mapped to JSON null still counts as present, so it clears an object field to
            // null.
            if (!json.has(field.getName())) {
                continue;
            }
            try {
                Object value = convert(json.get(field.getName()), field.getType(), field.getGenericType());
                // A primitive field cannot hold null, so it keeps its current value instead of
                // failing in Field.set.
                if (value == null && field.getType().isPrimitive()) {
                    continue;
                }
                // A value of the wrong type makes set throw IllegalArgumentException, which the
                // catch logs, so only this field is skipped.
                field.setAccessible(true);
                field.set(bean, value);
            } catch (Exception e) {
                BRLogger.w(e, "Field [%s] skipped", field.getName());
            }
        }
        return bean;
    }

    /**
     * Puts every top-level key of json into map. The text is parsed first, so bad JSON throws and
     * leaves the map unchanged.
     */
    public static void toBRMap(String json, BRHashMap map) throws JSONException {
        JSONObject object = new JSONObject(json);
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Values keep their org.json types. Nested objects and arrays arrive as JSONObject or
            // JSONArray, and JSON null arrives as JSONObject.NULL, which BRHashMap.get treats as
            // absent.
            map.put(key, object.get(key));
        }
    }

    /**
     * Never throws: an object that cannot be converted is given as String.valueOf.
     */
    public static String toJson(Object object) {
        try {
            return String.valueOf(wrap(object, 0));
        } catch (Throwable e) {
            return String.valueOf(object);
        }
    }

    /**
     * Instance fields of the class and all its superclasses, subclass first. Static and synthetic
     * fields are left out.
     */
    public static List<Field> getAllFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        // When a subclass and its superclass both declare a field with the same name, both are
        // returned, the subclass one first. toBean then sets both, and in wrap the later put keeps
        // the superclass value.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static Object convert(Object value, Class<?> type, Type generic) throws Exception {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        // The element type comes from the field's generic type. For List<Integer>, the array [1,
        // 2] gives Integer values, while a raw List keeps whatever the parser produced. The result
        // is always an ArrayList, so the field's type must accept one.
        if (List.class.isAssignableFrom(type) && value instanceof JSONArray) {
            Type item = typeArgument(generic, 0);
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(convert(array.get(i), rawClass(item), item));
            }
            return list;
        }
        if (Map.class.isAssignableFrom(type) && value instanceof JSONObject) {
            // Index 1 is V in Map<K, V>. Keys stay strings, and entries follow the order that
            // keys() returns.
            Type item = typeArgument(generic, 1);
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, convert(object.get(key), rawClass(item), item));
            }
            return map;
        }
        // Any other JSON object becomes a new instance made through the no-argument constructor,
        // which may be private. A class without one throws NoSuchMethodException, and the
        // outermost field being filled is skipped. A String target takes the object's JSON text
        // through toValue.
        if (value instanceof JSONObject && !type.isInstance(value) && type != String.class) {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return toBean((JSONObject) value, constructor.newInstance());
        }
        return toValue(value, type);
    }

    /**
     * Converts a scalar to type: numbers between number types, numeric and boolean text, constant
     * names to enums, and anything to String. Throws when no conversion applies.
     */
    static Object toValue(Object value, Class<?> type) {
        // Primitive classes never match isInstance. An Integer headed for an int field therefore
        // goes through the number branch below and comes back boxed.
        if (type.isInstance(value)) {
            return value;
        }
        if (type == String.class) {
            return String.valueOf(value);
        }
        if (type.isEnum()) {
            // The name must match exactly, so "RED" works and "red" throws
            // IllegalArgumentException.
            return Enum.valueOf(type.asSubclass(Enum.class), value.toString());
        }
        if (type == boolean.class || type == Boolean.class) {
            // A number is true when its int part is nonzero, so 0.5 gives false. Text is true only
            // for "true" in any letter case; "yes" or "1" gives false.
            return value instanceof Number ? ((Number) value).intValue() != 0 : Boolean.parseBoolean(value.toString());
        }
        // Text is trimmed and parsed as a BigDecimal, so " 12.7 " is accepted. Non-numeric text,
        // including a Boolean's "true", throws NumberFormatException.
        Number number = value instanceof Number ? (Number) value : new BigDecimal(value.toString().trim());
        if (type == int.class || type == Integer.class) {
            // The cast truncates, so 12.7 gives 12. A Long of 3000000000 wraps to -1294967296,
            // while a Double that large is clamped to Integer.MAX_VALUE.
            return number.intValue();
        } else if (type == long.class || type == Long.class) {
            return number.longValue();
        } else if (type == float.class || type == Float.class) {
            return number.floatValue();
        } else if (type == double.class || type == Double.class) {
            return number.doubleValue();
        }
        throw new IllegalArgumentException(value.getClass().getName() + " is not " + type.getName());
    }

    private static Type typeArgument(Type type, int index) {
        // A raw type gives Object, which leaves elements unconverted. A wildcard such as ? extends
        // Foo is not a Class, so rawClass turns it into Object too.
        return type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[index] : Object.class;
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        return type instanceof Class ? (Class<?>) type : Object.class;
    }

    private static Object wrap(Object object, int depth) throws Exception {
        if (object == null) {
            return JSONObject.NULL;
        }
        if (object instanceof String || object instanceof Number || object instanceof Boolean
                || object instanceof JSONObject || object instanceof JSONArray) {
            return object;
        }
        // Below the JSON scalars above, anything nested deeper than 8 becomes its toString text.
        // This bounds recursion on cyclic graphs, such as a child that points back to its parent.
        if (depth > 8) {
            return String.valueOf(object);
        }
        if (object instanceof Enum) {
            return ((Enum<?>) object).name();
        }
        if (object instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) object) {
                array.put(wrap(item, depth + 1));
            }
            return array;
        }
        if (object.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < Array.getLength(object); i++) {
                array.put(wrap(Array.get(object, i), depth + 1));
            }
            return array;
        }
        JSONObject json = new JSONObject();
        // Keys are made text with String.valueOf, so the keys 1 and "1" land on the same JSON key,
        // and the later entry wins.
        if (object instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
                json.put(String.valueOf(entry.getKey()), wrap(entry.getValue(), depth + 1));
            }
            return json;
        }
        // Uses the same field list as toBean, private fields included, so field names match
        // between toJson output and toBean input.
        for (Field field : getAllFields(object.getClass())) {
            field.setAccessible(true);
            json.put(field.getName(), wrap(field.get(object), depth + 1));
        }
        return json;
    }
}
