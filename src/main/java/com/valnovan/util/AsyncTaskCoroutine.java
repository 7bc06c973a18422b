package com.valnovan.util;

import android.os.Handler;
import android.os.Looper;

/**
 * A small stand-in for AsyncTask: execute calls onPreExecute on the calling thread, runs
 * doInBackground on a background thread and delivers its result to onPostExecute on the main
 * thread.
 */
public abstract class AsyncTaskCoroutine {

    public abstract void onPreExecute();

    public abstract Object doInBackground(Object[] objects);

    public abstract void onPostExecute(Object o);

    public void execute(final Object... objects) {
        onPreExecute();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Object result = doInBackground(objects);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        }).start();
    }
}
