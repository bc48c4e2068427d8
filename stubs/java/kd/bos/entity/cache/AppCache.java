package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in of the Cosmic platform's AppCache (not Kingdee code): in-process, one cache per application id.
 */
public final class AppCache {

    /**
     * Held in this process only, while the platform's AppCache is shared through its distributed
     * cache.
     */
    private static final Map<String, IAppCache> APPS = new ConcurrentHashMap<>();

    private AppCache() {
    }

    public static IAppCache get(String appId) {
        return APPS.computeIfAbsent(String.valueOf(appId), a -> new LocalAppCache());
    }

    /** 进程内的应用缓存。 */
    private static final class LocalAppCache implements IAppCache {

        private final Map<String, Object> values = new ConcurrentHashMap<>();

        @Override
        public <T> T get(String key, Class<T> type) {
            Object value = values.get(key);
            return type.isInstance(value) ? type.cast(value) : null;
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }
    }
}
