/*
 * Builds a confirmation dialog whose message comes from a string resource passed through the
 * fragment's arguments: newInstance stores the id and onCreateDialog reads it back when the dialog
 * is made.
 */
package com.valnovan.fontasy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Asks before leaving: OK finishes the activity that shows it, Cancel only closes the dialog.
 */
public class DiscardDialogFragment extends DialogFragment {

    /**
     * The id goes into the arguments rather than a field because the fragment manager recreates a
     * DialogFragment from its arguments after a configuration change, and a plain field would be
     * lost.
     */
    static DiscardDialogFragment newInstance(int messageResId) {
        DiscardDialogFragment fragment = new DiscardDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("messageResId", messageResId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getArguments().getInt("messageResId"));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().finish();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        return builder.create();
    }
}
