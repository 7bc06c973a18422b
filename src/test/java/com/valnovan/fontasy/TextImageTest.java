package com.valnovan.fontasy;

import static com.valnovan.fontasy.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.google.android.material.tabs.TabLayout;
import com.valnovan.util.CacheManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The variant list, the font detail step and the text image screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class TextImageTest {
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer().fonts();
    }

    @After
    public void tearDown() throws Exception {
        server.server.shutdown();
    }

    private static Intent intent(Class<?> screen, GoogleFont font, String variant) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        intent.putExtra("GoogleFont", font);
        if (variant != null) intent.putExtra("GoogleFontTargetVariant", variant);
        return intent;
    }

    private TextImageActivity textImage(String fontPath) {
        GoogleFont roboto = server.googleFont(0);
        Intent intent = intent(TextImageActivity.class, roboto, "700italic");
        intent.putExtra("fontFileUri", Uri.fromFile(new File(fontPath)));
        return Robolectric.buildActivity(TextImageActivity.class, intent).setup().get();
    }

    private static void menu(TextImageActivity activity, int id) {
        Toolbar toolbar = activity.findViewById(R.id.tool_bar);
        toolbar.getMenu().performIdentifierAction(id, 0);
    }

    private static AlertDialog dialog(TextImageActivity activity, String tag) {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void variantListShowsEachVariantAndOpensLoadedOnes() {
        server.font("Roboto Black", "latin", "regular", "DejaVuSans.ttf", "700italic", "DejaVuSans-BoldOblique.ttf", "900", "Missing.ttf");
        GoogleFont roboto = server.googleFont(5);
        GoogleFontVariantActivity activity = Robolectric.buildActivity(GoogleFontVariantActivity.class,
                intent(GoogleFontVariantActivity.class, roboto, null)).setup().get();
        assertEquals("Roboto Black", activity.getSupportActionBar().getTitle().toString());
        android.widget.ListView list = activity.findViewById(android.R.id.list);
        int color = activity.getColor(R.color.text_color);
        waitFor(() -> list.getChildCount() == 3
                && ((TextView) list.getChildAt(1).findViewById(R.id.font_text)).getCurrentTextColor() == color);
        TextView bold = list.getChildAt(1).findViewById(R.id.font_text);
        assertEquals("Roboto Black Bold Italic", bold.getText().toString());
        waitFor(() -> ((TextView) list.getChildAt(0).findViewById(R.id.font_text)).getCurrentTextColor() == color);

        // 900 has no file: its row stays grey and ignores taps.
        TextView black = list.getChildAt(2).findViewById(R.id.font_text);
        assertEquals(0xffbcbcbc, black.getCurrentTextColor());
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertNull(shadowOf(activity).getNextStartedActivity());

        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(FontDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("700italic", detail.getStringExtra("GoogleFontTargetVariant"));

        Toolbar toolbar = activity.findViewById(R.id.tool_bar);
        ((View) toolbar.getChildAt(1)).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fontDetailFetchesOrReusesFileThenOpensTextImage() {
        server.font("Cut", "latin", "regular", "Cut");
        GoogleFont roboto = server.googleFont(0);
        FontDetailActivity activity = Robolectric.buildActivity(FontDetailActivity.class,
                intent(FontDetailActivity.class, roboto, "700italic")).setup().get();
        waitFor(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TextImageActivity.class.getName(), next.getComponent().getClassName());
        File file = new File(next.<Uri>getParcelableExtra("fontFileUri").getPath());
        assertEquals(new File(CacheManager.cacheDir(activity), "Roboto-700italic.ttf"), file);
        assertEquals(new File(TestServer.FONTS, "DejaVuSans-BoldOblique.ttf").length(), file.length());
        assertEquals("700italic", next.getStringExtra("GoogleFontTargetVariant"));
        assertEquals("Roboto", next.<GoogleFont>getParcelableExtra("GoogleFont").getFamily());

        // The cached file is used as it is.
        int requests = server.fileRequests.size();
        activity = Robolectric.buildActivity(FontDetailActivity.class, intent(FontDetailActivity.class, roboto, "700italic")).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(requests, server.fileRequests.size());
        assertEquals(file.toString(), shadowOf(activity).getNextStartedActivity().<Uri>getParcelableExtra("fontFileUri").getPath());

        GoogleFont broken = server.googleFont(4);
        activity = Robolectric.buildActivity(FontDetailActivity.class, intent(FontDetailActivity.class, broken, "regular")).setup().get();
        waitFor(activity::isFinishing);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.failed_to_load_font), ShadowToast.getTextOfLatestToast());

        // A download that breaks off is a failure too, and leaves no partial file behind.
        ShadowToast.reset();
        GoogleFont cut = server.googleFont(5);
        activity = Robolectric.buildActivity(FontDetailActivity.class, intent(FontDetailActivity.class, cut, "regular")).setup().get();
        waitFor(activity::isFinishing);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.failed_to_load_font), ShadowToast.getTextOfLatestToast());
        assertFalse(CacheManager.cacheFile(activity, cut.getPreferredFileName("regular")).exists());
    }

    @Test
    public void replacedDownloadLeavesTheNewerOneTrackedForItsKey() {
        FontFileLoader loader = new FontFileLoader(RuntimeEnvironment.getApplication());
        String url = server.server.url("/files/DejaVuSans.ttf?slow").toString();
        Object key = new Object();
        Boolean[] results = new Boolean[3];
        File[] files = new File[3];
        for (int i = 0; i < 3; i++) {
            int n = i;
            files[n] = new File(CacheManager.cacheDir(RuntimeEnvironment.getApplication()), n + ".ttf");
            loader.loadFonts(key, url, files[n], (result, file) -> results[n] = result);
            // Each request replaces the one before it, whose failure arrives before the next.
            waitFor(() -> n == 0 || results[n - 1] != null);
        }
        waitFor(() -> results[2] != null);
        assertEquals(List.of(false, false, true), Arrays.asList(results));
        assertFalse(files[1].exists());
        assertTrue(files[2].exists());
    }

    @Test
    public void textImageShowsSavedSettingsInTheFont() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("textImageText", "Hello").putInt("textImageTextColor", 0xFFFF0000)
                .putInt("textImageTextBackgroundColor", 0xFF0000FF).putFloat("textImageTextSize", 80f).commit();
        TextImageActivity activity = textImage(TestServer.FONTS + "DejaVuSans-BoldOblique.ttf");
        assertEquals("Roboto Bold Italic", activity.getSupportActionBar().getTitle().toString());
        TextImageView view = activity.findViewById(R.id.textImageView);
        assertEquals("Hello", view.getText());
        assertEquals(80f, view.getTextSize(), 0f);
        assertEquals(view.getWidth(), view.getHeight());

        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        assertEquals(0xFF0000FF, bitmap.getPixel(1, 1));
        assertTrue(countPixels(bitmap, 0xFFFF0000) > 100);
        assertNull(ShadowToast.getLatestToast());

        textImage(TestServer.FONTS + "Missing.ttf");
        assertEquals(activity.getString(R.string.failed_to_load_font), ShadowToast.getTextOfLatestToast());
    }

    private static int countPixels(Bitmap bitmap, int color) {
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == color) count++;
            }
        }
        return count;
    }

    @Test
    public void tapEditsTextAndAlignment() {
        TextImageActivity activity = textImage(TestServer.FONTS + "DejaVuSans.ttf");
        TextImageView view = activity.findViewById(R.id.textImageView);
        view.setText("Old");
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 50, 0));

        AlertDialog dialog = dialog(activity, "EditTextDialog");
        LinearLayout layout = (LinearLayout) ((EditText) dialog.findViewById(android.R.id.custom).findFocus()).getParent();
        EditText edit = (EditText) layout.getChildAt(0);
        Button align = (Button) layout.getChildAt(1);
        assertEquals("Old", edit.getText().toString());
        assertEquals(activity.getString(R.string.align_center), align.getText().toString());
        align.performClick();
        assertEquals(activity.getString(R.string.align_right), align.getText().toString());
        align.performClick();
        assertEquals(activity.getString(R.string.align_left), align.getText().toString());

        edit.setText("Cancelled");
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !dialog.isShowing());
        assertEquals("Old", view.getText());
        assertEquals(Paint.Align.CENTER, view.getTextAlign());

        activity.onSingleTapUp(null);
        AlertDialog second = dialog(activity, "EditTextDialog");
        layout = (LinearLayout) ((EditText) second.findViewById(android.R.id.custom).findFocus()).getParent();
        ((EditText) layout.getChildAt(0)).setText("");
        layout.getChildAt(1).performClick();
        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !second.isShowing());
        assertEquals("", view.getText());
        assertEquals(Paint.Align.RIGHT, view.getTextAlign());
    }

    @Test
    public void colourDialogSetsTextAndBackgroundOnDone() {
        TextImageActivity activity = textImage(TestServer.FONTS + "DejaVuSans.ttf");
        TextImageView view = activity.findViewById(R.id.textImageView);
        view.setText("Fontasy!");
        int text = view.getTextColor(), background = view.getTextBackgroundColor();

        menu(activity, R.id.color);
        AlertDialog dialog = dialog(activity, "dialog");
        TextView sample = dialog.findViewById(R.id.textView);
        assertEquals("Fonta...", sample.getText().toString());
        GridView grid = dialog.findViewById(R.id.grid);
        grid.performItemClick(null, 9, 9);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !dialog.isShowing());
        assertEquals(text, view.getTextColor());

        menu(activity, R.id.color);
        AlertDialog second = dialog(activity, "dialog");
        GridView grid2 = second.findViewById(R.id.grid);
        grid2.performItemClick(null, 9, 9);
        TabLayout tabs = second.findViewById(R.id.tab_layout);
        tabs.getTabAt(1).select();
        grid2.performItemClick(null, 7, 7);
        assertEquals(-32897, ((TextView) second.findViewById(R.id.textView)).getCurrentTextColor());
        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !second.isShowing());
        assertEquals(-32897, view.getTextColor());
        assertEquals(-16777216, view.getTextBackgroundColor());
        assertTrue(background != view.getTextBackgroundColor());
    }

    @Test
    public void pinchScalesTextFromItsSizeAtStart() {
        TextImageActivity activity = textImage(TestServer.FONTS + "DejaVuSans.ttf");
        TextImageView view = activity.findViewById(R.id.textImageView);
        view.setTextSize(40f);
        // The gesture starts at the first move past the touch slop: span 200 here.
        pinch(view, 100, 200, 300, 400);
        assertEquals(80f, view.getTextSize(), 0.5f);
        pinch(view, 200, 400, 300);
        assertEquals(60f, view.getTextSize(), 0.5f);
    }

    /** Two fingers down at the first span, moved through the others, then lifted. */
    private static void pinch(View view, float... spans) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // not a double tap
        long t = SystemClock.uptimeMillis();
        float c = view.getWidth() / 2f, last = spans[spans.length - 1];
        view.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 1, c, spans[0]));
        view.dispatchTouchEvent(touch(t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, c, spans[0]));
        for (int i = 1; i < spans.length; i++) {
            view.dispatchTouchEvent(touch(t + 10 + i * 10, MotionEvent.ACTION_MOVE, 2, c, spans[i]));
        }
        view.dispatchTouchEvent(touch(t + 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, c, last));
        view.dispatchTouchEvent(touch(t + 210, MotionEvent.ACTION_UP, 1, c, last));
    }

    /** Fingers on a horizontal line through the centre, span apart. */
    private static MotionEvent touch(long time, int action, int fingers, float c, float span) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = c + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = c;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(time, time, action, fingers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void saveWritesPngThroughMediaStoreAndSettings() throws Exception {
        TextImageActivity activity = textImage(TestServer.FONTS + "DejaVuSans.ttf");
        TextImageView view = activity.findViewById(R.id.textImageView);
        view.setText("Saved");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStreamSupplier(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build(), () -> png);
        menu(activity, R.id.save);
        assertEquals(activity.getString(R.string.saved_successfully), ShadowToast.getTextOfLatestToast());
        Bitmap saved = android.graphics.BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
        assertEquals(2048, saved.getWidth());
        assertEquals(2048, saved.getHeight());
        assertEquals("Saved", PreferenceManager.getDefaultSharedPreferences(activity).getString("textImageText", null));

        shadowOf(activity.getContentResolver()).registerOutputStreamSupplier(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("2").build(), () -> new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("disk full");
            }
        });
        menu(activity, R.id.save);
        assertEquals(activity.getString(R.string.failed_to_write_file), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsPngThroughFileProviderUnlessStorageIsMissing() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TextImageActivity activity = textImage(TestServer.FONTS + "DejaVuSans.ttf");
        menu(activity, R.id.share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.valnovan.fontasy.fileprovider", uri.getAuthority());
        File images = new File(CacheManager.cacheDir(activity), "Fontasy/.images");
        assertTrue(new File(images, "Fontasy.png").length() > 0);
        assertTrue(new File(images, ".nomedia").exists());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        menu(activity, R.id.share);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.media_not_mounted)));
    }
}
