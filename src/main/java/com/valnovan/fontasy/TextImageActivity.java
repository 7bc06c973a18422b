/*
 * Shows a preview of a chosen font and lets the user edit the sample text, alignment and colors,
 * then export it as a PNG. The font file Uri and an optional GoogleFont title come from the
 * launching intent. A single tap on the preview opens the text dialog, and the toolbar menu opens
 * the color dialog or saves or shares the image. Each dialog returns its result through a listener
 * that updates the view and redraws it. Both export paths first persist the current text, colors
 * and size to default SharedPreferences, which initTextImageView reads back the next time the
 * activity is created.
 */
package com.valnovan.fontasy;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.valnovan.util.CacheManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class TextImageActivity extends AppCompatActivity implements GestureDetector.OnGestureListener {
    public static String TAG = "TextImageActivity";
    /**
     * Only its path component is used, as a plain file path for Typeface.createFromFile. It is
     * also handed to the color dialog so that its preview uses the same font.
     */
    private Uri fontFileUri;
    /**
     * Assigned only after a font Uri has been found in the intent.
     */
    private TextImageView textImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_image);
        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The toolbar's back arrow finishes this activity and returns to whatever launched it.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Intent intent = getIntent();
        fontFileUri = intent.getParcelableExtra("fontFileUri");

        // The title is replaced only when both the font and its variant name are present;
        // otherwise the action bar title is left unchanged.
        GoogleFont googleFont = intent.getParcelableExtra("GoogleFont");
        String googleFontTargetVariant = intent.getStringExtra("GoogleFontTargetVariant");
        if(googleFont != null && googleFontTargetVariant != null) {
            getSupportActionBar().setTitle(googleFont.getDisplayName(googleFontTargetVariant));
        }

        // Without a font Uri nothing else is set up: no saved settings are loaded and no gesture
        // detector is attached.
        if (fontFileUri == null) return;

        textImageView = findViewById(R.id.textImageView);
        if(textImageView == null) return;

        // Loads the values that saveCurrentSettings wrote before the typeface is applied.
        initTextImageView();
        try {
            // createFromFile throws a RuntimeException for a missing or invalid font file. In that
            // case setTypeface is skipped, so the view keeps its current typeface and a toast
            // reports the failure.
            Typeface typeface = Typeface.createFromFile(new File(fontFileUri.getPath()));
            textImageView.setTypeface(typeface);
        } catch (RuntimeException e) {
            Toast.makeText(this, R.string.failed_to_load_font, Toast.LENGTH_LONG).show();
        }

        // Gestures on the preview are delivered to the listener methods below, and only
        // onSingleTapUp acts on them.
        textImageView.setGestureDetector(new GestureDetector(this, this));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.textimage_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int itemId = item.getItemId();
        // Any dialog still registered under the "dialog" tag is removed in the same transaction
        // before the new one is shown, so repeated taps do not stack color dialogs. addToBackStack
        // lets Back undo the show.
        if(itemId == R.id.color) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            final TextImageColorDialogFragment df = TextImageColorDialogFragment.newInstance(textImageView.getText(), fontFileUri, textImageView.getTextColor(), textImageView.getTextBackgroundColor());
            // On Done both chosen colors are applied and the view is redrawn. Cancel leaves the
            // view untouched.
            df.setOnCompleteListener(new TextImageColorDialogFragment.OnCompleteListener() {
                @Override
                public void onComplete(@ColorInt int textColor, @ColorInt int textBackgroundColor) {
                    textImageView.setTextColor(textColor);
                    textImageView.setTextBackgroundColor(textBackgroundColor);
                    textImageView.invalidate();
                }
            });
            df.show(ft, "dialog");

            return true;
        } else if (itemId == R.id.save) {
            boolean bResult = false;
            // API 29 and up write through MediaStore. Older versions write a file directly into
            // the public Pictures/Fontasy folder and then ask the media scanner to index it so
            // gallery apps can list it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                bResult = saveBitmapToMediaStore();
            } else {
                File saveFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Fontasy");
                if (!saveFolder.exists()) {
                    saveFolder.mkdirs();
                }

                // The name is timestamped as fontasy-<millis>.png, so each save creates a new file
                // instead of replacing an earlier one.
                File saveFile = new File(saveFolder, "fontasy-" + System.currentTimeMillis() + ".png");
                bResult = saveBitmapAtFile(saveFile);
                if (bResult) {
                    String[] paths = new String[1];
                    paths[0] = saveFile.getAbsolutePath();
                    String[] mimetypes = new String[1];
                    mimetypes[0] = "image/png";
                    MediaScannerConnection.scanFile(this.getApplicationContext(),
                            paths,
                            mimetypes,
                            null
                    );
                }
            }
            if (bResult) {
                Toast.makeText(this, R.string.saved_successfully, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.failed_to_write_file, Toast.LENGTH_SHORT).show();
            }
            return true;
        } else if (itemId == R.id.share) {
            // Sharing always writes the same cache file, Fontasy.png, and overwrites it on every
            // share. The .nomedia marker in that folder keeps media scanners from indexing it.
            File cacheDirectory = CacheManager.cacheDir(this);
            File cacheFolder = new File(cacheDirectory, "Fontasy" + File.separator + ".images");
            if(!cacheFolder.exists()) cacheFolder.mkdirs();
            File imageFile = new File(cacheFolder, "Fontasy.png");
            File nonMediaFile = new File(cacheFolder, ".nomedia");
            if(!nonMediaFile.exists()) {
                try {
                    nonMediaFile.createNewFile();
                } catch (IOException e) {
                    Log.e("nonMediaFile", "Failed to create nomedia file "+e.getMessage());
                    e.printStackTrace();
                }
            }

            // saveBitmapAtFile also persists the current settings, and it returns false with a
            // toast when external storage is not mounted.
            boolean bResult = saveBitmapAtFile(imageFile);
            if(bResult) {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("image/png");
                // The authority must equal the package name plus ".fileprovider", and the folder
                // must be covered by that provider's configured paths; otherwise getUriForFile
                // throws IllegalArgumentException.
                Uri imageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName()+".fileprovider", imageFile);
                sendIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(sendIntent);
            } else {
                Toast.makeText(this, R.string.failed_to_write_file, Toast.LENGTH_SHORT).show();
            }

            return true;
        } else return false;
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    private boolean saveBitmapToMediaStore() {
        // Runtime guard matching the annotation, so a call on an older API simply reports failure.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false;

        try {
            // Settings are persisted first. A failure there is only logged, so it never blocks the
            // export.
            saveCurrentSettings();
        } catch(Exception e) {
            Log.w(TAG, e.getMessage());
            e.printStackTrace();
        }

        Bitmap bitmap = getCurrentBitmap();
        Uri uri = null;
        OutputStream outputStream = null;

        String fileName = System.currentTimeMillis() + ".png";
        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
        String mimeType = "image/png";
        // Store the image in this folder under external storage
        String parentFolder = Environment.DIRECTORY_PICTURES + File.separator + "Fontasy";

        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        contentValues.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
        contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, parentFolder);

        ContentResolver resolver = getContentResolver();
        try {
            // insert returns the content Uri of a new image row, and the bitmap is then streamed
            // into it. If compress reports failure, the row is deleted so no empty image entry is
            // left behind.
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            outputStream = resolver.openOutputStream(uri);
            if (!bitmap.compress(compressFormat, 100, outputStream)) {
                resolver.delete(uri, null, null);
                return false;
            } else {
                // The bitmap is recycled on this success path, which frees its pixel memory right
                // away.
                bitmap.recycle();
                return true;
            }
        } catch (IOException e) {
            // uri is still null if insert itself threw, in which case there is nothing to delete.
            if (uri != null) {
                resolver.delete(uri, null, null);
            }
        } finally {
            // Runs on every exit, including the returns above. Close errors are ignored because
            // the result is already decided.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return false;
    }

    private boolean saveBitmapAtFile(File saveFile) {
        // Checks the primary external storage state. Any value other than MEDIA_MOUNTED, for
        // example read-only, fails with a toast.
        String state = Environment.getExternalStorageState();
        if(!state.equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, R.string.media_not_mounted, Toast.LENGTH_SHORT).show();
            return false;
        }

        try {
            saveCurrentSettings();
        } catch(Exception e) {
            Log.w(TAG, e.getMessage());
            e.printStackTrace();
        }

        try {
            Bitmap bitmap = getCurrentBitmap();
            if(saveFile.exists()) {
                saveFile.delete();
            }

            // The stream is closed by try-with-resources. The result is compress's own success
            // flag, and any exception, such as a missing folder or a denied permission, yields
            // false.
            try (FileOutputStream fos = new FileOutputStream(saveFile)) {
                boolean bResult = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                return bResult;
            }
        } catch(Exception e) {
            Log.w("ExternalStorage", e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    private Bitmap getCurrentBitmap() {
        // Exports are always a fixed 2048 x 2048 ARGB_8888 bitmap, which is 2048*2048*4 =
        // 16,777,216 bytes, whatever the on-screen size. The view is asked to draw itself into
        // exactly that size.
        Bitmap bitmap = Bitmap.createBitmap(2048,2048, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        textImageView.drawOnCanvas(canvas, 2048, 2048);
        return bitmap;
    }

    private void saveCurrentSettings() {
        // Written asynchronously with apply. The keys must match those read in initTextImageView.
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
        prefs.putString("textImageText", textImageView.getText());
        prefs.putInt("textImageTextColor", textImageView.getTextColor());
        prefs.putInt("textImageTextBackgroundColor", textImageView.getTextBackgroundColor());
        prefs.putFloat("textImageTextSize", textImageView.getTextSize());
        prefs.apply();
    }

    private void initTextImageView() {
        if(textImageView == null) return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // On first run there are no stored values, so the defaults are empty text, text color
        // 0xFF121212, background 0xFFF2F2F2 and size 42.
        textImageView.setText(prefs.getString("textImageText", ""));
        textImageView.setTextColor(prefs.getInt("textImageTextColor", 0xFF121212));
        textImageView.setTextBackgroundColor(prefs.getInt("textImageTextBackgroundColor", 0xFFF2F2F2));
        textImageView.setTextSize(prefs.getFloat("textImageTextSize", 42f));
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // A single tap opens the text editor under the tag EditTextDialog and first removes any
        // earlier instance. Done applies the new text and alignment and then redraws.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("EditTextDialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        TextImageDialogFragment dialogFragment = TextImageDialogFragment.newInstance(textImageView.getText(), textImageView.getTextAlign());
        dialogFragment.setOnCompleteListener(new TextImageDialogFragment.OnCompleteListener() {
            @Override
            public void onComplete(String text, Paint.Align align) {
                textImageView.setText(text);
                textImageView.setTextAlign(align);
                textImageView.invalidate();
            }
        });
        dialogFragment.show(ft, "EditTextDialog");

        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }
}
