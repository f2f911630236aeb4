/*
 * Runs TrackerTask on a daemon Timer named PropFilesTracker, first immediately and then once a
 * minute; the timer and task are created once when the class loads.
 */
package com.eg.btm;

import java.util.Timer;

public class PropertyFilesTracker {

    static final long TRACK_INTERVAL_MS = 1000 * 60;
    static Timer trackerTimer;
    static TrackerTask trackerTask;

    static {
        try {
            trackerTimer = new Timer("PropFilesTracker", true);
            trackerTask = new TrackerTask();
        } catch (TimerFailureException ignored) {
        }
    }

    static void startTracking() {
        try {
            // Timer.schedule throws IllegalStateException if the task is already scheduled or the
            // timer is cancelled, so tracking can start only once per class load and never after
            // stopTracking.
            trackerTimer.schedule(trackerTask, 0, TRACK_INTERVAL_MS);
            Log.logger.info("Property files : {} being tracked every {} milliseconds. ", PropsManager.getBtmOtherPath(), TRACK_INTERVAL_MS);
        } catch (TimerFailureException ignored) {
        }
    }

    static void stopTracking() {
        try {
            trackerTimer.cancel();
            trackerTask.cancel();
            Log.logger.info("Stopping logging properties file tracker task");
        } catch (TimerFailureException ignored) {
        }
    }
}
