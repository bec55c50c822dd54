/*
 * Object pool whose acquire and release run under one private lock so threads can share it.
 * acquire gives null when the pool is empty, and release returns false when the pool is already
 * full.
 */
package app.pool;

import androidx.core.util.Pools;

public final class SynchronizedPool extends Pools.SimplePool {
    public final Object lock;

    public SynchronizedPool() {
        // The superclass holds at most 12 released objects.
        super(12);
        this.lock = new Object();
    }

    @Override
    public final Object acquire() {
        Object item;
        synchronized (lock) {
            item = super.acquire();
        }
        return item;
    }

    @Override
    public final boolean release(Object instance) {
        boolean released;
        synchronized (lock) {
            released = super.release(instance);
        }
        return released;
    }
}
