/*
 * Binds a list of GoogleFont entries to rows of the font_list layout. Each row first shows a
 * placeholder, then switches to the font's own typeface once FontFileLoader delivers the file for
 * the font's first variant. A row's tag holds the cache file name it currently expects. The load
 * callback compares that tag with the delivered file, so a recycled row is not painted with
 * another font. getTextColor exposes the loaded-state color, so callers can tell a finished row
 * from a pending one.
 */
package com.valnovan.fontasy;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.valnovan.util.CacheManager;

import java.io.File;
import java.util.List;

public class GoogleFontAdapter extends ArrayAdapter<GoogleFont> {
    final String TAG = "GoogleFontAdapter";

    List<GoogleFont> fonts;
    private final LayoutInflater mInflater;
    private final FontFileLoader fontFileLoader;
    private final File cacheDir;
    private final int textColor;

    public GoogleFontAdapter(Context context, int textViewResourceId, List<GoogleFont> fonts) {
        super(context, textViewResourceId, fonts);

        // Resolved once, so every loaded row uses the same color value, which is also what
        // getTextColor hands to callers for comparison.
        this.textColor = ContextCompat.getColor(context, R.color.text_color);
        this.fonts = fonts;
        this.fontFileLoader = new FontFileLoader(context);
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.cacheDir = CacheManager.cacheDir(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the row the list recycles when one is offered, and otherwise inflates a fresh
        // one.
        ConstraintLayout layout = (ConstraintLayout) convertView;
        if (layout == null) {
            layout = (ConstraintLayout)mInflater.inflate(R.layout.font_list, null);
        }

        final GoogleFont font = fonts.get(position);

        final AppCompatTextView variantNumText = layout.findViewById(R.id.variant_num_text);
        variantNumText.setVisibility(View.GONE);

        // A recycled row still carries the previous font's typeface, color and extras. Every view
        // the callback may change is therefore reset here to the placeholder: the family name with
        // an ellipsis, in italic default typeface and a fixed placeholder color that differs from
        // textColor.
        final AppCompatTextView fontTextView = layout.findViewById(R.id.font_text);
        fontTextView.setTypeface(null);
        fontTextView.setText(String.format("%s\u2026", font.getFamily()));
        fontTextView.setTextColor(0xffbcbcbc);
        fontTextView.setTypeface(null, Typeface.ITALIC);

        final AppCompatTextView subTextView = layout.findViewById(R.id.font_subtext);
        subTextView.setVisibility(View.GONE);

        // Only the first variant is previewed; its key picks both the download URL and the cache
        // file name.
        String key = font.getVariant(0);
        String fileUrl = font.getFile(key);

        File cacheFile = new File(this.cacheDir, font.getPreferredFileName(key));
        // The tag is set before the load starts, so it already names the expected file when the
        // callback checks it.
        layout.setTag(cacheFile.getName());

        final ConstraintLayout finalLayout = layout;
        this.fontFileLoader.loadFonts(fontTextView, fileUrl, cacheFile, new FontFileLoader.OnRequestCompleteListener() {
            @Override
            public void onComplete(Boolean status, File file) {
                if (status != Boolean.TRUE || file == null) {
                    return;
                }

                // For example, a row bound to font A is scrolled away and rebound to font B before
                // A's download finishes; the tag now names B's file, so A's completion is dropped.
                if (!finalLayout.getTag().equals(file.getName())) {
                    // Font is already changed.
                    return;
                }

                try {
                    final Typeface typeface = Typeface.createFromFile(file);
                    fontTextView.setTypeface(typeface);
                    fontTextView.setTextColor(textColor);
                    fontTextView.setText(font.getFamily());

                    List<String> variants = font.getVariants();
                    // The count badge appears only when the font has two or more variants.
                    if (variants != null && variants.size() > 1) {
                        variantNumText.setText(String.valueOf(variants.size()));
                        variantNumText.setVisibility(View.VISIBLE);
                    }

                    String sample = font.getSubsetText();
                    if (sample != null) {
                        subTextView.setText(sample);
                        subTextView.setVisibility(View.VISIBLE);
                        subTextView.setTypeface(typeface);
                    }
                } catch(RuntimeException ex) {
                    Log.e(TAG, "family name = " + font.getFamily() + " > " + ex.getMessage());
                }
            }
        });
        return layout;
    }

    public int getTextColor()
    {
        return this.textColor;
    }
}
