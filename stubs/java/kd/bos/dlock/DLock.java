package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in of the Cosmic platform's distributed lock (not Kingdee code): in-process, one holder per key;
 * {@link #tryLock()} does not wait.
 */
public class DLock implements AutoCloseable {

    private static final Map<String, DLock> HOLDERS = new ConcurrentHashMap<>();

    private final String key;
    private final String description;
    private boolean held;

    private DLock(String key, String description) {
        this.key = key;
        this.description = description;
    }

    public static DLock create(String lockKey, String description) {
        return new DLock(lockKey, description);
    }

    /** @return true when this lock now holds the key, false when another holder has it */
    public synchronized boolean tryLock() {
        if (!held) {
            held = HOLDERS.putIfAbsent(key, this) == null;
        }
        return held;
    }

    /** Releases the key if this lock holds it; safe to call when tryLock failed. */
    @Override
    public synchronized void close() {
        if (held) {
            HOLDERS.remove(key, this);
            held = false;
        }
    }
}
