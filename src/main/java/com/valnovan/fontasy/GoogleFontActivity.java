/*
 * Main screen that lists Google Fonts families, with tabs for sort order, an extra tab for the
 * device language's script, a search box that filters by family name, and a menu for a language
 * filter, clearing the cache and showing Noto fonts. The activity hosts one
 * GoogleFontListFragment, found by tag. Tab and menu handlers set its order and subset and call
 * its loadFonts, which fetches through GoogleFontManager and refills the adapter. The fragment's
 * allFonts keeps the last loaded list, and the search box filters that list into the adapter.
 * Tapping a row opens either a detail screen or a variant picker. The activity also asks for
 * storage write permission, warns if it is denied, and routes the back button to a dialog.
 */
package com.valnovan.fontasy;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.google.android.material.tabs.TabLayout;
import com.valnovan.util.CacheManager;
import com.valnovan.util.ReviewHelper;

import java.util.ArrayList;
import java.util.Locale;

public class GoogleFontActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {

    public static String TAG = GoogleFontActivity.class.getSimpleName();
    /**
     * This request code is how onRequestPermissionsResult recognises the answer to this request.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 0;
    /**
     * The same tag is used both to add the fragment and to look it up in getListFragment.
     */
    private static final String LIST_FRAGMENT_TAG = "LIST_FRAGMENT_TAG";

    /**
     * A static nested class, so the system can recreate it without an outer activity instance.
     */
    public static class GoogleFontListFragment extends ListFragment {

        public static int ID = 1001;
        /**
         * The list starts empty, which makes onStart trigger the first load.
         */
        private ArrayList<GoogleFont> allFonts = new ArrayList<>();
        private GoogleFontAdapter mAdapter;
        private GoogleFontManager googleFontManager;
        /**
         * The default order matches tab 0, which is selected first and agrees with
         * lastOrderPosition = 0.
         */
        private String order = "trending";
        /**
         * null means no script filter is applied.
         */
        private String subset = null;

