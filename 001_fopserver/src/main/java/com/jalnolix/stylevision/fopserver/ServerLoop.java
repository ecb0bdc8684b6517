/*
 * Runs a polling loop that asks the subclass whether work is pending, then either calls its work
 * method or waits on the loop thread's monitor until notified or a short timeout passes.
 * notifyLoop only has an effect once loop or loopInThread is running, because the monitor is the
 * thread recorded on entry. stop clears a shared flag and wakes that thread so the next check ends
 * the loop, and onExit runs on every exit path.
 */
package com.jalnolix.stylevision.fopserver;

import java.util.concurrent.atomic.AtomicBoolean;

abstract class ServerLoop
{
    /**
     * Set when loop starts and null until then, so a notifyLoop call made earlier does nothing.
     */
    private Thread currentThread = null;
    private final AtomicBoolean keepRunning = new AtomicBoolean(false);
    // milliseconds to wait even without notification
    private int timeOutMs = 133;

    /** Call this function to wake up the waiting server loop. */
    void notifyLoop()
    {
        if(currentThread == null)
        {
            return;
        }
        synchronized(currentThread)
        {
            currentThread.notify();
        }
    }

    /** Call this function to stop the processing loop. Next time {@link #wouldWait()} is called, {@link #loopDo()} will not be called. */
    void stop()
    {
        keepRunning.set(false);
        notifyLoop();
    }

    /** Check whether the server loop would wait, for example because there are no more input files. Inputs will be retrieved in that case when the server loop is notify()d. */
    protected abstract boolean wouldWait();

    /** Main site-specific method once the server loop knows there's something to do. */
    protected abstract void loopDo();

    /** Event handler called on entry of the server loop. */
    protected boolean onStart() { return true; }
    /** Event handler called on exit of the server loop. */
    protected void onExit() { }

    /** Loop in a separate thread. */
    final void loopInThread()
    {
        new Thread(() -> loop()).start();
    }

    /** Loop in the calling thread. */
    final void loop()
    {
        currentThread = Thread.currentThread();
        // If onStart returns false, the while body never runs, but onExit still runs in the
        // finally block.
        keepRunning.set(onStart());
        try
        {
            while(keepRunning.get())
            {
                if(wouldWait())
                {
                    try
                    {
                        synchronized(currentThread)
                        {
                            // The flag and the work condition are checked again while holding the
                            // monitor, so work that arrives after the unsynchronized check, or a
                            // stop that lands before the lock is taken, is not slept through for a
                            // full timeout.
                            if(!keepRunning.get())
                            {
                                return;
                            }
                            if(wouldWait())
                            {
                                currentThread.wait(timeOutMs);
                                continue;
                            }
                        }
                    }
                    catch(InterruptedException ex)
                    {
                        // continue loop
                        continue;
                    }
                }
                loopDo();
            }
        }
        finally
        {
            onExit();
        }
    }
}
