/*
 * Dialog that picks a text color and a background color for the preview from a fixed palette.
 * newInstance packs the sample text, font Uri and current colors into arguments, and
 * onCreateDialog builds a preview TextView, a two-tab strip and a color grid from them. Each grid
 * tap writes the picked color into the field chosen by the selected tab and restyles the preview
 * at once. Done passes both fields to the listener the caller registered, while Cancel reports
 * nothing.
 */
package com.valnovan.fontasy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.EventListener;

public class TextImageColorDialogFragment extends DialogFragment {
    static final String TAG = "TextImageColorDialogFragment";
    /**
     * Set by the caller after newInstance, and kept only in this field, not in the arguments
     * bundle.
     */
    private OnCompleteListener completeListener;
    /**
     * The working copies of the chosen colors: seeded from the arguments, changed by grid taps and
     * reported on Done.
     */
    private int textColor;
    private int backgroundColor;
    /**
     * The palette shown in the grid, one cell per entry. Values are packed color ints passed as is
     * to setBackgroundColor, setTextColor and the listener.
     */
    private Integer[] colors = new Integer[] {
            -1, -855310, -3750202, -6381922, -8421505, -10790053, -13421773, -16777216, -15935,
            -32897, -2076335, -3786696, -6739928, -6750208, -10092544, -12124160, -9228, -13076, -21034, -34115, -45927,
            -59029, -65409, -3669944, -31, -78, -114, -165, -1710818, -226, -6382080, -12105984, -5434, -10574, -22188,
            -33024, -48640, -4104192, -7784448, -12115968, -734977, -1922561, -3780123, -5423663, -8121161, -10484363,
            -12451754, -14811080, -4721409, -7738625, -13053457, -15096367, -15756366, -16756363, -16764084, -16770765,
            -4718593, -8650753, -12390417, -14762049, -15754855, -16740722, -16760254, -16768221, -3735569, -6029344,
            -11409983, -13054808, -15093101, -15752336, -16419503, -16761560, -1900574, -5636183, -10753445, -12724675,
            -13782483, -15103719, -16756480, -16767488, -589907, -1048685, -2359435, -6360510, -9061341, -11297265,
            -13083904, -14796800
    };

    static TextImageColorDialogFragment newInstance(String text, Uri fontFileUri, @ColorInt int textColor, @ColorInt int textBackgroundColor) {
        TextImageColorDialogFragment fragment = new TextImageColorDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("text", text);
        bundle.putInt("textColor", textColor);
        bundle.putInt("backgroundColor", textBackgroundColor);
        bundle.putParcelable("fontFileUri", fontFileUri);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String text = getArguments().getString("text");
        final String sampleText;
        // Null or empty text shows "Text". Text longer than six characters keeps its first five
        // plus "...", so "Hello World" becomes "Hello...", and newlines turn into spaces, so
        // "ab\ncd" becomes "ab cd".
        if(text == null || text.length()==0) sampleText = "Text";
        else sampleText = (text.length() > 6 ? text.substring(0, 5) + "..." : text).replaceAll("\\n", " ");
        textColor = getArguments().getInt("textColor");
        backgroundColor = getArguments().getInt("backgroundColor");
        Uri fontFileUri =  getArguments().getParcelable("fontFileUri");
        Typeface typeface = null;
        // A load failure is swallowed and typeface stays null, which is then passed to
        // setTypeface.
        try {
            typeface = Typeface.createFromFile(new File(fontFileUri.getPath()));
        } catch(Exception e) {
        }

        FragmentActivity activity = getActivity();
        RelativeLayout layout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.text_image_color_dialog, null, false);
        final TextView textView = layout.findViewById(R.id.textView);
        textView.setTypeface(typeface);
        textView.setText(sampleText);
        textView.setTextColor(textColor);
        textView.setBackgroundColor(backgroundColor);

        // Tab order matters: the grid click handler treats index 0 as text and index 1 as
        // background.
        final TabLayout tabLayout = layout.findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.text));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.background));
        // The selected tab is read only at tap time, so this listener needs no behavior.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        GridView grid = layout.findViewById(R.id.grid);
        grid.setVerticalScrollBarEnabled(false);
        grid.setAdapter(new ColorAdapter(activity, colors));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Example: tapping a cell while the Background tab (index 1) is selected changes
                // only backgroundColor and the preview's background.
                Integer color = (Integer) parent.getItemAtPosition(position);
                int tabPosition = tabLayout.getSelectedTabPosition();
                switch(tabPosition) {
                    case 0:
                        textColor = color;
                        textView.setTextColor(textColor);
                        break;
                    case 1:
                        backgroundColor = color;
                        textView.setBackgroundColor(backgroundColor);
                        break;
                    default:
                        break;
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout);
        builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (completeListener != null) completeListener.onComplete(textColor, backgroundColor);
            }
        });
        // Cancel has no listener, so it just dismisses and the picked colors are discarded.
        builder.setNegativeButton(R.string.cancel, null);
        return builder.create();
    }

    public interface OnCompleteListener extends EventListener {
        void onComplete(@ColorInt int textColor, @ColorInt int textBackgroundColor);
    }

    public void setOnCompleteListener(OnCompleteListener listener) {
        completeListener = listener;
    }

    /**
     * Renders each palette entry as an inflated simple_view whose background is that color.
     */
    public class ColorAdapter extends ArrayAdapter<Integer> {
        LayoutInflater mInflater;
        static final String TAG = "ColorAdapter";

        public ColorAdapter(Context context, Integer[] colors) {
            super(context, R.layout.simple_view, colors);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell is reused and only its background color is reset.
            LinearLayout view = (LinearLayout) convertView;
            if (view == null) view = (LinearLayout) mInflater.inflate(R.layout.simple_view, null);
            view.setBackgroundColor(getItem(position));
            return view;
        }
    }
}
