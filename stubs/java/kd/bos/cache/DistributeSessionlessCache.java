package kd.bos.cache;

/**
 * Stand-in of the Cosmic platform's DistributeSessionlessCache (not Kingdee code): string values and counters
 * (one key space) with a time to live.
 */
public interface DistributeSessionlessCache {

    /** The value, or null when the key is missing or expired. */
    String get(String key);

    /** Stores the value (no expiry until {@link #expireAfter}). */
    void put(String key, String value);

    void remove(String key);

    /** Adds delta to the counter (a missing or expired key starts at 0) and returns the new value. */
    long incrBy(String key, long delta);

    /** The key expires the given number of seconds from now. */
    void expireAfter(String key, int seconds);
}
