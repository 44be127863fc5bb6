package com.dallator.util;

/**
 * The resource manager protects read/write access of any resource.<br>
 * <br>
 * Use<br>
 * Use any of the above methods to manage the resourece. The resource should be protected
 * such that no write access should be possible if a lock is active.<br>
 * <br>
 * Access and Compatibility<br>
 * In general methods of this class are thread safe. Implementation may enhance the synchronization.<br>
 * <br>
 * Notes<br>
 * Please not that only methods starting with "lock" and "unlock" are transactional.
 * All other methods use the internal locking.
 * <br>
 * Implementation Notes<br>
 * Any implementation changing this class must insure thread safety and transaction safety.<br>
 */
public class ResourceManager {

    /**
     * All lock state is read and written under this monitor, and waiting threads wait on the same
     * object.
     */
    private Object lockObject;
    /**
     * Recursion depth of the current owner. Zero means free, and lockOwner is then null.
     */
    private int lockCount = 0;
    private Thread lockOwner = null;

    /**
     * Generate a lock manager using itself (this) as lock object. This is the default implementation.
     */
    public ResourceManager() {
        super();
        lockObject = this;
    }

    /**
     * Use the given object as lock object to synchronize this lock manager.
     * @param lockObject
     * 		the object to be used as lock.
     */
    public ResourceManager(final Object lockObject) {
        super();
        // A null lock object falls back to this manager itself.
        this.lockObject = lockObject != null ? lockObject : this;
    }

    /**
     * Returns whether a lock is active.
     * @return
     * 		<CODE>true</CODE> if the resource is currently locked.
     */
    public boolean isLocked() {
        return lockCount > 0;
    }

    /**
     * Returns whether the next unlock call releases the resource.<br>
     * Note:<br>
     * Only a return value of <code>true</code> guarantees that a locked resource will free after the next unlock call.
     * Please note that this does not mean that all locks are release with the next unlock call!
     *
     * @return
     * 		<CODE>true</CODE> the next unlock call results in a free resource.
     */
    public boolean nextUnlockFreesResource() {
        return lockCount == 1;
    }

    /**
     * Locks a the resource recursivly. Means any call of one of the lock methods has to be matched with one call
     * of one of the <CODE>unlock()</CODE> methods before a resource will be freed.<br>
     * If the resource already is locked the execution execution stops until the resource has been unlocked.<br>
     * <br>
     * Notes for Implementation:<br>
     * The execution has to stop at this poin
     * until it is gurantueed that the resource has been freed or been unlocked.
     * The gurantee can be established by aquiring all necessary lock or by exclusive access to the fields 
     * holding information about locks.
     */
    public void lock() {
        synchronized (lockObject) {
            // The condition is rechecked after every wakeup because another thread may take the
            // lock first. An interrupt is swallowed and the thread keeps waiting.
            while (!requestLock())
                try {
                    lockObject.wait();
                } catch (InterruptedException e) {
                }
        }
    }

    /**
     * Tries to lock the resource. If the lock has been acquainted by this thread the lock counter will be incremented.
     * If ther resource was free it will be locked and the lock counter.
     * The counter will be reset to 1 and the lock will be aquained by this thread.
     *
     * @return
     * 			<CODE>true</CODE> lock was successful.
     */
    public boolean requestLock() {
        synchronized (lockObject) {
            // Re-entrant: the owning thread may lock again and only raises the count, while other
            // threads are refused without blocking.
            if (!isLocked() || Thread.currentThread() == lockOwner) {
                lockCount++;
                if (lockOwner == null)
                    lockOwner = Thread.currentThread();
                return true;
            } else
                return false;
        }
    }

    /**
     * Unlocks a resource. Each call of one of the {@link #lock()} methods has to be matched with this method
     * to allow access to a resource.<br>
     * If this methods is called on a unlocked a resource nothing happens. If a locked resource has been released
     * the threads waiting for a lock will be notified.
     */
    public void unlock() {
        synchronized (lockObject) {
            // Unlocking a free resource does nothing, so the count never goes below zero.
            if (isLocked()) {
                lockCount--;
                if (lockCount <= 0) {
                    lockOwner = null;
                    // All waiters are woken because the lock object may be shared with other waiting code.
                    lockObject.notifyAll();
                }
            }
        }
    }

    /**
     * Forces the resource free. This will set the internal lock counter to zero. If an
     * resources has been locked before any currently starving thread trying to gain access
     * on this resource will be notified.
     */
    public void forceUnlock() {
        synchronized (lockObject) {
            if (isLocked()) {
                lockCount = 0;
                lockOwner = null;
                // All waiters are woken because the whole recursion depth was dropped at once.
                lockObject.notifyAll();
            }
        }
    }

}
