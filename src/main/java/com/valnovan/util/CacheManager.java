/*
 * Finds or creates a cache directory and can empty it without blocking the caller. cacheDir picks
 * the directory and creates it if needed; cacheFile and removeAllCacheFiles both start from it.
 * Deletion is handed to a task, and the listener is called when that task posts its result.
 */
package com.valnovan.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.EventListener;

public class CacheManager {

    public static String TAG = CacheManager.class.getSimpleName();

    /**
     * Prefers the external cache and falls back to the internal cache. If neither is available, it
     * uses a Fontasy/cache folder under the external files directory, and it makes the directory
     * if it does not exist.
     */
    public static File cacheDir(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
            if (dir == null) {
                dir = new File(context.getExternalFilesDir(null), "Fontasy" + File.separator + "cache");
            }
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static File cacheFile(Context context, String filename) {
        File cacheDir = cacheDir(context);
        return new File(cacheDir, filename);
    }

    public interface OnRemoveCompleteListener extends EventListener {
        public void onComplete();
    }

    public static void removeAllCacheFiles(Context context, OnRemoveCompleteListener listener) {
        File dir = cacheDir(context);

        if (!dir.exists()) {
            // With nothing to delete, the listener is told at once and no task is started.
            listener.onComplete();
            return;
        }

        AsyncTaskCoroutine task = new AsyncTaskCoroutine() {
            @Override
            public void onPostExecute(Object o) {
                listener.onComplete();
            }

            @Override
            public void onPreExecute() {

            }

            @Override
            public Object doInBackground(Object[] objects) {
                // The directory is expected as the first task argument; without it the task does
                // nothing and returns false.
                if (objects.length == 0) {
                    return false;
                }
                File dir = (File)objects[0];
                File[] files = dir.listFiles();
                int count = 0;

                Log.d(TAG, "files " + files.length);

                // Deletes only the direct entries of the directory; a failed delete is logged and
                // left out of the count.
                for (File file : files) {
                    if (!file.delete()) {
                        Log.e(TAG, "Failed to delete cache file " + file.getName());
                    } else {
                        count++;
                    }
                }

                Log.d(TAG, "deleted " + count + " files");

                return true;

            }
        };
        // Passes the cache directory, which doInBackground receives as objects[0].
        task.execute(dir);
    }

}
