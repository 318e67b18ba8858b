/*
 * Runs a subclass of AsyncTaskWithTPE on a single-thread pool and logs each callback with whether
 * it ran on the test thread. doInBackground publishes its argument and then blocks on the release
 * latch, so each test decides whether the task finishes or is cancelled while it waits.
 * runMainUntilFinished sleeps and idles the Robolectric main looper in turns, so that posted
 * callbacks run, until the status is FINISHED.
 */
package com.obvovan.mfc.edittor.edit.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AsyncTaskWithTPETest {

    /**
     * Has a single worker thread; shutdownNow in tearDown interrupts a task that is still blocked.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor();
    /**
     * Captured while the test instance is built, on the thread that runs the main looper.
     */
    private final Thread main = Thread.currentThread();
    private final List<String> calls = new ArrayList<>();

    @After
    public void tearDown() {
        pool.shutdownNow();
    }

    private class Task extends AsyncTaskWithTPE<Integer, Integer, Integer> {
        final CountDownLatch release = new CountDownLatch(1);
        volatile Thread worker;

        @Override
        protected void onPreExecute() {
            calls.add("pre@" + (Thread.currentThread() == main));
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            worker = Thread.currentThread();
            publishProgress(params[0]);
            try {
                release.await();
            } catch (InterruptedException e) {
                // An interrupt from cancel(true) ends the task with -1, which onCancelled logs as
                // "cancelled-1".
                return -1;
            }
            // With 21, the result is 42.
            return params[0] * 2;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            calls.add("progress" + values[0] + "@" + (Thread.currentThread() == main));
        }

        @Override
        protected void onPostExecute(Integer result) {
            calls.add("post" + result + "@" + (Thread.currentThread() == main));
        }

        @Override
        protected void onCancelled(Integer result) {
            calls.add("cancelled" + result + "@" + (Thread.currentThread() == main));
        }
    }

    private void runMainUntilFinished(Task task) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s; the loop stops early once the task is FINISHED.
        for (int i = 0; i < 500 && task.getStatus() != AsyncTaskWithTPE.Status.FINISHED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void runsInBackgroundAndReportsOnMainThread() throws Exception {
        Task task = new Task();
        // executeOnExecutor returns the task itself, and the status is RUNNING right away.
        assertSame(task, task.executeOnExecutor(pool, 21));
        assertEquals(AsyncTaskWithTPE.Status.RUNNING, task.getStatus());
        task.release.countDown();
        runMainUntilFinished(task);

        assertNotSame(main, task.worker);
        assertEquals(List.of("pre@true", "progress21@true", "post42@true"), calls);
        assertEquals(AsyncTaskWithTPE.Status.FINISHED, task.getStatus());
        assertFalse(task.isCancelled());
    }

    @Test
    public void cancelReportsOnCancelledInsteadOfPostExecute() throws Exception {
        Task task = new Task();
        task.executeOnExecutor(pool, 5);
        // Waits until doInBackground has begun, so cancel interrupts the wait on the latch.
        while (task.worker == null) {
            Thread.sleep(5);
        }
        assertTrue(task.cancel(true));
        runMainUntilFinished(task);

        assertTrue(task.isCancelled());
        assertEquals("pre@true", calls.get(0));
        assertEquals("cancelled-1@true", calls.get(calls.size() - 1));
        // A cancelled task never reaches onPostExecute.
        assertFalse(calls.toString().contains("post"));
    }
}
