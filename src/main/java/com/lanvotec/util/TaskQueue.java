/*
 * Runs submitted Task objects one at a time, oldest first, on a single worker thread, grouping
 * them by tag. submit stores a task under its tag unless that tag already holds maxSize unfinished
 * tasks, and then runNext picks the earliest-created waiting task across all tags and hands its
 * execute3 to the executor. Each state change a task reports comes back through onStateChanged,
 * which calls the matching hook, frees the running slot and starts the next task. Every step posts
 * a NotificationEvent carrying the task and this queue, and tags whose tasks have all finished are
 * dropped with a final completion event.
 */
package com.lanvotec.util;

import android.annotation.SuppressLint;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;

@SuppressLint("NewApi")
public class TaskQueue {

    /**
     * The one task whose execute3 is in flight, or null; runNext starts a task only while this is
     * null.
     */
    private Task running;
    /**
     * Caps unfinished tasks per tag, not in total across tags.
     */
    private int maxSize = 100;
    private Map<String, Vector<Task>> tasksByKey = Collections
            .synchronizedMap(new LinkedHashMap<String, Vector<Task>>());
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 10,
            TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(100));

    public TaskQueue() {
        if (Build.VERSION.SDK_INT > 8) {
            executor.allowCoreThreadTimeOut(true);
        }

    }

    synchronized void onStateChanged(Task task, int oldState, int state,
                                     Object extra) {
        NotificationEvent evt;
        switch (state) {
            case 2:
                // A success or failure report from a task that isn't the running one still changes
                // its state, but fires no hook, no event and no next task.
                if (this.running != task) {
                    break;
                }
                this.running = null;
                task.onSuccess(extra);
                // runNext runs before this event is posted, so the next task's start event comes
                // before this success event.
                runNext();
                evt = new NotificationEvent("kt.queuedtask.succes");
                evt.obj = task;
                evt.extra = this;
                NotificationCenter.postNotification(evt);
                break;
            case 3:
                if (this.running != task) {
                    break;
                }
                this.running = null;
                task.onFailure(extra);
                runNext();
                evt = new NotificationEvent("kt.queuedtask.failed");
                evt.obj = task;
                evt.extra = this;
                NotificationCenter.postNotification(evt);
                break;
            case 4:
                // Cancel applies in any state. A waiting task is simply skipped later by runNext
                // because its state is no longer 0, and only cancelling the running task starts
                // another.
                task.onCancel(oldState);
                if (running == task) {
                    running = null;
                    runNext();
                }
                evt = new NotificationEvent("kt.queuedtask.canceld");

                evt.obj = task;
                evt.extra = this;
                NotificationCenter.postNotification(evt);
                break;
            case 5:
                // Passes maxSize as the reported size; the rejected task was never added to its
                // tag's list.
                task.onReject(this.maxSize);
                evt = new NotificationEvent("kt.queuedtask.rejected");

                evt.obj = task;
                evt.extra = this;
                NotificationCenter.postNotification(evt);
                break;
        }

    }

    synchronized void submit(Task task) {
        if (task != null) {
            Vector<Task> vector = this.tasksByKey.get(task.tag);
            if (vector == null) {
                vector = new Vector<Task>();
            }
            // For a new tag the key joins the end of the iteration order; re-putting an existing
            // tag keeps its place.
            this.tasksByKey.put(task.tag, vector);
            int count = 0;
            for (Task item : vector) {
                if (!item.isFinished()) {
                    count++;
                }
            }
            // Only unfinished tasks count: with maxSize 100 and 100 unfinished tasks under a tag,
            // the next task with that tag is rejected through setState(5), which reaches
            // onStateChanged.
            if (count < this.maxSize) {
                vector.add(task);
                NotificationEvent evt = new NotificationEvent("kt.queuedtask.scheduled");
                evt.obj = task;
                evt.extra = this;
                NotificationCenter.postNotification(evt);
                runNext();
            } else {
                task.setState(5, null);
            }
        }
    }

    private void runNext() {
        if (this.running == null) {
            Task next = null;
            // The strict comparison keeps the first task found on equal createdAt, so ties resolve
            // by tag insertion order, then by position in the tag's list.
            for (Vector<Task> list : this.tasksByKey.values()) {
                for (Task t : list) {
                    if (t.state == 0) {
                        if (next == null || next.createdAt > t.createdAt) {
                            next = t;
                        }
                    }
                }
            }
            if (next != null) {
                this.running = next;
                // Set directly rather than through setState, so no state-change callback fires for
                // the start.
                next.state = 1;
                NotificationEvent evt = new NotificationEvent("kt.queuedtask.start");
                evt.obj = next;
                evt.extra = this;
                NotificationCenter.postNotification(evt);
                final Task nextTask = next;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        nextTask.execute3();
                    }
                });
            }
            // Clean-up runs only when nothing was running on entry. A tag is removed once every
            // task in it has finished, and the removed list goes out as the event's extra.
            Iterator<String> ite = this.tasksByKey.keySet().iterator();
            ArrayList<String> tobeRemove = new ArrayList<String>();
            while (ite.hasNext()) {
                String next2 = ite.next();
                Vector<Task> list = this.tasksByKey.get(next2);
                boolean allFinished = true;
                for (Task t : list) {
                    if (!t.isFinished()) {
                        allFinished = false;
                        break;
                    }
                }
                if (allFinished) {
                    tobeRemove.add(next2);
                }
            }
            for (String key : tobeRemove) {
                NotificationEvent evt = new NotificationEvent("kt.queuedtask.execute.complete");
                evt.obj = key;
                evt.extra = this.tasksByKey.remove(key);
                NotificationCenter.postNotification(evt);
            }
        }
    }

    /**
     * Returns a new list across all tags, including finished tasks not yet cleaned up.
     */
    public synchronized List<Task> getTasks() {
        List<Task> ret = new ArrayList<Task>();

        for (Vector<Task> list : this.tasksByKey.values()) {
            ret.addAll(list);
        }
        return ret;

    }

    /**
     * Affects only later submissions; tasks already queued are kept.
     */
    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }
}