        public GoogleFontListFragment() {
            super();
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            googleFontManager = new GoogleFontManager();
            // The adapter starts empty and is filled when loadFonts completes.
            mAdapter = new GoogleFontAdapter(getActivity(), R.layout.font_list, new ArrayList<>());
            setListAdapter(mAdapter);

            ListView lv = getListView();
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    Intent intent = null;

                    // A row whose text colour differs from the adapter's default colour is
                    // ignored, as the log line says, because its typeface is null.
                    AppCompatTextView textView = view.findViewById(R.id.font_text);
                    if (textView != null) {
                        int color = textView.getCurrentTextColor();
                        int defaultColor = mAdapter.getTextColor();
                        if (color != defaultColor) {
                            Log.d(TAG, "Typeface is null.");
                            return;
                        }
                    }
                    GoogleFont selectedFont = (GoogleFont) parent.getItemAtPosition(position);
                    ArrayList<String> variants = selectedFont.getVariants();
                    // Rows with null variants do nothing.
                    if (variants != null) {
                        GoogleFontActivity activity = (GoogleFontActivity) getActivity();
                        activity.hideSearchView();

                        // A single variant goes straight to FontDetailActivity with that variant.
                        // More than one opens GoogleFontVariantActivity. An empty list returns
                        // before intent is used.
                        if (variants.size() == 1) {
                            intent = new Intent(activity, FontDetailActivity.class);
                            intent.putExtra("GoogleFont", selectedFont);
                            intent.putExtra("GoogleFontTargetVariant", variants.get(0));
                        }
                        else if (variants.size() > 1) {
                            intent = new Intent(activity, GoogleFontVariantActivity.class);
                            intent.putExtra("GoogleFont", selectedFont);
                        }
                        else {
                            return;
                        }
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            });
            lv.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Only when the user starts dragging does the search box lose focus, which
                    // also hides the keyboard.
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                        ((GoogleFontActivity) getActivity()).hideSearchView();
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });
        }

        @Override
        public void onStart() {
            super.onStart();

            // The load runs only while the list is empty, so returning from a detail screen keeps
            // the current list.
            if (allFonts == null || allFonts.size() == 0) {
                loadFonts();
            }
        }

        public ArrayList<GoogleFont> getAllFonts() {
            return allFonts;
        }

        public void setOrder(String order) {
            this.order = order;
        }

        public void setSubset(String subset) {
            this.subset = subset;
        }

        public void loadFonts() {

            // The list is hidden, showing the progress state, until onComplete calls
            // setListShown(true).
            setListShown(false);

            // Only order goes to the manager. The subset and Noto filters are applied locally to
            // the result.
            googleFontManager.loadFonts(getActivity(), order, new GoogleFontManager.OnRequestCompleteListener() {
                @Override
                public void onComplete(ArrayList<GoogleFont> fonts) {

                    // A null result leaves the adapter unchanged, but the list is still shown
                    // again below.
                    if (fonts != null) {
                        allFonts = fonts;
                        ArrayList<GoogleFont> displayFonts;

                        boolean showNotoFonts = GoogleFontManager.getShowNotoFonts(getActivity());
                        // With a subset set, the Noto setting is not consulted and allFonts keeps
                        // the full unfiltered result. The search box therefore matches across all
                        // fonts. For example, subset "japanese" keeps a font whose subsets are
                        // ["latin","japanese"].
                        if (subset != null) {
                            displayFonts = new ArrayList<>();
                            for (GoogleFont font : fonts) {
                                ArrayList<String> subsets = font.getSubsets();
                                if (subsets.contains(subset)) {
                                    displayFonts.add(font);
                                }
                            }
                        } else {

                            // Hiding Noto also replaces allFonts, so a later search cannot bring
                            // back families whose names start with "Noto".
                            if (showNotoFonts == false) {
                                displayFonts = new ArrayList<>();
                                for (GoogleFont font : fonts) {
                                    if (!font.getFamily().startsWith("Noto")) {
                                        displayFonts.add(font);
                                    }
                                }
                                allFonts = displayFonts;
                            } else {
                                displayFonts = allFonts;
                            }
                        }
                        // addAll copies the entries into the adapter's own list, so clearing the
                        // adapter later leaves allFonts intact.
                        mAdapter.clear();
                        mAdapter.addAll(displayFonts);
                        mAdapter.notifyDataSetChanged();
                        // Exceptions from the view calls are ignored, so a result that arrives
                        // after the view is gone does nothing visible.
                        try {
                            getListView().setSelection(0);
                        }catch (Exception e) {
                        }
                    }
                    try {
                        setListShown(true);
                    }catch (Exception e) {
                    }
                }

                @Override
                public void onError(String message, int code) {
                    // This shows the server message if there is one, and otherwise a default text.
                    // setListShown(true) is not called on this path.
                    try {
                        Log.e("GoogleFontManager", code + " : " + message);
                        if (message != null && message.length() > 0) {
                            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Toast.makeText(getActivity(), R.string.failed_to_load_font_please_try_later, Toast.LENGTH_SHORT).show();
                        }
                    }catch (Exception e) {
                    }
                }
            });
        }

        /**
         * Forwards to the manager's cancel.
         */
        public void cancel() {
            googleFontManager.cancel();
        }
    }

    private TabLayout tabLayout;
    /**
     * Stays null when the device language matches none of the six cases in onCreate.
     */
    private String deviceSubset;
    private SearchView searchView;
    /**
     * Position of the active tab. It lets onTabSelected skip a reload when the tab has not
     * changed.
     */
    private int lastOrderPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar tb = findViewById(R.id.tool_bar);
        setSupportActionBar(tb);

        // Check permission
        if (!isWriteExternalStoragePermissionGranted()) {
            // The request is asynchronous. The answer arrives in onRequestPermissionsResult.
            requestWriteExternalStoragePermission();
        }

        // Check fragment exist
        if (getSupportFragmentManager().findFragmentById(R.id.layout) == null) {
            // A fragment is added only when the container is empty, so after recreation the
            // restored fragment is reused rather than a second one being stacked.
            Fragment fragment = new GoogleFontListFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.layout, fragment, LIST_FRAGMENT_TAG)
                    .commit();
        }

        // Tab layout
        tabLayout = findViewById(R.id.tab_layout);
        // These three tabs take positions 0, 1 and 2, which onTabSelected maps to orders.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.trending));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.date));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.abc));

        // Extra tab for the device language's script
        String lang = Locale.getDefault().getLanguage();
        // Only these six language codes add a fourth tab at position 3. Any other language gets no
        // fourth tab.
        switch (lang) {
            case "ar": tabLayout.addTab(tabLayout.newTab().setText("العربية")); deviceSubset = "arabic"; break;
            case "bn": tabLayout.addTab(tabLayout.newTab().setText("বাংলা")); deviceSubset = "bengali"; break;
            case "ja": tabLayout.addTab(tabLayout.newTab().setText(R.string.japanese)); deviceSubset = "japanese"; break;
            case "ko": tabLayout.addTab(tabLayout.newTab().setText("한국어")); deviceSubset = "korean"; break;
            case "zh": tabLayout.addTab(tabLayout.newTab().setText("简体字")); deviceSubset = "chinese-simplified"; break;
            case "th": tabLayout.addTab(tabLayout.newTab().setText("ไทย")); deviceSubset = "thai"; break;
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                // This makes onPrepareOptionsMenu run again, so the filter item hides or shows for
                // the new tab.
                invalidateOptionsMenu();

                if (searchView != null) {
                    searchView.onActionViewCollapsed();
                }
                // Re-selecting the current tab does not reload.
                if (lastOrderPosition == tab.getPosition()) {
                    return;
                }
                lastOrderPosition = tab.getPosition();

                String order = "";
                // Tabs 0 to 2 reset subset to null, which clears any language chosen from the
                // filter menu.
                String subset = null;
                // Tab 3 means newest first within the device's script. For example, language "ko"
                // loads the "date" order filtered to "korean".
                switch (lastOrderPosition) {
                    case 0: order = "trending"; break;
                    case 1: order = "date"; break;
                    case 2: order = "alpha"; break;
                    case 3: order = "date"; subset = deviceSubset; break;
                }
                GoogleFontListFragment fragment = getListFragment();
                if (fragment != null) {
                    fragment.setOrder(order);
                    fragment.setSubset(subset);
                    fragment.loadFonts();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });

        // Review Helper
        new ReviewHelper(this).request();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // This check runs on every start, not only the first.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, R.string.media_not_mounted, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Any existing "dialog" fragment is removed first, so repeated presses do not stack
        // dialogs. The back press never reaches super, so the activity is not finished here.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        // Adding the transaction to the back stack lets the next back press dismiss the dialog.
        ft.addToBackStack(null);
        DialogFragment dialogFragment = DiscardDialogFragment.newInstance(R.string.close_app);
        dialogFragment.show(ft, "dialog");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_menu, menu);

        MenuItem menuItem = menu.findItem(R.id.search_view);
        // searchView is set only here, after onCreate, which is why the other handlers null-check
        // it.
        searchView = (SearchView)menuItem.getActionView();
        searchView.setOnQueryTextListener(this);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.filter);
        // The filter item is hidden on tab 3 because that tab already fixes the subset.
        item.setVisible(tabLayout.getSelectedTabPosition() != 3);

        item = menu.findItem(R.id.noto);
        // The check mark is refreshed from the stored Noto setting each time the menu is prepared.
        item.setChecked(GoogleFontManager.getShowNotoFonts(this));

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.filter: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.language);
                final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
                arrayAdapter.add("Arabic");
                arrayAdapter.add("Bengali");
                arrayAdapter.add("Chinese (Simplified)");
                arrayAdapter.add("Japanese");
                arrayAdapter.add("Korean");
                arrayAdapter.add("Thai");
                builder.setNegativeButton(R.string.cancel, null);
                builder.setAdapter(arrayAdapter,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int position) {

                            // Position 2 is mapped explicitly because lower-casing "Chinese
                            // (Simplified)" would not give "chinese-simplified". The others
                            // lower-case directly, e.g. "Bengali" becomes "bengali". The current
                            // tab's order is kept.
                            String subset = position == 2? "chinese-simplified": arrayAdapter.getItem(position).toLowerCase();
                            GoogleFontListFragment fragment = getListFragment();
                            if (fragment != null) {
                                fragment.setSubset(subset);
                                fragment.loadFonts();
                            }
                        }
                    });
                builder.show();
                return true;
            }

            case R.id.clear_cache:
                Log.d(TAG, "Clear Cache!!");
                // The toast appears from CacheManager's completion callback, not straight after
                // the call.
                CacheManager.removeAllCacheFiles(this, new CacheManager.OnRemoveCompleteListener() {
                    @Override
                    public void onComplete() {
                        Toast.makeText(GoogleFontActivity.this, "Cache files have been deleted!", Toast.LENGTH_SHORT).show();
                    }
                });
                return true;

            case R.id.noto:
                // The check mark is toggled first and then stored, and the list is reloaded so the
                // new setting applies.
                item.setChecked(!item.isChecked());
                GoogleFontManager.setShowNotoFonts(this, item.isChecked());
                GoogleFontListFragment fragment = getListFragment();
                if (fragment != null) {
                    fragment.loadFonts();
                }
                return true;
        }

        // false marks the item as not handled here.
        return false;
    }

    @Override
    public boolean onQueryTextChange(final String newText) {

        // Both checks return true, so the query counts as handled even when nothing can be
        // filtered.
        GoogleFontListFragment fragment = getListFragment();
        if (fragment == null) {
            return true;
        }

        ListView listView = fragment.getListView();
        if (listView == null) {
            return true;
        }
        // The adapter is cleared and rebuilt from allFonts on every keystroke.
        GoogleFontAdapter adapter = (GoogleFontAdapter)listView.getAdapter();
        adapter.clear();

        // All whitespace is removed from the query and the family, so "Ro bo" matches "Roboto"
        // and "open sans" matches "Open Sans".
        String word = newText.toLowerCase().replaceAll("\\s", "");
        // A query that is empty after whitespace is stripped, such as "  ", restores the full
        // list.
        if (word.length() == 0) {
            adapter.addAll(fragment.getAllFonts());
        }
        else {
            ArrayList<GoogleFont> filtered = new ArrayList<>();
            for (GoogleFont font : fragment.getAllFonts()) {
                if (font.getFamily().toLowerCase().replaceAll("\\s", "").contains(word)) {
                    filtered.add(font);
                }
            }
            adapter.addAll(filtered);
        }
        adapter.notifyDataSetChanged();
        // The list jumps back to the top after each change.
        listView.setSelection(0);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting only hides the keyboard, because onQueryTextChange has already filtered the
        // list.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        return true;
    }

    private boolean isWriteExternalStoragePermissionGranted() {
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return (permission == PackageManager.PERMISSION_GRANTED);
    }

    private void requestWriteExternalStoragePermission() {

        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Other request codes go to super. For this one, a denial or an empty result array shows
        // the warning.
        if (requestCode != MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            showAlert(R.string.warning, R.string.storage_permission_msg);
        }
    }

    private void showAlert(int titleResourceId, int messageResourceId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // A value of 0 or less skips the title or the message.
        if (titleResourceId > 0) {
            builder.setTitle(titleResourceId);
        }
        if (messageResourceId > 0) {
            builder.setMessage(messageResourceId);
        }
        builder.setPositiveButton("OK", null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void hideSearchView() {
        // Only the focus goes, which also hides the keyboard; the typed filter stays.
        if (searchView != null) {
            searchView.clearFocus();
        }
    }

    private GoogleFontListFragment getListFragment() {
        // Returns null when no fragment has this tag. The cast assumes the tagged fragment is the
        // list fragment.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(LIST_FRAGMENT_TAG);
        return (GoogleFontListFragment)fragment;
    }
}
