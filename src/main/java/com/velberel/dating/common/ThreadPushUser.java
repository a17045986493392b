/*
 * Runs on a thread the caller supplies. run walks the delay list once, sleeping in 100 ms steps
 * with a pause check before each, while pauseThread and resumeThread flip a flag guarded by the
 * object's monitor. Interrupting the thread ends the schedule at once.
 */
package com.velberel.dating.common;

import android.content.Intent;

import com.velberel.dating.AchatApplication;

import java.util.List;

/**
 * Push schedule of suggested users: each number of the list is a delay in seconds after the
 * previous push (or the start). When it has passed it broadcasts
 * "com.velberel.dating.push_user_thread" with the String extra "type". Time counts only while
 * not paused; the run ends after the last entry.
 */
public class ThreadPushUser implements Runnable {
    private final List<Integer> list;
    private final String type;
    private boolean paused = false;

    public ThreadPushUser(List<Integer> list, String type) {
        this.list = list;
        this.type = type;
    }

    @Override
    public void run() {
        try {
            for (Integer seconds : list) {
                // Null and non-positive entries push immediately. An entry of 3 gives 3000 ms,
                // slept as thirty 100 ms steps.
                long left = seconds == null ? 0 : seconds * 1000L;
                while (left > 0) {
                    waitWhilePaused();
                    long step = Math.min(left, 100);
                    Thread.sleep(step);
                    left -= step;
                }
                // Checked again so that no push is broadcast while paused, even after a zero
                // delay.
                waitWhilePaused();
                Intent intent = new Intent();
                intent.setAction("com.velberel.dating.push_user_thread");
                intent.putExtra("type", type);
                AchatApplication.getGlobalContext().sendBroadcast(intent);
            }
        } catch (InterruptedException e) {
            // ends the schedule
        }
    }

    /**
     * wait releases the monitor so resumeThread can get in, and the loop guards against spurious
     * wakeups.
     */
    private synchronized void waitWhilePaused() throws InterruptedException {
        while (paused) {
            wait();
        }
    }

    public synchronized void pauseThread() {
        paused = true;
    }

    public synchronized void resumeThread() {
        paused = false;
        notifyAll();
    }
}
