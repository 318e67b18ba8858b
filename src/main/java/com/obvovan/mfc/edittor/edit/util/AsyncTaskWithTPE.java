/*
 * Runs doInBackground once on an executor and reports back through a Handler on the main Looper.
 * executeOnExecutor moves the status from PENDING to RUNNING, calls onPreExecute on the caller's
 * thread, stores the params and hands the FutureTask to the executor. Once the Callable starts,
 * its finally block posts the result; done posts null only when the Callable never ran. The posted
 * runnable chooses onCancelled or onPostExecute from the cancelled flag and then sets FINISHED.
 */
package com.obvovan.mfc.edittor.edit.util;

import android.os.Handler;
import android.os.Looper;

import com.obvovan.mfc.brprint_usb.generic.ThreadPoolManager;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AsyncTask semantics on a thread pool: doInBackground runs on a pool thread (by default the
 * app's shared ThreadPoolManager executor); onPreExecute, onProgressUpdate, onPostExecute and
 * onCancelled run on the main thread. A task runs once.
 */
public abstract class AsyncTaskWithTPE<Params, Progress, Result> {

    public enum Status {
        PENDING, RUNNING, FINISHED
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final AtomicBoolean taskInvoked = new AtomicBoolean();
    private final FutureTask<Result> future;
    private volatile Status status = Status.PENDING;
    private Params[] params;

    public AsyncTaskWithTPE() {
        future = new FutureTask<Result>(new Callable<Result>() {
            @Override
            public Result call() throws Exception {
                // Tells done that the Callable started, so no second result is posted.
                taskInvoked.set(true);
                Result result = null;
                try {
                    result = doInBackground(params);
                } catch (Throwable t) {
                    // A throwing doInBackground counts as cancelled: the finally block posts a
                    // null result, so onCancelled(null) runs instead of onPostExecute.
                    cancelled.set(true);
                    throw t;
                } finally {
                    postResult(result);
                }
                return result;
            }
        }) {
            @Override
            protected void done() {
                // A task cancelled before it started still reports onCancelled.
                if (!taskInvoked.get()) {
                    postResult(null);
                }
            }
        };
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onCancelled(Result result) {
        onCancelled();
    }

    protected void onCancelled() {
    }

    @SafeVarargs
    public final AsyncTaskWithTPE<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(ThreadPoolManager.getExecutor(), params);
    }

    @SafeVarargs
    public final AsyncTaskWithTPE<Params, Progress, Result> executeOnExecutor(Executor executor, Params... params) {
        // Status never returns to PENDING, so a second execute throws, even after the task has
        // finished.
        if (status != Status.PENDING) {
            throw new IllegalStateException("Cannot execute task: the task is " + status);
        }
        status = Status.RUNNING;
        onPreExecute();
        // Set before executor.execute, which passes it on to the pool thread that reads it in
        // call.
        this.params = params;
        executor.execute(future);
        return this;
    }

    public final Status getStatus() {
        return status;
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        // The flag is set even when future.cancel returns false, so a task whose result has not
        // yet been delivered still ends in onCancelled, and later publishProgress calls are
        // dropped.
        cancelled.set(true);
        return future.cancel(mayInterruptIfRunning);
    }

    @SafeVarargs
    protected final void publishProgress(final Progress... values) {
        if (!isCancelled()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onProgressUpdate(values);
                }
            });
        }
    }

    private void postResult(final Result result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isCancelled()) {
                    onCancelled(result);
                } else {
                    onPostExecute(result);
                }
                // Set only after the callback, so getStatus still reads RUNNING inside
                // onPostExecute and onCancelled.
                status = Status.FINISHED;
            }
        });
    }
}
