package app.pool;

import pools.ObjectPool;

public final class SynchronizedPool extends ObjectPool {
    public final Object lock;

    public SynchronizedPool() {
        // The superclass is built with 12 and 1; see ObjectPool for what they mean.
        super(12, 1);
        this.lock = new Object();
    }

    /**
     * Serializes acquire so two threads never receive the same pooled object.
     */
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
