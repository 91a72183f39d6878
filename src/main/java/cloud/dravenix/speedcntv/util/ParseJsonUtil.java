/*
 * Thin static wrappers around one shared Gson for beans and lists.
 */
package cloud.dravenix.speedcntv.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * JSON to beans and back, over gson.
 */
public class ParseJsonUtil {
    private static final Gson gson = new Gson();

    public static <T> T jsonToClass(String json, Class<T> cls) {
        return gson.fromJson(json, cls);
    }

    public static String getJson(Object bean, Class<?> cls) {
        return gson.toJson(bean, cls);
    }

    public static <T> List<T> parseListJson(String json, Class<T> cls) {
        // Builds List<cls> at runtime, since a plain List type would leave gson producing maps
        // instead of cls objects.
        return gson.fromJson(json, TypeToken.getParameterized(List.class, cls).getType());
    }

    public static <T> T parseMoreJson(String json, Class<T> cls) {
        return gson.fromJson(json, cls);
    }
}
