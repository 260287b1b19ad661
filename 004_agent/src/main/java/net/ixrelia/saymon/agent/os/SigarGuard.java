/*
 * Runs callbacks against one shared Sigar instance under a lock, so callers reach the instance
 * only inside withLockedSigar.
 */
package net.ixrelia.saymon.agent.os;

import java.util.concurrent.locks.ReentrantLock;

import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;

/**
 * Serialises access to a raw Sigar instance, which is not thread-safe: each call of
 * withLockedSigar runs alone.
 */
public class SigarGuard {

    @FunctionalInterface
    public interface Fn<T> {
        T apply(Sigar sigar) throws SigarException;
    }

    private final Sigar sigar;
    /**
     * Reentrant, so a callback may call withLockedSigar again on the same thread without deadlock.
     */
    private final ReentrantLock lock = new ReentrantLock();

    public SigarGuard(Sigar sigar) {
        this.sigar = sigar;
    }

    public <T> T withLockedSigar(Fn<T> fn) throws SigarException {
        // Taken before the try, so unlock runs only once the lock is held. An exception from the
        // callback still releases it.
        lock.lock();
        try {
            return fn.apply(sigar);
        } finally {
            lock.unlock();
        }
    }
}
