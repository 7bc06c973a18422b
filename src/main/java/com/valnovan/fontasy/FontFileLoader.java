/*
 * Downloads a font file from a URL into a given file with OkHttp, one download per caller-supplied
 * key object, so that a new request for a key cancels the older one. loadFonts records each
 * enqueued call in tasks. The OkHttp callback streams the body to disk and then calls
 * onPostExecute, which drops the task, cleans up on failure and posts the listener onto the main
 * looper. cancelTask stops a call, deletes its file and drops its entry. loadFonts and
 * onPostExecute are both synchronized on the loader, so their changes to tasks never interleave.
 */
package com.valnovan.fontasy;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventListener;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class FontFileLoader {

    public static String TAG = FontFileLoader.class.getSimpleName();

    /**
     * result is TRUE only when the whole body was written and the call was not cancelled. An HTTP
     * error, an exception or a cancel gives FALSE.
     */
    public interface OnRequestCompleteListener extends EventListener {
        void onComplete(Boolean result, File outputFile);
    }

    /**
     * Downloads still tracked, oldest first, because new entries are appended.
     */
    private ArrayList<FontFileLoaderTask> tasks;
    private Handler mainHandler;

    /**
     * Binds a key to its call and target file, so that a cancel can stop the network request and
     * remove the partly written file.
     */
    public class FontFileLoaderTask {

        private Object obj;
        private Call call;
        private File outputFile;

        FontFileLoaderTask(Object obj, Call call, File outputFile) {
            this.obj = obj;
            this.call = call;
            this.outputFile = outputFile;
        }

        /**
         * Matching uses the stored key's equals, so keys that are equal share one slot.
         */
        public boolean contains(Object obj) {
            return this.obj.equals(obj);
        }

        public Call getCall() {
            return call;
        }

        public File getOutputFile() {
            return outputFile;
        }
    }

    public FontFileLoader(Context context) {
        // Callbacks posted here run on the main thread of the context's process.
        mainHandler = new Handler(context.getMainLooper());
        tasks = new ArrayList<>();
    }

    public void loadFonts(final Object obj, String font, final File outputFile, final OnRequestCompleteListener listener) {
        // With force false, a file that already exists is reused without a download.
        loadFonts(obj, font, outputFile, listener, false);
    }

    public synchronized void loadFonts(final Object obj, String font, final File outputFile, final OnRequestCompleteListener listener, boolean force) {

        // This runs before the exists check on purpose: cancelling the old task deletes its file,
        // so a repeat request for the same file downloads again instead of reusing a partial file.
        FontFileLoaderTask task = getTask(obj);
        if (task != null && !task.getCall().isCanceled()) {
            cancelTask(task);
        }
        // The check is "more than 30", so the list tops out at 31. For example, with 31 entries
        // the oldest is cancelled, leaving 30, and the add below makes 31 again.
        if (tasks.size() > 30) {
            cancelTask(tasks.get(0));
        }
        // A cache hit calls the listener directly on the calling thread rather than through
        // mainHandler, and it adds no task.
        if (force == false && outputFile.exists()) {
            listener.onComplete(Boolean.TRUE, outputFile);
            return;
        }

        // Build request
        Request request = new Request.Builder()
                .url(font)
                .header("User-Agent", "Android: Fontasy")
                .header("Cache-Control", "max-age=10800")
                .build();

        // Call
        OkHttpClient client = new OkHttpClient();
        Call call = client.newCall(request);
        // enqueue returns at once, and OkHttp invokes these callbacks on its own worker thread.
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // This covers connection errors and calls cancelled before any response arrived.
                onPostExecute(Boolean.FALSE, call, obj, outputFile, listener);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // Any non-2xx status counts as failure. The response is closed before returning.
                if (!response.isSuccessful()) {
                    Log.d(TAG, "Failed to load file " + response.code() + " " + response.message());
                    response.close();
                    onPostExecute(Boolean.FALSE, call, obj, outputFile, listener);
                    return;
                }

                InputStream inputStream = null;
                FileOutputStream outputStream = null;
                try {
                    // The call was cancelled after the headers arrived, so the body is not
                    // written.
                    if (call.isCanceled()) {
                        response.close();
                        onPostExecute(Boolean.FALSE, call, obj, outputFile, listener);
                        return;
                    }
                    ResponseBody body = response.body();

                    inputStream = body.byteStream();
                    // This creates the target file or truncates an existing one.
                    outputStream = new FileOutputStream(outputFile);
                    byte data[] = new byte[1024];
                    int count;
                    // The loop copies in 1024-byte chunks until read returns -1 at the end of the
                    // body.
                    while ((count = inputStream.read(data)) >= 0) {
                        outputStream.write(data, 0, count);
                    }

                    // A cancel during the copy is reported as failure; cancelTask has already
                    // deleted the file.
                    onPostExecute((call.isCanceled()? Boolean.FALSE : Boolean.TRUE), call, obj, outputFile, listener);

                } catch (Exception e) {
                    // Any exception during the copy is logged and reported as failure. That
                    // includes an I/O error raised when a cancel closes the socket mid-stream.
                    Log.e(TAG, e.getMessage());
                    Log.e(TAG, Log.getStackTraceString(e));
                    onPostExecute(Boolean.FALSE, call, obj, outputFile, listener);
                } finally {
                    // Close errors are ignored. The listener has already been posted by this
                    // point.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                        }
                    }
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        });
        // The task is added while the lock is still held, so a callback that reaches the
        // synchronized onPostExecute waits until this entry exists.
        tasks.add(new FontFileLoaderTask(obj, call, outputFile));
    }

    /**
     * Both callers hold the loader's lock. Deleting the file here is why onPostExecute skips
     * deletion for cancelled calls.
     */
    private void cancelTask(FontFileLoaderTask task) {

        Log.d(TAG, "cancelTask...");

        task.getCall().cancel();
        task.getOutputFile().delete();
        tasks.remove(task);
    }

    /**
     * Drops the task for obj, deletes outputFile on failure and delivers the result through
     * mainHandler, so the listener runs on the main thread. A cancelled call was already dropped,
     * and its file deleted, by cancelTask: the key and the file may belong to a newer task.
     */
    private synchronized void onPostExecute(final Boolean result, Call call, Object obj, final File outputFile, final OnRequestCompleteListener listener) {

        FontFileLoaderTask task = getTask(obj);
        if (task != null && !call.isCanceled()) {
            tasks.remove(task);
        }

        // An identity check is enough here because every caller passes the constant Boolean.TRUE
        // or Boolean.FALSE.
        if (result == Boolean.FALSE && !call.isCanceled()) {
            outputFile.delete();
        }

        // Run on UI thread
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(result, outputFile);
            }
        });
    }

    /**
     * Linear scan that returns the first entry whose key equals obj. Any exception during the scan
     * is swallowed and gives null.
     */
    private FontFileLoaderTask getTask(Object obj) {
        try {
            for (int i=0; i<tasks.size(); i++) {
                FontFileLoaderTask task = tasks.get(i);
                if (task != null && task.contains(obj)) {
                    return task;
                }
            }
        }catch (Exception e) {
        }
        return null;
    }
}
