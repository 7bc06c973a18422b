/*
 * Serves both the font list and the font files from one MockWebServer by acting as its dispatcher.
 * font() builds one JSON item per family. dispatch answers /api with those items, or with
 * listResponse when a test sets one, and answers any other path as a file. Both kinds of request
 * are recorded in order for the tests to assert on. The constructor points BASE_URL at /api, so it
 * must run before the activity is launched.
 */
package com.valnovan.fontasy;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

/**
 * A font-list server on 127.0.0.1 for the tests: the list at /api, the machine's DejaVu font files
 * at /files/NAME (404 for other names; NAME?slow answers after 500 ms; Cut breaks off halfway).
 * BASE_URL is pointed at it.
 */
class TestServer extends Dispatcher {
    /**
     * File requests are resolved in this directory, so the fonts must exist on the machine running
     * the tests; a missing one answers 404.
     */
    static final String FONTS = "/usr/share/fonts/truetype/dejavu/";

    final MockWebServer server = new MockWebServer();
    final List<String> listRequests = new ArrayList<>();
    final List<String> fileRequests = new ArrayList<>();
    private final List<String> items = new ArrayList<>();
    /**
     * When set, this replaces every list answer, for example a 503 or an empty body; null means
     * the built list.
     */
    MockResponse listResponse;

    TestServer() throws Exception {
        // The dispatcher is set before start so that the very first request already goes through
        // dispatch.
        server.setDispatcher(this);
        server.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("BASE_URL", server.url("/api").toString()).commit();
    }

    /** Adds a family; files come in pairs of variant and DejaVu file name. */
    TestServer font(String family, String subsets, String... files) {
        StringBuilder variants = new StringBuilder(), urls = new StringBuilder();
        // files is read two at a time, variant then file name, so its length must be even. For
        // example "regular","DejaVuSans.ttf" gives variants ["regular"] and files {"regular":
        // server URL + "/files/DejaVuSans.ttf"}.
        for (int i = 0; i < files.length; i += 2) {
            String sep = i == 0 ? "" : ",";
            variants.append(sep).append('"').append(files[i]).append('"');
            urls.append(sep).append('"').append(files[i]).append("\":\"").append(server.url("/files/" + files[i + 1])).append('"');
        }
        // subsets is comma separated; replacing each comma with "," turns "latin,arabic" into
        // "latin","arabic" inside the JSON array.
        items.add("{\"family\":\"" + family + "\",\"version\":\"v1\",\"lastModified\":\"2024-01-01\",\"variants\":[" + variants
                + "],\"subsets\":[\"" + subsets.replace(",", "\",\"") + "\"],\"files\":{" + urls + "}}");
        return this;
    }

    /** The usual list: two variants, a Noto family, an arabic one, a chinese one, one whose file is missing. */
    TestServer fonts() {
        return font("Roboto", "latin", "regular", "DejaVuSans.ttf", "700italic", "DejaVuSans-BoldOblique.ttf")
                .font("Noto Sans JP", "japanese,latin", "regular", "DejaVuSerif.ttf")
                .font("Lato", "latin,arabic", "regular", "DejaVuSansMono.ttf")
                .font("ZCOOL", "chinese-simplified", "regular", "DejaVuSerif-Bold.ttf")
                .font("Broken", "latin", "regular", "Missing.ttf");
    }

    GoogleFont googleFont(int index) {
        ArrayList<GoogleFont> fonts = new ArrayList<>();
        // Loads the list sorted "alpha" through GoogleFontManager and blocks until the callback
        // fills fonts. An error or an empty list leaves fonts empty, and waitFor then fails after
        // 10 s.
        new GoogleFontManager().loadFonts(RuntimeEnvironment.getApplication(), "alpha", new GoogleFontManager.OnRequestCompleteListener() {
            public void onComplete(ArrayList<GoogleFont> list) { fonts.addAll(list); }
            public void onError(String message, int code) { }
        });
        waitFor(() -> !fonts.isEmpty());
        return fonts.get(index);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath();
        if (path.startsWith("/api")) {
            listRequests.add(path);
            return listResponse != null ? listResponse : new MockResponse().setBody("{\"items\":[" + String.join(",", items) + "]}");
        }
        fileRequests.add(path);
        // The name keeps any query string, so "X.ttf?slow" reaches the slow check below.
        String name = path.substring("/files/".length());
        if (name.equals("Cut")) {
            // Starts a 65,536-byte body of zeros, then drops the connection partway through it.
            return new MockResponse().setBody(new Buffer().write(new byte[65536])).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
        }
        File file = new File(FONTS, name.replace("?slow", ""));
        try {
            // Only the headers are delayed for ?slow names, by 500 ms, so the answer starts late
            // but the body follows at once.
            return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath())))
                    .setHeadersDelay(name.endsWith("?slow") ? 500 : 0, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // Any read failure, a missing file included, answers 404.
            return new MockResponse().setResponseCode(404);
        }
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling before the first check runs queued main-thread work even when the condition
            // already holds.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The short sleep gives background threads time to progress before the next idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
