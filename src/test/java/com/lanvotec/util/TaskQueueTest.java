/*
 * Drives TaskQueue with Step tasks that log their name to a shared list and finish through
 * setState. The test thread then idles the Robolectric main looper while polling for queue
 * notifications observed through NotificationCenter. The first test checks that waiting tasks run
 * oldest createdAt first, whatever their tag, and that each is reported as succeeded or failed.
 * The second checks that a task cancelled while running is not reported as succeeded when it later
 * finishes.
 */
package com.lanvotec.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.notification.NotificationEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.CountDownLatch;

/** The serial task queue runs waiting tasks oldest first, one at a time, and reports each. */
@RunWith(RobolectricTestRunner.class)
public class TaskQueueTest {
    /**
     * Additions are locked on the list itself because execute3 runs off the test thread. It must,
     * since the first Step blocks on its latch until every attach call has returned.
     */
    private final List<String> ran = new ArrayList<>();

    private class Step extends Task {
        final String name;
        final CountDownLatch hold;

        Step(String name, String tag, long createdAt, CountDownLatch hold) {
            this.name = name;
            this.tag = tag;
            this.createdAt = createdAt;
            this.hold = hold;
        }

        @Override
        protected void execute3() {
            try {
                if (hold != null) {
                    hold.await();
                }
            } catch (InterruptedException e) {
                return;
            }
            synchronized (ran) {
                ran.add(name);
            }
            setState(name.equals("fails") ? 3 : 2, null);
        }
    }

    @Test
    public void waitingTasksRunOldestFirstAcrossTags() throws Exception {
        final List<String> events = new ArrayList<>();
        Observer observer = (o, data) -> events.add(((NotificationEvent) data).name + ":" + ((Step) ((NotificationEvent) data).obj).name);
        NotificationCenter.addObserver(observer, "kt.queuedtask.succes");
        NotificationCenter.addObserver(observer, "kt.queuedtask.failed");

        TaskQueue queue = new TaskQueue();
        CountDownLatch hold = new CountDownLatch(1);
        new Step("first", "a", 0, hold).attach(queue);
        new Step("newest", "a", 300, null).attach(queue);
        new Step("fails", "b", 100, null).attach(queue);
        new Step("older", "c", 200, null).attach(queue);
        hold.countDown();

        long end = System.currentTimeMillis() + 10000;
        // Each pass idles the main looper so that anything posted to it is delivered. The 10
        // second deadline ends the wait if fewer than four events arrive.
        while (events.size() < 4 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // "first" is attached ahead of the rest and held, so it has started before the older tasks
        // arrive. After it, createdAt 100, 200 and 300 decide the order across tags b, c and a.
        assertEquals(Arrays.asList("first", "fails", "older", "newest"), ran);
        assertEquals(Arrays.asList("kt.queuedtask.succes:first", "kt.queuedtask.failed:fails",
                "kt.queuedtask.succes:older", "kt.queuedtask.succes:newest"), events);
        assertTrue(queue.getTasks().isEmpty());
    }

    @Test
    public void cancelledRunningTaskThatFinishesLaterIsNotReportedAsSucceeded() throws Exception {
        final List<String> events = new ArrayList<>();
        Observer observer = (o, data) -> events.add(((NotificationEvent) data).name + ":" + ((Step) ((NotificationEvent) data).obj).name);
        NotificationCenter.addObserver(observer, "kt.queuedtask.succes");

        TaskQueue queue = new TaskQueue();
        CountDownLatch holdFirst = new CountDownLatch(1);
        Step first = new Step("first", "a", 0, holdFirst);
        first.attach(queue);
        new Step("second", "a", 100, null).attach(queue);
        new Step("third", "a", 200, null).attach(queue);
        // Cancelled while it is blocked on its latch. Once released, it still logs itself and
        // calls setState(2), yet no success event may follow for it.
        first.cancel();
        holdFirst.countDown();

        long end = System.currentTimeMillis() + 10000;
        while (!events.contains("kt.queuedtask.succes:third") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(Arrays.asList("kt.queuedtask.succes:second", "kt.queuedtask.succes:third"), events);
    }
}
