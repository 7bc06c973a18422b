/*
 * Lists the variants of one GoogleFont, each row previewed in that variant's own font file. A row
 * starts with the variant's display name as a placeholder and is restyled when FontFileLoader
 * reports the downloaded or cached file. The count badge is kept invisible. getTextColor lets the
 * list fragment recognise loaded rows by their text color.
 */
package com.valnovan.fontasy;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.valnovan.util.CacheManager;

import java.io.File;
import java.util.List;

public class GoogleFontVariantAdapter extends ArrayAdapter<String> {
    final String TAG = "GFVAdapter";

    GoogleFont font;
    List<String> variants;
    private LayoutInflater mInflater;
    private int textColor;
    private FontFileLoader fontFileLoader;
    private File cacheDir;

    public GoogleFontVariantAdapter(Context context, int textViewResourceId, GoogleFont font) {
        // The superclass list backs getItem, which the fragment reads on tap. The variants field
        // backs getView. Both are filled from font.getVariants().
        super(context, textViewResourceId, font.getVariants());

        this.textColor = ContextCompat.getColor(context, R.color.text_color);
        this.font = font;
        this.variants = font.getVariants();
        this.fontFileLoader = new FontFileLoader(context);
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.cacheDir = CacheManager.cacheDir(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ConstraintLayout layout = (ConstraintLayout) convertView;
        if (layout == null) {
            layout = (ConstraintLayout)mInflater.inflate(R.layout.font_list, null);
        }

        final String variant = this.variants.get(position);

        final AppCompatTextView fontTextView = layout.findViewById(R.id.font_text);
        // Resets the recycled row to the placeholder state: the display name with an ellipsis,
        // italic default typeface and a fixed color that differs from textColor, which the
        // fragment relies on to ignore taps.
        fontTextView.setTypeface(null);
        fontTextView.setText(String.format("%s\u2026", font.getDisplayName(variant)));
        fontTextView.setTextColor(0xffbcbcbc);
        fontTextView.setTypeface(null, Typeface.ITALIC);

        final AppCompatTextView subTextView = layout.findViewById(R.id.font_subtext);
        subTextView.setVisibility(View.GONE);

        // The variant key picks both the download URL and the cache file name, so each variant is
        // stored in its own file.
        String fileUrl = font.getFile(variant);
        File cacheFile = new File(this.cacheDir, font.getPreferredFileName(variant));

        this.fontFileLoader.loadFonts(fontTextView, fileUrl, cacheFile, new FontFileLoader.OnRequestCompleteListener() {
            @Override
            public void onComplete(Boolean status, File file) {
                if (status != Boolean.TRUE || file == null) {
                    return;
                }

                try {
                    Typeface typeface = Typeface.createFromFile(file);
                    fontTextView.setTypeface(typeface);
                    fontTextView.setTextColor(textColor);
                    fontTextView.setText(font.getDisplayName(variant));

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

        TextView vnText = layout.findViewById(R.id.variant_num_text);
        // INVISIBLE keeps the badge's space in the row layout, whereas GoogleFontAdapter uses GONE
        // until it has a count to show.
        vnText.setVisibility(View.INVISIBLE);

        return layout;
    }

    public int getTextColor()
    {
        return this.textColor;
    }
}
