/*
 * Acts as a pass-through screen. onCreate reads the font and variant from the intent, derives the
 * cache file name and hands the variant's URL to FontFileLoader. In the callback it either opens
 * TextImageActivity or shows a toast, then finishes in both cases.
 */
package com.valnovan.fontasy;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.valnovan.util.CacheManager;

import java.io.File;

/**
 * Fetches the file of the chosen variant into the cache, or takes the cached one, then opens
 * TextImageActivity with it and finishes. It has no layout of its own.
 */
public class FontDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final GoogleFont font = getIntent().getParcelableExtra("GoogleFont");
        final String variant = getIntent().getStringExtra("GoogleFontTargetVariant");
        // The cache name comes from getPreferredFileName. For example, "Roboto Mono" with
        // "700italic" and a .ttf URL gives RobotoMono-700italic.ttf, so each family and variant
        // gets its own file.
        File cacheFile = CacheManager.cacheFile(this, font.getPreferredFileName(variant));

        new FontFileLoader(this).loadFonts(this, font.getFile(variant), cacheFile, new FontFileLoader.OnRequestCompleteListener() {
            @Override
            public void onComplete(Boolean result, File outputFile) {
                if (result == Boolean.TRUE) {
                    Intent intent = new Intent(FontDetailActivity.this, TextImageActivity.class);
                    // The loaded file goes on as a file URI, and font and variant are passed
                    // through unchanged so the next screen can name them.
                    intent.putExtra("fontFileUri", Uri.fromFile(outputFile));
                    intent.putExtra("GoogleFont", font);
                    intent.putExtra("GoogleFontTargetVariant", variant);
                    startActivity(intent);
                } else {
                    Toast.makeText(FontDetailActivity.this, R.string.failed_to_load_font, Toast.LENGTH_LONG).show();
                }
                // Finishing after a success as well keeps this screen off the back stack, so Back
                // from the text screen skips over it.
                finish();
            }
        });
    }
}
