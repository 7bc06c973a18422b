/*
 * Runs GoogleFontActivity under Robolectric against a fresh TestServer per test, whose family list
 * and DejaVu files back every check. The helpers read the list fragment's adapter and rows. Every
 * step that waits on network or background work goes through waitFor, which keeps idling the main
 * looper so that results posted from background threads get delivered.
 */
package com.valnovan.fontasy;

import static com.valnovan.fontasy.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1200dp")
public class GoogleFontActivityTest {
    private TestServer server;
    private GoogleFontActivity activity;

    @Before
    public void setUp() throws Exception {
        // The TestServer constructor writes BASE_URL before any activity is built, so every launch
        // in a test talks to this server.
        server = new TestServer().fonts();
    }

    @After
    public void tearDown() throws Exception {
        // Shutting down frees the port; serverErrorsToastAndCompletedLoadShowsList also shuts it
        // down mid-test to make requests fail.
        server.server.shutdown();
    }

    private GoogleFontActivity launch() {
        // setup() drives the activity through create, start and resume and makes it visible, so
        // the list fragment exists once this returns.
        activity = Robolectric.buildActivity(GoogleFontActivity.class).setup().get();
        return activity;
    }

    private GoogleFontActivity.GoogleFontListFragment fragment() {
        return (GoogleFontActivity.GoogleFontListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.layout);
    }

    private ListView list() {
        return fragment().getListView();
    }

