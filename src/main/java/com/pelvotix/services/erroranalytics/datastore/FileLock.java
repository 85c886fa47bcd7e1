/*
 * Gives each file name its own read-write lock, created on first use and kept in a shared map.
 * Many readers or one writer can then hold a file at a time within the process. Callers pair each
 * acquire that returned true with the matching unlock on the same name.
 */
package com.pelvotix.services.erroranalytics.datastore;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Read and write locks per file name. An acquire waits a short while and answers false when the
 * lock can't be had, so the caller skips that file.
 */
public class FileLock
{
    private final static long TIMEOUT_MS = 500;

    private final static ConcurrentHashMap<String, ReentrantReadWriteLock> _locks = new ConcurrentHashMap<>();

    private static ReentrantReadWriteLock lockFor(String filename)
    {
        // computeIfAbsent is atomic on a ConcurrentHashMap, so two threads asking for a new name
        // get the same lock.
        return _locks.computeIfAbsent(filename, name -> new ReentrantReadWriteLock());
    }

    public static boolean acquireReadLock(String filename)
    {
        try {
            return lockFor(filename).readLock().tryLock(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException exception) {
            // Restores the interrupt flag that the wait cleared, then reports the lock as not
            // taken.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public static void unlockReadLock(String filename)
    {
        lockFor(filename).readLock().unlock();
    }

    public static boolean acquireWriteLock(String filename)
    {
        try {
            return lockFor(filename).writeLock().tryLock(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public static void unlockWriteLock(String filename)
    {
        lockFor(filename).writeLock().unlock();
    }
}
