package app.filters;

import android.view.View;

import tasks.TaskFragment;
import h0.ViewHandler;

import java.util.Queue;

/**
 * Holds a task queue thread and a host; busy lets only one dispatch to the host run at a time.
 */
public final class TaskDispatcher implements ViewHandler {

    public Object handler; // handler for result dispatching
    public final Object taskQueue;
    public boolean busy;

    public TaskDispatcher() {
        this.taskQueue = new Object();
    }

    public TaskDispatcher(TaskHost host) {
        // define task queue
        this.taskQueue = new TaskQueueThread(this);
        this.busy = false;

        // assign handler
        this.handler = host;

        // start task queue thread
        ((TaskQueueThread)this.taskQueue).start();
    }

    public TaskDispatcher(j.ViewOwner owner, boolean flag, c.ViewCallback callback) {
        this.handler = owner;
        this.busy = flag;
        this.taskQueue = callback;
    }

    // view callback
    @Override
    public final boolean handleView(View v) {
        throw null;
    }

    // method to enqueue task
    public final void enqueue(SearchTask task, boolean resultAware) {
        // queue task
        synchronized (((TaskQueueThread)taskQueue).lock) {
            // Tasks that are not result-aware are queued as a copy. A task that is not a
            // GpsSearchTask is silently dropped.
            if (true == resultAware) // queue task as it is
                ((TaskQueueThread)taskQueue).pending.add(task);
            else // queue a copy of the task
                try {
                    ((TaskQueueThread)taskQueue).pending.add(new GpsSearchTask((GpsSearchTask)task));
                } catch (Exception e) {

                }
            ((TaskQueueThread)taskQueue).lock.notifyAll();
        }
    }

    // method to dispatch task results
    public final void dispatch(SearchTask task) {
        // check reference
        if (task == null)
            return;

        // drop completed task from queue
        if (true == task.isDone()) {
            ((TaskQueueThread)taskQueue).removeCompleted(task);
            // Finished tasks are released from the queue without being delivered.
            return;
        }

        // acquire dispatch handle
        TaskHost publishHandle;
        boolean dispatching = false;
        // Only the caller that flips busy from false delivers; concurrent calls return without
        // delivering, and the task stays in completed for a later pass.
        synchronized (this) {
            // get current handle
            publishHandle = (TaskHost) handler;

            // initiate dispatching
            if (false == busy) {
                busy = true;
                dispatching = true;
            }
        }

        // dispatch task results
        if (true == dispatching) {
            // check if a handler is available
            if (publishHandle != null) {
                // check task results
                if (true == task.hasResult()) {
                    // Results are cleared and the task released only when the host both accepts
                    // the task and confirms delivery; otherwise it is kept for retry.
                    if (((TaskFragment) publishHandle).acceptsTask(task)) {
                        // relay results and remove them from task
                        if (((TaskFragment) publishHandle).deliverResults(task.requestId, task.fetchResult())) {
                            // remove all publishable data from results for this specific task
                            task.reset();

                            // tell queue to finish and release task
                            ((TaskQueueThread)taskQueue).removeCompleted(task);
                        }
                    }
                }
            }

            // finish dispatching
            synchronized (this) {
                // Always cleared after an attempt, so a rejected delivery does not block later
                // ones.
                busy = false;
            }
        }
    }

    // method to deliver queued items to the given output
    public final void drainQueue(m2.QueueOutput output) {
        // enter lock
        synchronized (taskQueue) {
            // initiate processing
            if ((((Queue)handler) == null) || (true == busy))
                return; // abort immediately
            else
                busy = true;
        }

        // start processing
        for(;;) {
            // get next item to deliver
            m2.QueuedItem item;
            synchronized (taskQueue) {
                // Each item is polled under lock and delivered outside it, so a slow delivery
                // never holds the lock. busy is cleared only when the queue is empty.
                if ((item = (m2.QueuedItem) ((Queue)handler).poll()) == null) { // drop item reference from queue as soon as possible
                    busy = false; // finish processing
                    break;
                }
            }

            // initiate item processing
            ((m2.QueuedTask) item).deliver(output);
        }
    }

}
