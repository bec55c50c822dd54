package app.filters;

import java.util.ArrayList;

/**
 * Runs queued search tasks one at a time, keeps started tasks in completed until their results are
 * delivered, and publishes at most one result per pass.
 */
public final class TaskQueueThread extends Thread {

    public final TaskDispatcher dispatcher; // handle for dispatching tasks
    public final Object lock = new Object(); // lock to coordinate threads
    public boolean stopRequested = false; // stops thread if true
    public final ArrayList pending = new ArrayList(); // to-do list
    public final ArrayList active = new ArrayList(); // active tasks
    public final ArrayList completed = new ArrayList(); // tasks awaiting completion

    public TaskQueueThread(TaskDispatcher dispatcher) {
        // define thread
        super();
        this.setName(TaskQueueThread.class.getName());
        this.setPriority(Thread.NORM_PRIORITY);

        // remember resources
        this.dispatcher = dispatcher;
    }

    // method to remove a task from the tasks awaiting completion
    public final void removeCompleted(SearchTask task) {
        synchronized (lock) {
            completed.remove(task);
        }
    }

    // test if a task of the same type is active
    public final boolean isActive(SearchTask task) {
        // assume not active
        boolean isActive = false;

        // check if task is currently active
        synchronized (lock) {
            // search for task
            for (Object activeTask : active) {
                // Tasks match by type, not identity; a null task never matches.
                boolean isActiveTask = false;
                if (task != null) {
                    isActiveTask = (((SearchTask) activeTask).type == task.type);
                }
                if (isActiveTask) {
                    isActive = true;
                    break;
                }
            }
        }

        // inform caller if task is currently active
        return isActive;
    }

    /*
    Thread
     */

    @Override
    public final void run() {
        // variables
        SearchTask next; // next task being handled
        boolean isStopRequested;

        // start task thread
        for(;;) {
            // prepare task execution
            next = null;
            synchronized (lock) {
                // wait for tasks
                if ((pending.size() == 0) && (active.size() == 0) && (completed.size() == 0) && (stopRequested == false)) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                    }
                }

                // assign next task
                for (int i = 0, tasks = pending.size(); i < tasks; ++i) {
                    // check task
                    SearchTask item = (SearchTask) pending.get(i);

                    // check if task is done
                    if (true == item.isDone()) {
                        // Removing by index then breaking keeps the loop index valid; only one
                        // pending entry is handled per pass.
                        pending.remove(i);
                        completed.remove(item);

                        // nothing to do, remove finished task and stop searching
                        break;
                    }

                    // check if task is currently running
                    if (false == item.isActive()) {
                        next = item;
                        pending.remove(i);
                        if (false == completed.contains(item))
                            completed.add(item); // remember task for later completion call
                        break;
                    }
                }

                // check of stopping requested
                isStopRequested = stopRequested;
                stopRequested = false;
            }

            // stop task thread when requested
            if(true == isStopRequested)
                break;

            // start task execution
            if (next != null) {
                // A task that already has results is re-dispatched instead of executed again.
                if (true == next.hasResult()) { // no need to execute task again, just relay results
                    // relay task results
                    dispatcher.dispatch(next);
                } else { // new task, not done yet => execute task to produce results
                    next.execute();
                }
            }

            // check current task
            synchronized (lock) {
                if (next != null) {
                    // Called under lock; isActive re-enters the same monitor, which Java allows.
                    // active is cleared below, so matches here only come from entries added
                    // elsewhere.
                    if (true == isActive(next)) {
                        next.finish();
                        completed.remove(next);
                    }
                }

                // check outstanding tasks
                SearchTask publish = null;
                for (Object item : completed) {
                    boolean itemActive = isActive((SearchTask) item);
                    if (true == itemActive) {
                        ((SearchTask) item).finish();
                    } else if ((null == publish) && (true == ((SearchTask) item).hasResult())) { // check for publishable task
                        publish = (SearchTask) item;
                    }
                }

                // publish one single result
                next = publish;

                // clear active tasks
                active.clear();
            }

            // check for result to publish
            if (next != null) // found a task with results to publish => inform owner
                dispatcher.dispatch(next);
        }
    }

}
