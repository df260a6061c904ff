/*
 * Converts JSON to objects and back with Gson, reading and writing only fields marked with
 * @Expose. The two parse overloads differ only in taking a TypeToken for generic types or a plain
 * Class. Both return null for null input or malformed JSON. A new Gson is built on each call.
 */
package com.belnemex.officialapp.common.utils;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

public class GsonUtils {
    public static <T> T parseJson(String json, TypeToken<T> typeToken) {
        if (json == null) {
            return null;
        }

        // Every pair of adjacent double quotes becomes null, so an empty string value such as
        // "name":"" is read as a null field.
        String text = json.replaceAll("\"\"", "null");// 替换空字符串为null,java中的空字符串与null是不同的

        Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .serializeNulls()
                .create();
        T t = null;
        try {
            t = gson.fromJson(text, typeToken.getType());
        } catch (JsonSyntaxException e) {
            Log.e(GsonUtils.class.getSimpleName(), e.getMessage());
        }

        return t;
    }

    public static <T> T parseJson(String json, Class<T> type) {
        if (json == null) {
            return null;
        }

        String text = json.replaceAll("\"\"", "null");// 替换空字符串为null,java中的空字符串与null是不同的

        Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .serializeNulls()
                .create();
        T t = null;
        try {
            t = gson.fromJson(text, type);
        } catch (JsonSyntaxException e) {
            Log.e(GsonUtils.class.getSimpleName(), e.getMessage());
        }

        return t;
    }

    public static String objectToJson(Object src) {
        // serializeNulls makes fields holding null appear as null in the output instead of being
        // left out.
        Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .serializeNulls()
                .create();
        return gson.toJson(src);
    }
}
