/*
 * Parses JSON text with org.json and converts the result recursively into plain Java values. Any
 * JSONException, including one raised during conversion, is wrapped in a ModuleLoadException, so
 * callers handle a single checked error. parseObject requires an object at the top level, while
 * parseValue accepts any JSON value there. Both hand the parsed tree to toJava, which calls toMap
 * for objects and walks arrays element by element.
 */
package com.talmetro.loader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns JSON text into plain Java values through org.json: objects become Maps (keys in file
 * order), arrays Lists, numbers Numbers, null null.
 */
public final class JsonUtils {

    private JsonUtils() {}

    public static Map<String, Object> parseObject(String json) throws ModuleLoadException {
        try {
            // Text that does not begin with an object, such as "[1]", makes the JSONObject
            // constructor throw.
            return toMap(new JSONObject(json));
        } catch (JSONException e) {
            throw new ModuleLoadException("Invalid JSON: " + e.getMessage(), e);
        }
    }

    public static Object parseValue(String json) throws ModuleLoadException {
        try {
            // nextValue reads only the first value in the text. For example, "true" yields
            // Boolean.TRUE.
            return toJava(new JSONTokener(json).nextValue());
        } catch (JSONException e) {
            throw new ModuleLoadException("Invalid JSON: " + e.getMessage(), e);
        }
    }

    private static Map<String, Object> toMap(JSONObject obj) throws JSONException {
        // LinkedHashMap keeps the keys in the order that obj.keys() returns them.
        Map<String, Object> map = new LinkedHashMap<>();
        for (Iterator<String> keys = obj.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Each value is converted before it is stored, so nested objects and arrays become
            // Maps and Lists at every depth.
            map.put(key, toJava(obj.get(key)));
        }
        return map;
    }

    private static Object toJava(Object value) throws JSONException {
        if (value instanceof JSONObject) return toMap((JSONObject) value);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) list.add(toJava(array.get(i)));
            return list;
        }
        // JSONObject.NULL is a sentinel object, compared here by identity, and it becomes Java
        // null. Strings, numbers and booleans pass through unchanged.
        return value == JSONObject.NULL ? null : value;
    }
}
