/*
 * Holds one process-wide ReentrantLock that BLE readers take with tryLock, so an overlapping
 * request reports busy instead of waiting.
 */
package app.muse.sensorbridge;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Shared BLE-session lock. Every BLE session takes this lock so separate sessions never touch
 * the radio at the same time.
 *
 * <p>Non-blocking use via {@code tryLock()}: callers use it as a "busy" check so a concurrent
 * call reports busy instead of waiting (and instead of overlapping BLE).
 */
public final class BleLock {
    public static final ReentrantLock LOCK = new ReentrantLock();

    private BleLock() {}
}
