/*
 * Static pass-throughs to one Gson instance that turn JSON text into objects and back. The Type
 * and TypeToken overloads keep generic parameters such as List<Foo>, which a plain Class cannot
 * carry.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * Gson wrapper shared by the module.
 */
public final class Json {

    /**
     * Gson instances are thread-safe, so one instance with default settings serves every caller.
     */
    private static final Gson GSON = new Gson();

    private Json() {
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    public static <T> T fromJson(String json, Type type) {
        return GSON.fromJson(json, type);
    }

    public static <T> T fromJson(String json, TypeToken<T> typeToken) {
        return GSON.fromJson(json, typeToken.getType());
    }

    public static String toJson(Object obj) {
        return GSON.toJson(obj);
    }

    public static String toJson(Object obj, Type type) {
        return GSON.toJson(obj, type);
    }

    public static String toJson(Object obj, TypeToken<?> typeToken) {
        return GSON.toJson(obj, typeToken.getType());
    }
}
