package kd.bos.entity.cache;

/**
 * Stand-in of the Cosmic platform's IAppCache (not Kingdee code): one application's shared cache.
 */
public interface IAppCache {

    <T> T get(String key, Class<T> type);

    void remove(String key);
}
