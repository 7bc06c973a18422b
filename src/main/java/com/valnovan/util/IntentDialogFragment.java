/*
 * Shows a dialog that lists the activities able to handle a VIEW or SEND intent built from the
 * fragment's arguments, and launches the one the user taps. newInstance packs the action, MIME
 * type and URI into the arguments bundle. onCreateDialog reads them back, builds the intent,
 * queries the matching activities, drops this app's own package and hands the rest to
 * IntentAdapter, which draws each row as large text with the app's icon. The click listener pins
 * the shared intent to the chosen package, starts it and closes the dialog.
 */
package com.valnovan.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valnovan.fontasy.R;

import java.util.List;

public class IntentDialogFragment extends DialogFragment {

    /**
     * Each item is a ResolveInfo, shown by its label and icon, both loaded through the package
     * manager taken from the context at construction.
     */
    public class IntentAdapter extends ArrayAdapter<ResolveInfo> {

        static final String       TAG = "IntentAdapter";

        private PackageManager       packageManager;
        private LayoutInflater       mInflater;

        public IntentAdapter(Context context, int textViewResourceId, List<ResolveInfo> objects) {
            super(context, textViewResourceId, objects);
            packageManager = context.getPackageManager();
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row is reused as it is, so text appearance and padding are applied only
            // when a new row is inflated, and recycled rows keep them.
            TextView textView = (TextView) convertView;

            if( textView == null ) {
                textView = (TextView) mInflater.inflate(android.R.layout.simple_list_item_1, null);
                textView.setTextAppearance( getContext(), android.R.style.TextAppearance_Holo_Large );
                textView.setPadding(20, 20, 20, 20);
            }

            ResolveInfo ri = getItem(position);

            textView.setText(ri.loadLabel(packageManager).toString());

            Drawable icon = ri.loadIcon(packageManager);
            if( icon != null ) {
                // setCompoundDrawables draws nothing sensible without explicit bounds, so the icon
                // is sized to its minimum width and height and placed left of the label.
                icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
                textView.setCompoundDrawablePadding(16);
                textView.setCompoundDrawables(icon, null, null, null);
            }

            return textView;
        }

    }

    /**
     * These keys must match the ones read in onCreateDialog, and keeping the values in the
     * arguments bundle lets the dialog be rebuilt when the fragment is recreated.
     */
    static IntentDialogFragment newInstance(int title, String action, String mimetype, Uri path) {
        IntentDialogFragment fragment = new IntentDialogFragment();

        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putString("action", action);
        args.putString("mimetype", mimetype);
        args.putParcelable("uri", path);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        int title = getArguments().getInt("title");
        String action = getArguments().getString("action");
        String mimetype = getArguments().getString("mimetype");
        Uri uri = getArguments().getParcelable("uri");

        // Only VIEW and SEND get the URI. VIEW sets it as data together with the type, SEND puts
        // it in EXTRA_STREAM with the type, and any other action is queried with no data. The read
        // flag lets the receiving app open the URI.
        final Intent intent = new Intent(action);
        if (action.equals("android.intent.action.VIEW")) {
            intent.setDataAndType(uri, mimetype);
        }
        else if (action.equals("android.intent.action.SEND")) {
            intent.setType(mimetype);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Context context = getActivity();
        final List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Hide this app itself from the chooser
        for( ResolveInfo ri : list ) {
            // At most one entry is removed, and the loop breaks at once so the for-each iterator
            // never advances over the changed list.
            if( ri.activityInfo.packageName != null ) {
                if( ri.activityInfo.packageName.equals("com.valnovan.fontasy") ) {
                    list.remove(ri);
                    break;
                }
            }
        }
        IntentAdapter adapter = new IntentAdapter( context, android.R.layout.simple_list_item_1, list );

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // With no matches the dialog shows only this title and the Cancel button; otherwise no
        // title is set.
        if( list.size() == 0 ) {
            builder.setTitle( "No Application Found" );
        }
        builder.setNegativeButton(R.string.cancel, null);

        final AlertDialog dialog = builder.create();

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1 );
        final ListView listview = new ListView(context);
        listview.setLayoutParams(layoutParams);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener( new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The position indexes the same list the adapter shows, so the tapped row maps
                // directly to its ResolveInfo.
                ResolveInfo ri = list.get( position );

                if( ri.activityInfo.applicationInfo.packageName == null ) {
                    return;
                }

                // Setting the package sends the intent straight to the chosen app. The intent is
                // shared across clicks, but each click overwrites the package.
                intent.setPackage( ri.activityInfo.applicationInfo.packageName );

                getActivity().startActivity( intent );

                getDialog().dismiss();

            }

        } );
        dialog.setView(listview);

        return dialog;

    }

}
