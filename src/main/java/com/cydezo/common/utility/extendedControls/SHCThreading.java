/*
 * Runs doInBackground on a shared cached thread pool and hands progress and results to the main
 * looper through one static Handler. A volatile flag set by cancelSHCThreading gates both.
 */
package com.cydezo.common.utility.extendedControls;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Background work in the shape of AsyncTask: onPreExecute runs on the calling thread, doInBackground on a
 * worker thread, onProgressUpdate and onPostExecute on the main thread (onPostExecute is skipped once the
 * task is cancelled).
 */
public abstract class SHCThreading<Params, Progress, Result> {
    /**
     * Shared by every task; idle threads are reused and new ones are created as needed.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;
    private Future<?> future;

    public void onPreExecute() {
    }

    public abstract Result doInBackground(Params... params);

    public void onProgressUpdate(Progress... values) {
    }

    public void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final SHCThreading<Params, Progress, Result> execute(final Params... params) {
        onPreExecute();
        // An exception from doInBackground is kept in the Future, so onPostExecute is not called
        // and nothing else reports it.
        future = EXECUTOR.submit(() -> {
            final Result result = doInBackground(params);
            MAIN.post(() -> {
                // The flag is read when the posted runnable runs on the main thread, so a cancel
                // before that moment drops the result.
                if (!cancelled) {
                    onPostExecute(result);
                }
            });
        });
        return this;
    }

    @SafeVarargs
    protected final void publishProgress(final Progress... values) {
        if (!cancelled) {
            MAIN.post(() -> onProgressUpdate(values));
        }
    }

    public void cancelSHCThreading() {
        cancelled = true;
        if (future != null) {
            // Interrupts the worker thread if it is running. doInBackground notices this only if
            // it checks for interruption.
            future.cancel(true);
        }
    }

    public boolean isSHCThreadingCancelled() {
        return cancelled;
    }
}
