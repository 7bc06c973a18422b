/*
 * Fetches the font catalogue JSON from a web service, caches the raw response in a file named by
 * the MD5 of the request URL, and turns it into GoogleFont objects. loadFonts first tries a cache
 * file younger than six hours. Only when that yields nothing does it issue an asynchronous OkHttp
 * request, whose callback writes the cache, parses, and posts the result or error to the main
 * thread through the listener. cancel stops the request held in the call field. The Noto
 * preference is a pair of static helpers over default SharedPreferences.
 */
package com.valnovan.fontasy;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.valnovan.util.CacheManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleFontManager {
    public static String TAG = "GoogleFontManager";
    /**
     * Default endpoint, used when the "BASE_URL" preference is not set.
     */
    private static String BASE_URL = "https://fonts-app.example/api/google/webfonts";

    /**
     * Each loadFonts call that reaches the network overwrites this, so cancel reaches only the
     * most recent request.
     */
    private Call call = null;

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so
     * getShowNotoFonts sees the new value immediately.
     */
    public static void setShowNotoFonts(Context context, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("SHOW_NOTO_FONTS", value);
        editor.apply();
    }

    public static boolean getShowNotoFonts(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads as false until a value has been stored.
        return prefs.getBoolean("SHOW_NOTO_FONTS", false);
    }

    public void loadFonts(Context context, String sort, final OnRequestCompleteListener listener) {
        // The sort value becomes a query parameter. Because the cache name is derived from this
        // full URL, each sort order and each base URL gets its own cache file.
        String url = PreferenceManager.getDefaultSharedPreferences(context).getString("BASE_URL", BASE_URL) + "?sort=" + sort;
        final File cacheFile = this.createCacheFile(context, url);

        // Age is counted in whole seconds from the file's last-modified time. For example, a file
        // written 5h59m ago is 21540 s old, which is under 21600, so the cache is tried.
        long cacheSecond = 6 * 60 * 60; // 6 hours
        // cacheFile is null when MD5 is unavailable; the request then always goes to the network
        // and nothing is cached.
        if (cacheFile != null && cacheFile.exists()) {
            long diff = (new Date().getTime() - cacheFile.lastModified()) / 1000;

            if (diff < cacheSecond) {
                ArrayList<GoogleFont> fonts = null;
                String jsonStr = this.tryLoadFromCacheFile(cacheFile);
                if (jsonStr != null) {
                    try {
                        fonts = this.parseJson(jsonStr);
                    } catch (JSONException ex) {
                        Log.e(TAG, "Failed to parse json string.");
                    }
                }

                // An unreadable or unparsable cache leaves fonts null and falls through to the
                // network instead of reporting an error. A cache hit calls the listener directly
                // on the caller's thread, while network results are posted.
                if (fonts != null) {
                    Log.i(TAG, "Load from cache cacheFile = " + cacheFile.getName());
                    listener.onComplete(fonts);
                    return;
                }
            }
        }

        // OkHttp runs its callbacks on background threads, so results are handed to the main
        // looper before reaching the listener.
        final Handler mainHandler = new Handler(context.getMainLooper());

        Request request;
        try {
            // The User-Agent carries the SDK level and app version name. If the package lookup
            // throws, the request is built without the version instead.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String userAgent = String.format("Android %d: Fontasy %s", Build.VERSION.SDK_INT, packageInfo.versionName);

            request = new Request.Builder()
                        .url(url).header("User-Agent", userAgent)
                        .header("Cache-Control", "max-age=86400")  // 24 hours
                        .build();
        } catch (Exception ex) {
            request = new Request.Builder()
                        .url(url).header("User-Agent", "Android: Fontasy")
                        .header("Cache-Control", "max-age=86400")  // 24 hours
                        .build();
        }

        OkHttpClient client = new OkHttpClient();
        call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                InputStream in = null;
                InputStreamReader isr = null;
                BufferedReader br = null;

                try {
                    ResponseBody body = response.body();
                    // For a non-success HTTP status, the listener gets the status message and
                    // code, and nothing is written to the cache.
                    if (!response.isSuccessful()) {
                        response.close();
                        mainHandler.post(new Runnable() {
                            public void run() {
                                listener.onError(response.message(), response.code());
                            }
                        });
                        return;
                    }

                    in = body.byteStream();
                    isr = new InputStreamReader(in, "UTF-8");
                    br = new BufferedReader(isr);

                    String jsonStr = readStream(br);

                    // The body is cached before parsing. A later load within six hours that reads
                    // a body that fails to parse falls back to the network, as handled above.
                    if (cacheFile != null) {
                        try (FileWriter writer = new FileWriter(cacheFile.getPath())) {
                            writer.write(jsonStr);
                            writer.flush();
                        } catch(IOException ex) {
                            Log.d(TAG, "Failed to write cache file.");
                        }
                    }

                    final ArrayList<GoogleFont> fonts = parseJson(jsonStr);
                    // A request canceled by the time parsing finishes gets no onComplete.
                    if (!call.isCanceled()) {
                        mainHandler.post(new Runnable() {
                            public void run() {
                                listener.onComplete(fonts);
                            }
                        });
                    }
                } catch(Exception ex) {
                    final Exception error = ex;
                    mainHandler.post(new Runnable() {
                        public void run() {
                            listener.onError(error.getMessage(), 100);
                        }
                    });
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ex) {
                        }
                    }
                    if (isr != null) {
                        try {
                            isr.close();
                        } catch (IOException ex) {
                        }
                    }
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException ex) {
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call call, final IOException e) {
                mainHandler.post(new Runnable() {
                    public void run() {
                        listener.onError(e.getMessage(), 100);
                    }
                });
            }
        });
    }

    public void cancel() {
        if (this.call != null) {
            this.call.cancel();
        }
    }

    /**
     * Reads line by line and appends "\n" after each line, so the result always ends with a
     * newline and "\r\n" endings become "\n"; JSON parsing is unaffected.
     */
    private String readStream(BufferedReader br) throws IOException {
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
            sb.append(line + "\n");
        }

        return sb.toString();
    }

    /**
     * Returns null for null or empty input. A missing required key in any item throws
     * JSONException, which aborts the whole parse instead of skipping that item.
     */
    private ArrayList<GoogleFont> parseJson(String jsonStr) throws JSONException {
        if (jsonStr == null || jsonStr.length() == 0) {
            return null;
        }

        // The locale is read once per parse and passed to setFamily for every font.
        boolean isJapanese = Locale.getDefault().getLanguage().equals("ja");

        ArrayList<GoogleFont> list = new ArrayList<>();

        JSONObject resp = new JSONObject(jsonStr);
        // Expects a top-level object with an "items" array. Each item must hold family,
        // lastModified, version, files, variants and subsets.
        JSONArray items = resp.getJSONArray("items");

        for (int nI = 0; nI < items.length(); nI++) {
            JSONObject item = items.getJSONObject(nI);
            String family = item.getString("family");

            String lastModified = item.getString("lastModified");
            String version = item.getString("version");

            JSONObject filesObj = item.getJSONObject("files");
            HashMap<String, String> files = new HashMap<>();
            // Every entry of the files object is copied. Its keys are the variant names the
            // adapters later pass to getFile.
            Iterator<String> iter = filesObj.keys();
            while (iter.hasNext()){
                String key = iter.next();
                files.put(key, filesObj.getString(key));
            }

            JSONArray vars = item.getJSONArray("variants");

            ArrayList<String> variants = new ArrayList<>();
            for(int nJ = 0; nJ < vars.length(); nJ++) {
                variants.add(vars.getString(nJ));
            }

            JSONArray subsetsArray = item.getJSONArray("subsets");
            ArrayList<String> subsets = new ArrayList<>();
            for(int nJ = 0; nJ < subsetsArray.length(); nJ++) {
                subsets.add(subsetsArray.getString(nJ));
            }

            GoogleFont font = new GoogleFont();
            font.setFamily(family, isJapanese);
            font.setVersion(version);
            font.setLastModified(lastModified);
            font.setFiles(files);
            font.setVariants(variants);
            font.setSubsets(subsets);
            list.add(font);
        }

        return list;
    }

    private File createCacheFile(Context context, String url) {
        File cacheFile = null;

        try {
            StringBuffer hashKey = new StringBuffer();
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] byteHash = md.digest(url.getBytes());
            // Each byte is masked to 0..255 and written as two lowercase hex digits, zero-padded;
            // for example, byte 0x0a gives "0a". The result is a 32-character name plus ".json".
            for (int i = 0; i < byteHash.length; i++) {
                int hexVal = byteHash[i] & 0xFF;
                if (hexVal < 0x10) {
                    hashKey.append("0" + Integer.toHexString(hexVal));
                } else {
                    hashKey.append(Integer.toHexString(hexVal));
                }
            }
            String filename = hashKey + ".json";

            cacheFile = CacheManager.cacheFile(context, filename);
        } catch(NoSuchAlgorithmException ex) {
            Log.e(TAG, "NoSuchAlgorithmException " + ex.getMessage());
            ex.printStackTrace();
        }

        return cacheFile;
    }

    /**
     * Returns null when the file is null, missing or cannot be read.
     */
    private String tryLoadFromCacheFile(File cacheFile) {
        String jsonStr = null;

        BufferedReader br = null;
        FileReader fr = null;
        if (cacheFile != null && cacheFile.exists()) {
            try {
                fr = new FileReader(cacheFile);
                br = new BufferedReader(fr);

                jsonStr = readStream(br);
            } catch(FileNotFoundException ex) {
                Log.e(TAG, "FileNotFoundException " + ex.getMessage());
            } catch(IOException ex) {
                Log.e(TAG, "IOException " + ex.getMessage());
            } finally {
                if (fr != null) {
                    try {
                        fr.close();
                    } catch (IOException ex) {
                    }
                }

                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException ex) {
                    }
                }
            }
        }

        return jsonStr;
    }

    /**
     * onComplete receives the parsed list. onError receives a message with either the HTTP status
     * code or 100.
     */
    public interface OnRequestCompleteListener extends EventListener {
        void onComplete(ArrayList<GoogleFont> fonts);
        void onError(String message, int code);
    }
}
