package kd.hr.hbp.business.cache.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the HR layer's cache factory: an in-process map per application and region. */
public class HBPCacheFactory {
    private static final Map<String, HBPCacheFactory> CACHES = new ConcurrentHashMap<>();
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public static HBPCacheFactory getInstance(String appId, String region) {
        return CACHES.computeIfAbsent(appId + "/" + region, k -> new HBPCacheFactory());
    }

    public void updateCache(String key, String value) {
        values.put(key, value);
    }

    public String getCache(String key) {
        return values.get(key);
    }
}
