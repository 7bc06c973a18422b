/*
 * Launches the list screen in Robolectric, waits for the list and the row previews, then prints
 * the families and saves a PNG of the window. The BASE_URL preference is set first. The activity's
 * own loading fills the list fragment's adapter, and both the print loop and previewsLoaded read
 * from that adapter.
 */
package com.valnovan.fontasy;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (see README): runs the launcher activity in Robolectric against the font-list server
 * named by -Dfontasy.baseUrl, waits for the list and its previews, prints the families it shows
 * and writes a PNG of the screen to -Dfontasy.screenshot (target/screen.png). Run by name only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // BASE_URL is written before the activity is built. Without -Dfontasy.baseUrl, a local
        // address on port 8080 is used.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("BASE_URL", System.getProperty("fontasy.baseUrl", "http://127.0.0.1:8080/api/google/webfonts")).commit();
        ActivityController<GoogleFontActivity> controller = Robolectric.buildActivity(GoogleFontActivity.class).setup();
        GoogleFontActivity activity = controller.get();
        GoogleFontActivity.GoogleFontListFragment fragment = (GoogleFontActivity.GoogleFontListFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.layout);

        // Waits up to 30 s for the list and for the previews of the rows on screen.
        long end = System.currentTimeMillis() + 30000;
        // Sleeping lets background loads run, and idling delivers their results to the main
        // thread. After 30 s the loop gives up, and whatever is shown then is printed and
        // captured.
        while (System.currentTimeMillis() < end && !(fragment.getListAdapter().getCount() > 0 && previewsLoaded(fragment))) {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ListAdapter adapter = fragment.getListAdapter();
        System.out.println("Families shown (" + adapter.getCount() + "):");
        for (int i = 0; i < adapter.getCount(); i++) {
            System.out.println("  " + ((GoogleFont) adapter.getItem(i)).getFamily());
        }

        View root = activity.getWindow().getDecorView();
        // The decor view is already laid out by setup(), so the bitmap covers the whole window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String path = System.getProperty("fontasy.screenshot", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + path);
    }

    private static boolean previewsLoaded(GoogleFontActivity.GoogleFontListFragment fragment) {
        android.widget.ListView list = fragment.getListView();
        // The adapter's text colour is what a row shows once its preview is in. Any visible row
        // still in another colour, such as a row whose file failed, keeps the loop waiting.
        int color = ((GoogleFontAdapter) fragment.getListAdapter()).getTextColor();
        for (int i = 0; i < list.getChildCount(); i++) {
            android.widget.TextView text = list.getChildAt(i).findViewById(R.id.font_text);
            if (text.getCurrentTextColor() != color) return false;
        }
        // An empty list never counts as loaded.
        return list.getChildCount() > 0;
    }
}
