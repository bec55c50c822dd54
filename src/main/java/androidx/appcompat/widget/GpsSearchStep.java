package androidx.appcompat.widget;

import android.location.Location;

import app.filters.GpsSearchTask;
import app.filters.TaskQueueThread;

import java.util.List;

/**
 * Runs a GpsSearchTask step on the main thread: kind 1 takes a location fix, stops the updates
 * and lets the queued search run; kind 2 delivers the result list.
 */
public final class GpsSearchStep implements Runnable {
    public final int kind;
    public final GpsSearchTask task;
    public final Object arg;

    public GpsSearchStep(int kind, GpsSearchTask task, Object arg) {
        this.kind = kind;
        this.task = task;
        this.arg = arg;
    }

    @Override
    public final void run() {
        if (kind == 1) {
            Location location = (Location) arg;
            // Both coordinates and hasFix change under the task's lock, so a reader never sees a
            // fix without its coordinates.
            synchronized (task) {
                task.coordinates[0] = location.getLatitude();
                task.coordinates[1] = location.getLongitude();
                task.hasFix = true;
            }
            // One fix is enough; further updates are stopped.
            GpsSearchTask.stopUpdates(task);
            task.updateLoading(false);
            TaskQueueThread queue = (TaskQueueThread) task.host.taskQueue;
            // notifyAll must hold the monitor, and hasFix is set first, so the woken queue thread
            // finds the fix.
            synchronized (queue.lock) {
                queue.lock.notifyAll();
            }
        } else {
            // Any kind other than 1 is taken as a result list.
            task.deliverResult((List) arg);
        }
    }
}
