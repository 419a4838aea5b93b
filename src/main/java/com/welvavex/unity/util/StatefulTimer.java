package com.welvavex.unity.util;

import com.welvavex.common.util.LogUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Wrapper for Timer that maintains state to avoid issues with start() being called while timer is paused or
 * after it has been stopped but not at zero timeout.
 */
public class StatefulTimer {

    /**
     * START_REQUESTED records a start() made while paused; resume() turns it into a real start,
     * and every other resume() leaves the timer STOPPED.
     */
    private enum TimerState {
        /** The timer was { @link #start()}ed. */
        STARTED,
        /** The timer was { @link #pause()}ed. */
        PAUSED,
        /** The timer was { @link #start()}ed but currently paused, this will trigger #start() when { @link #resume}ed. */
        START_REQUESTED,
        /** The timer was { @link #stop()} ed. */
        STOPPED
    }

    private final String name;
    private final Timer timer;
    private final Runnable taskRunnable;
    private TimerState logoutTimerState = TimerState.STOPPED;
    private TimerTask task;
    private long timeoutMillis;
    private long periodMillis;

    /**
     * Create a StatefulTimer that runs once after the timeout.
     */
    public StatefulTimer(String name, Runnable taskRunnable, long timeoutMillis) {
        this(name, taskRunnable, timeoutMillis, 0);
    }

    /**
     * Create a StatefulTimer that runs after the timeout and then every period, if the period is positive.
     */
    public StatefulTimer(String name, Runnable taskRunnable, long timeoutMillis, long periodMillis) {
        this.name = name;
        this.taskRunnable = taskRunnable;
        this.timeoutMillis = timeoutMillis;
        this.periodMillis = periodMillis;
        this.timer = new Timer(name);
    }

    /**
     * Set the timer timeout in milliseconds
     */
    public synchronized void setTimeoutMillis(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;

        // Only a running timer is rescheduled with the new value; a paused or stopped timer uses
        // it on its next start().
        if (logoutTimerState == TimerState.STARTED) {
            start();
        }
    }

    /**
     * Set the timer period in milliseconds. The timer will start up to the timeout
     * then will run in the background every period until it is stopped or paused.
     */
    public synchronized void setPeriodMillis(long periodMillis) {
        this.periodMillis = periodMillis;

        if (logoutTimerState == TimerState.STARTED) {
            start();
        }
    }

    /**
     * Start the timer. The timer state is set to { @link TimerState#STARTED} unless currently in the
     * { @link TimerState#PAUSED} state, in which case the state will be set to { @link TimerState#START_REQUESTED}
     * which will cause the timer to reset and restart when the timer is resumed.
     */
    public synchronized void start() {
        LogUtils.d("StatefulTimer.start");
        // While paused, start() only records the request, and nothing is scheduled until resume().
        if (logoutTimerState == TimerState.PAUSED) {
            LogUtils.d("StatefulTimer.start: was paused, now start_requested");
            logoutTimerState = TimerState.START_REQUESTED;
        } else {
            LogUtils.d("StatefulTimer.start: starting");
            // Cancel the old task first so a restart never leaves two tasks queued on the one
            // Timer thread.
            cancel();

            // A timeout of zero or less schedules nothing, and the state is left as it was.
            if(timeoutMillis > 0) {
                task = new TimerTask() {
                    @Override
                    public void run() {
                        taskRunnable.run();
                    }
                };

                logoutTimerState = TimerState.STARTED;

                // Timer.schedule throws IllegalStateException once the Timer has been cancelled or
                // its thread has died; this is logged and not rethrown.
                try {
                    if(periodMillis > 0) {
                        LogUtils.d(String.format("Starting timer: %1$s timeout %2$dms period %3$dms", name, timeoutMillis, periodMillis));
                        // Fixed-delay repeat: with timeout 5000 and period 1000 the task runs
                        // after about 5s, then about 1s after each previous run.
                        timer.schedule(task, timeoutMillis, periodMillis);
                    } else {
                        LogUtils.d(String.format("Starting timer: %1$s timeout %2$dms", name, timeoutMillis));
                        timer.schedule(task, timeoutMillis);
                    }
                } catch (IllegalStateException ex) {
                    LogUtils.e("Timer state exception." + ex.getMessage(), ex);
                }
            } else {
                LogUtils.i("Timer disabled (timeout == 0): " + name);
            }
        }
    }

    /**
     * Resume the timer after being paused.
     */
    public synchronized void resume() {
        LogUtils.d("StatefulTimer.resume");
        if (logoutTimerState == TimerState.START_REQUESTED) {
            LogUtils.d("StatefulTimer.resume: was start_requested, now stopped and triggering start");
            // Reset to STOPPED first so start() takes the scheduling branch instead of recording
            // another request.
            logoutTimerState = TimerState.STOPPED;
            start();
        } else {
            logoutTimerState = TimerState.STOPPED;
        }
    }

    /**
     * Pause the timer and set state to { @link TimerState#PAUSED}.
     */
    public synchronized void pause() {
        LogUtils.d("StatefulTimer.pause");
        cancel();
        logoutTimerState = TimerState.PAUSED;
    }

    /**
     * Stop the timer and set state to { @link TimerState#STOPPED}
     */
    public synchronized void stop() {
        LogUtils.d("StatefulTimer.stop");
        cancel();
        // A paused timer stays PAUSED, so a start() after this is still deferred until resume().
        if (logoutTimerState != TimerState.PAUSED) {
            logoutTimerState = TimerState.STOPPED;
        }
    }

    /**
     * purge() drops cancelled tasks from the Timer queue so repeated restarts do not pile them up;
     * nulling the task makes a second cancel a no-op.
     */
    private synchronized void cancel() {
        if (task != null) {
            task.cancel();
            task = null;
            timer.purge();
        }
    }
}
