package kd.hr.hbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the HR layer's application cache: an in-process map per application. */
public class HRAppCache {
    private static final Map<String, HRAppCache> CACHES = new ConcurrentHashMap<>();
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public static HRAppCache get(String appKey) {
        return CACHES.computeIfAbsent(appKey, k -> new HRAppCache());
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public Object getValue(String key) {
        return values.get(key);
    }

    public void remove(String key) {
        values.remove(key);
    }
}
