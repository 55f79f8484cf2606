/*
 * Runs tasks on a pool with an unbounded queue and lets callers hold tasks back. pause sets a flag
 * under pauseLock, each worker checks it in beforeExecute and waits on unpaused, and resume clears
 * it and wakes every waiting worker.
 */
package com.fennotor.android.display.http;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A thread pool whose queued tasks wait while it is paused; tasks already running go on.
 */
public class PausableThreadPoolExecutor extends ThreadPoolExecutor {

    private final ReentrantLock pauseLock = new ReentrantLock();
    private final Condition unpaused = pauseLock.newCondition();
    private boolean isPaused;

    public PausableThreadPoolExecutor(int coreSize, int maxSize, long keepAliveTime, TimeUnit unit) {
        super(coreSize, maxSize, keepAliveTime, unit, new LinkedBlockingQueue<Runnable>());
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        pauseLock.lock();
        try {
            // A loop, not an if, since await can wake spuriously. A task picked up while paused
            // waits here on its worker thread.
            while (isPaused) {
                unpaused.await();
            }
        } catch (InterruptedException ie) {
            // An interrupt ends the wait and is set again on the thread so the task can see it.
            // The task then runs even if the pool is still paused.
            t.interrupt();
        } finally {
            pauseLock.unlock();
        }
    }

    public void pause() {
        pauseLock.lock();
        try {
            isPaused = true;
        } finally {
            pauseLock.unlock();
        }
    }

    public void resume() {
        pauseLock.lock();
        try {
            isPaused = false;
            unpaused.signalAll();
        } finally {
            pauseLock.unlock();
        }
    }
}
