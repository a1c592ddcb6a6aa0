package kd.fi.er.business.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Values loaded once for the current action on this thread; remove() ends the action.
 */
public class ActionLocalCache {

    private static final ThreadLocal<ActionLocalCache> CURRENT = ThreadLocal.withInitial(ActionLocalCache::new);

    private final Map<String, Object> values = new HashMap<>();

    public static ActionLocalCache get() {
        return CURRENT.get();
    }

    public static void remove() {
        CURRENT.remove();
    }

    /** The value kept under key and subKey, loaded on the first call; a null value is kept too. */
    @SuppressWarnings("unchecked")
    public <T> T get(String key, String subKey, Supplier<T> loader) {
        String cacheKey = key + "/" + subKey;
        if (!values.containsKey(cacheKey)) {
            values.put(cacheKey, loader.get());
        }
        return (T) values.get(cacheKey);
    }
}
