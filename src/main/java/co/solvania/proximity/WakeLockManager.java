/*
 * Singleton registry from small int ids to partial wake locks, so a lock taken in one component
 * can be released by another that only receives the id in an intent extra. Both methods are
 * synchronized on the instance, which guards the map and the counter.
 */
package co.solvania.proximity;

import android.content.Context;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * Holds partial wake locks by id, so a command can carry its wake lock to the service.
 */
class WakeLockManager {

    /**
     * Upper bound on how long a lock is held when release is never called.
     */
    private static final long TIMEOUT_MILLIS = 60 * 1000L;
    private static final WakeLockManager INSTANCE = new WakeLockManager();

    private final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<>();
    private int lastId = 0;

    static WakeLockManager getInstance() {
        return INSTANCE;
    }

    /**
     * Acquires a partial wake lock that times out on its own.
     *
     * @return the id to release it with, always greater than 0
     */
    synchronized int acquire(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock =
                powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "proximity:command");
        // Not reference counted, so a single release ends the lock.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire(TIMEOUT_MILLIS);
        // Ids run 1, 2, ... and wrap from Integer.MAX_VALUE back to 1, never 0, so 0 can stand for
        // no lock.
        lastId = (lastId == Integer.MAX_VALUE) ? 1 : lastId + 1;
        wakeLocks.put(lastId, wakeLock);
        return lastId;
    }

    /**
     * Releases the wake lock with this id; 0 or an unknown id does nothing.
     */
    synchronized void release(int id) {
        PowerManager.WakeLock wakeLock = wakeLocks.get(id);
        if (wakeLock != null) {
            wakeLocks.remove(id);
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }
}