    /**
     * Families in adapter order; the search and filter checks compare against this.
     */
    private List<String> shown() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            names.add(((GoogleFont) list().getAdapter().getItem(i)).getFamily());
        }
        return names;
    }

    /**
     * Assumes the child at index i is the row for adapter position i. That holds only while the
     * list sits at its top with every row laid out, which the tall screen qualifier allows.
     */
    private View row(String family) {
        waitFor(() -> list().getChildCount() > 0);
        return list().getChildAt(shown().indexOf(family));
    }

    private int textColor() {
        return ContextCompat.getColor(activity, R.color.text_color);
    }

    /** Waits until every row but Broken's has its preview. */
    private void waitForPreviews() {
        waitFor(() -> {
            if (list().getChildCount() == 0) return false;
            for (String family : shown()) {
                TextView text = row(family).findViewById(R.id.font_text);
                // A row counts as previewed once its title switches to text_color. Broken is
                // skipped because its file answers 404 and the row keeps the placeholder colour.
                if (!family.equals("Broken") && text.getCurrentTextColor() != textColor()) return false;
            }
            return true;
        });
    }

    private void menu(int id) {
        Toolbar toolbar = activity.findViewById(R.id.tool_bar);
        // Fires the menu item as a tap would, without opening the overflow menu.
        toolbar.getMenu().performIdentifierAction(id, 0);
    }

    private TabLayout tabs() {
        return activity.findViewById(R.id.tab_layout);
    }

    @Test
    public void startsWithToolbarTabsAndList() {
        launch();
        assertNotNull(activity.getSupportActionBar());
        assertEquals(3, tabs().getTabCount());
        assertEquals("Trending", tabs().getTabAt(0).getText().toString());
        assertEquals("Date", tabs().getTabAt(1).getText().toString());
        assertEquals("ABC", tabs().getTabAt(2).getText().toString());
        assertNotNull(fragment());
    }

    @Test
    public void loadsTrendingListWithPreviews() {
        launch();
        waitForPreviews();
        assertEquals(List.of("/api?sort=trending"), server.listRequests);
        // The server sends five families; Noto Sans JP stays out while the Noto switch is off, as
        // notoSwitchIsSavedAndReloads shows.
        assertEquals(List.of("Roboto", "Lato", "ZCOOL", "Broken"), shown());
        assertTrue(list().isShown());

        TextView roboto = row("Roboto").findViewById(R.id.font_text);
        assertEquals("Roboto", roboto.getText().toString());
        TextView badge = row("Roboto").findViewById(R.id.variant_num_text);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // Roboto has regular and 700italic, so its badge counts 2, while Lato's single variant
        // hides the badge.
        assertEquals("2", badge.getText().toString());
        assertEquals(View.GONE, row("Roboto").findViewById(R.id.font_subtext).getVisibility());
        assertEquals(View.GONE, row("Lato").findViewById(R.id.variant_num_text).getVisibility());
        TextView sample = row("Lato").findViewById(R.id.font_subtext);
        assertEquals(View.VISIBLE, sample.getVisibility());
        // The expected sample comes from GoogleFont itself for an arabic-only font, so the check
        // doesn't depend on the sample's text. Lato is latin,arabic, and latin has no sample.
        assertEquals(new GoogleFont() {{ setFamily("x", false); setSubsets(new ArrayList<>(List.of("arabic"))); }}.getSubsetText(),
                sample.getText().toString());

        // The row whose file can't be had keeps the grey italic placeholder.
        TextView broken = row("Broken").findViewById(R.id.font_text);
        assertEquals(0xffbcbcbc, broken.getCurrentTextColor());
        assertEquals("Broken\u2026", broken.getText().toString());
    }

    @Test
    public void secondLoadComesFromCacheUntilStaleOrUnparsable() throws Exception {
        launch();
        waitFor(() -> shown().size() == 4);
        // A load right after the first is answered from the cached JSON, so the server still has
        // one request.
        fragment().loadFonts();
        assertEquals(1, server.listRequests.size());

        File[] cache = CacheManager.cacheDir(activity).listFiles((dir, name) -> name.endsWith(".json"));
        assertEquals(1, cache.length);
        // Backdating the file by 7 hours (25,200,000 ms) makes the cached list old enough to be
        // fetched again.
        cache[0].setLastModified(System.currentTimeMillis() - 7 * 60 * 60 * 1000L);
        fragment().loadFonts();
        waitFor(() -> server.listRequests.size() == 2 && list().isShown());

        // A cache file that can't be parsed is also passed over and refetched, and the fresh
        // answer fills the list again.
        Files.write(cache[0].toPath(), "not json".getBytes());
        fragment().loadFonts();
        waitFor(() -> server.listRequests.size() == 3 && list().isShown());
        assertEquals(4, shown().size());
    }

    @Test
    public void serverErrorsToastAndCompletedLoadShowsList() throws Exception {
        // The reason phrase of the status line is what the toast shows.
        server.listResponse = new MockResponse().setStatus("HTTP/1.1 503 Font list is resting");
        launch();
        waitFor(() -> "Font list is resting".equals(ShadowToast.getTextOfLatestToast()));

        // An empty answer is a completed load with no fonts: the list is shown again.
        server.listResponse = new MockResponse().setBody("");
        tabs().getTabAt(1).select();
        waitFor(() -> list().isShown());
        assertTrue(shown().isEmpty());

        ShadowToast.reset();
        server.server.shutdown();
        // With the server down the request fails outright. Only a non-empty toast is checked,
        // since the text depends on the connection error.
        tabs().getTabAt(2).select();
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertFalse(ShadowToast.getTextOfLatestToast().isEmpty());
    }

    @Test
    public void tabsLoadTheirOrderAndReselectSendsNothing() {
        launch();
        waitFor(() -> shown().size() == 4);
        tabs().getTabAt(1).select();
        waitFor(() -> server.listRequests.size() == 2);
        tabs().getTabAt(2).select();
        waitFor(() -> server.listRequests.size() == 3);
        // Reselecting the current tab must not send a fourth request; waiting for four rows lets
        // any stray request land before the final check.
        tabs().getTabAt(2).select();
        waitFor(() -> shown().size() == 4);
        assertEquals(List.of("/api?sort=trending", "/api?sort=date", "/api?sort=alpha"), server.listRequests);
    }

    @Test
    @Config(qualifiers = "ja-w360dp-h1200dp")
    public void languageTabLoadsDateWithSubsetAndHidesFilter() {
        launch();
        // The ja locale adds a fourth tab.
        assertEquals(4, tabs().getTabCount());
        waitFor(() -> shown().size() == 4);
        tabs().getTabAt(3).select();
        // That tab reloads by date and leaves only Noto Sans JP, the family with the japanese
        // subset, even with the Noto switch off.
        waitFor(() -> server.listRequests.size() == 2 && shown().size() == 1);
        assertEquals("/api?sort=date", server.listRequests.get(1));
        assertEquals(List.of("Noto Sans JP"), shown());
        Toolbar toolbar = activity.findViewById(R.id.tool_bar);
        // On this tab the filter item ends up hidden; the wait allows for the menu being updated
        // after the load.
        waitFor(() -> !toolbar.getMenu().findItem(R.id.filter).isVisible());
    }

    @Test
    public void searchFiltersAndFocusClearsKeepingFilter() {
        // Adds a fifth family that isn't Noto, so five rows are shown.
        server.font("Open Sans", "latin", "regular", "DejaVuSans.ttf");
        launch();
        waitFor(() -> shown().size() == 5);
        Toolbar toolbar = activity.findViewById(R.id.tool_bar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.search_view).getActionView();
        search.setIconified(false);
        // "RO bo" must find Roboto and "open sans" must find Open Sans, so matching is expected to
        // ignore case and spaces.
        search.setQuery("RO bo", false);
        assertEquals(List.of("Roboto"), shown());
        search.setQuery("open sans", false);
        assertEquals(List.of("Open Sans"), shown());
        search.setQuery("", false);
        assertEquals(5, shown().size());

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(search.findFocus(), 0);
        // Submitting the query must also hide the soft keyboard.
        search.setQuery("lato", true);
        assertFalse(shadowOf(imm).isSoftInputVisible());

        search.requestFocus();
        assertTrue(search.hasFocus());
        // Starting a touch scroll takes the focus from the search field but keeps the query and
        // the filtered rows.
        shadowOf(list()).getOnScrollListener().onScrollStateChanged(list(), AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        assertFalse(search.hasFocus());
        assertEquals("lato", search.getQuery().toString());
        assertEquals(List.of("Lato"), shown());
    }

    @Test
    public void languageFilterShowsThatSubsetInCurrentOrder() {
        launch();
        waitFor(() -> shown().size() == 4);
        menu(R.id.filter);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 2 of the language dialog leaves only ZCOOL, the chinese-simplified family. The
        // filter works on the loaded list, so no new request is sent.
        shadowOf(dialog).clickOnItem(2);
        waitFor(() -> shown().size() == 1);
        assertEquals(List.of("ZCOOL"), shown());
        assertEquals(1, server.listRequests.size());
    }

    @Test
    public void notoSwitchIsSavedAndReloads() {
        launch();
        waitFor(() -> shown().size() == 4);
        Toolbar toolbar = activity.findViewById(R.id.tool_bar);
        assertFalse(toolbar.getMenu().findItem(R.id.noto).isChecked());
        assertFalse(shown().contains("Noto Sans JP"));

        // Toggling Noto saves the choice to preferences and reloads, which adds Noto Sans JP as a
        // fifth row.
        menu(R.id.noto);
        waitFor(() -> shown().size() == 5);
        assertTrue(shown().contains("Noto Sans JP"));
        assertTrue(toolbar.getMenu().findItem(R.id.noto).isChecked());
        assertTrue(GoogleFontManager.getShowNotoFonts(activity));
    }

    @Test
    public void clearCacheDeletesFilesAndToasts() {
        launch();
        waitForPreviews();
        File dir = CacheManager.cacheDir(activity);
        // Once previews have loaded, the directory holds more than the list JSON.
        assertTrue(dir.listFiles().length > 1);
        menu(R.id.clear_cache);
        waitFor(() -> "Cache files have been deleted!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, dir.listFiles().length);
    }

    @Test
    public void backAsksBeforeClosing() {
        launch();
        activity.onBackPressed();
        // The confirmation is a DialogFragment added under the tag "dialog" with the close_app
        // message. Cancel leaves the activity running, and OK finishes it.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        android.app.AlertDialog dialog = (android.app.AlertDialog) fragment.getDialog();
        assertEquals(activity.getString(R.string.close_app), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        ((android.app.AlertDialog) fragment.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.isFinishing());
    }

    @Test
    public void storagePermissionDenialWarnsAndListStillLoads() {
        launch();
        // The launch asks for WRITE_EXTERNAL_STORAGE. A denial must show the warning without
        // stopping the list from loading.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        activity.onRequestPermissionsResult(0, asked, new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.storage_permission_msg), shadowOf(dialog).getMessage().toString());
        waitFor(() -> shown().size() == 4);
    }

    @Test
    public void openingRowPicksScreenByVariantCount() {
        launch();
        waitForPreviews();
        // The permission request is the first started activity and is taken off the queue here, so
        // the later checks see only what the row clicks start.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        list().performItemClick(row("Broken"), 3, 3);
        // Tapping Broken, whose preview never loaded, starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        list().performItemClick(row("Lato"), 1, 1);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(FontDetailActivity.class.getName(), detail.getComponent().getClassName());
        // A single variant goes straight to FontDetailActivity with that variant; Roboto's two
        // variants open GoogleFontVariantActivity with the whole font.
        assertEquals("regular", detail.getStringExtra("GoogleFontTargetVariant"));
        assertEquals("Lato", detail.<GoogleFont>getParcelableExtra("GoogleFont").getFamily());

        list().performItemClick(row("Roboto"), 0, 0);
        Intent variants = shadowOf(activity).getNextStartedActivity();
        assertEquals(GoogleFontVariantActivity.class.getName(), variants.getComponent().getClassName());
        assertEquals(2, variants.<GoogleFont>getParcelableExtra("GoogleFont").getVariants().size());
    }

    @Test
    public void reviewIsAskedOnEveryThirdLaunchFromSix() {
        // Seeds the launch counter at 4, so the next three launches are the 5th, 6th and 7th. Only
        // the 6th asks for a review, and that request logs a failure here.
        RuntimeEnvironment.getApplication().getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE)
                .edit().putInt("android_rate_launch_times", 4).commit();
        launch();
        // A condition that is already true makes waitFor idle the main looper once, letting
        // launch-time work finish before the count.
        waitFor(() -> true);
        assertEquals(0, reviewFailures());
        launch();
        waitFor(() -> reviewFailures() == 1);
        launch();
        waitFor(() -> true);
        assertEquals(1, reviewFailures());
    }

    private static long reviewFailures() {
        return ShadowLog.getLogsForTag("ReviewHelper").stream().filter(l -> l.msg.equals("Failed to request review")).count();
    }
}
