/*
 * Shows every variant of one GoogleFont passed in the launching intent under "GoogleFont". It
 * reuses the main activity layout with the tabs hidden and a back arrow that finishes the
 * activity. A nested ListFragment reads the font from its host, lists the variants through
 * GoogleFontVariantAdapter, and opens FontDetailActivity for a tapped variant whose preview has
 * loaded.
 */
package com.valnovan.fontasy;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.ListFragment;

import com.google.android.material.tabs.TabLayout;

public class GoogleFontVariantActivity extends AppCompatActivity {
    private GoogleFont font;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        Toolbar toolbar = this.findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TabLayout tabLayout = this.findViewById(R.id.tab_layout);
        tabLayout.setVisibility(View.GONE);

        Intent intent = getIntent();

        // The title is read from this font at once, so the intent must carry the "GoogleFont"
        // extra.
        this.font = intent.getParcelableExtra("GoogleFont");
        getSupportActionBar().setTitle(this.font.getFamily());

        // The fragment is added only when the container is empty, so after recreation the restored
        // fragment is kept instead of a second one being stacked on it.
        if (getSupportFragmentManager().findFragmentById(R.id.layout) == null) {
            GoogleFontListFragment fragment = new GoogleFontListFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.layout, fragment).commit();
        }
    }

    public static class GoogleFontListFragment extends ListFragment {
        private GoogleFontVariantAdapter mAdapter;

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // The cast ties this fragment to GoogleFontVariantActivity, whose font field supplies
            // the data.
            GoogleFontVariantActivity activity = (GoogleFontVariantActivity) this.getActivity();
            final GoogleFont font = activity.font;

            mAdapter = new GoogleFontVariantAdapter(getActivity(), R.layout.font_list, font);
            this.setListAdapter(mAdapter);

            this.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    AppCompatTextView fontTextView = view.findViewById(R.id.font_text);
                    // A row counts as loaded only when its text color equals the adapter's loaded
                    // color. Taps on rows still showing the placeholder color do nothing.
                    if (fontTextView != null && fontTextView.getCurrentTextColor() != mAdapter.getTextColor()) {
                        Log.d("GFVActivity", "Typeface is null.");
                        return;
                    }

                    // Adapter items are the variant strings, so the tapped position maps straight
                    // to the variant name sent onward.
                    String variant = (String) parent.getItemAtPosition(position);
                    if (variant == null) {
                        return;
                    }

                    // The detail screen receives both the whole font and the chosen variant.
                    Intent intent = new Intent(getActivity(), FontDetailActivity.class);
                    intent.putExtra("GoogleFont", font);
                    intent.putExtra("GoogleFontTargetVariant", variant);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
        }
    }
}
