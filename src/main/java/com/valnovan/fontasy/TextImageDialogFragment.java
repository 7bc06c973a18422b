/*
 * Dialog for editing the preview's text and its alignment. newInstance stores the text and the
 * alignment's enum name in arguments, and onCreateDialog builds an EditText and a button that
 * cycles the alignment. The alignment lives in a field so the button and the Done handler share
 * it. When the dialog shows, the EditText takes focus, and its focus listener then forces the soft
 * keyboard visible. Done passes the text and alignment to the registered listener.
 */
package com.valnovan.fontasy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;

import java.util.EventListener;

public class TextImageDialogFragment extends DialogFragment {
    private OnCompleteListener completeListener;
    /**
     * The current choice, shared by the button handler and the Done handler.
     */
    private Paint.Align align;
    public interface OnCompleteListener extends EventListener {
        void onComplete(String newText, Paint.Align align);
    }

    /**
     * align must be non-null because name() is called on it. The name is restored later with
     * Paint.Align.valueOf.
     */
    static TextImageDialogFragment newInstance(String text, Paint.Align align) {
        TextImageDialogFragment fragment = new TextImageDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("text", text);
        bundle.putString("alignName", align.name());
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String text = getArguments().getString("text");
        align = Paint.Align.valueOf(getArguments().getString("alignName"));

        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 10.0f);

        LinearLayout dialogLayout = new LinearLayout(getActivity());
        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        dialogLayout.setLayoutParams(layoutParams);

        final EditText editText = new EditText(getActivity());
        editText.setLayoutParams(layoutParams);
        editText.setText(text);
        ViewCompat.setBackgroundTintList(editText, ColorStateList.valueOf(getActivity().getColor(R.color.colorEAEAEA)));

        final Button alignButton = new Button(getActivity());
        alignButton.setLayoutParams(layoutParams);
        // Each click cycles the alignment RIGHT to LEFT to CENTER and back to RIGHT, updating the
        // EditText's gravity and the button label together.
        alignButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (align.equals(Paint.Align.RIGHT)){
                    align = Paint.Align.LEFT;
                    editText.setGravity(Gravity.LEFT);
                    alignButton.setText(R.string.align_left);
                } else if(align.equals(Paint.Align.LEFT)) {
                    align = Paint.Align.CENTER;
                    editText.setGravity(Gravity.CENTER);
                    alignButton.setText(R.string.align_center);
                } else {
                    align = Paint.Align.RIGHT;
                    editText.setGravity(Gravity.RIGHT);
                    alignButton.setText(R.string.align_right);
                }
            }
        });
        // The starting gravity and label are matched to the incoming alignment; any value other
        // than RIGHT or LEFT shows as centered.
        if (align.equals(Paint.Align.RIGHT)){
            editText.setGravity(Gravity.RIGHT);
            alignButton.setText(R.string.align_right);
        } else if(align.equals(Paint.Align.LEFT)) {
            editText.setGravity(Gravity.LEFT);
            alignButton.setText(R.string.align_left);
        } else {
            editText.setGravity(Gravity.CENTER);
            alignButton.setText(R.string.align_center);
        }

        dialogLayout.addView(editText);
        dialogLayout.addView(alignButton);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogLayout);
        builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The text is read only at Done time, so Cancel discards any edits.
                if (completeListener != null) completeListener.onComplete(editText.getText().toString(), align);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        // Requesting focus once the window exists triggers the focus listener below, which opens
        // the keyboard.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                editText.requestFocus();
            }
        });

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean bFocus) {
                // Only gaining focus matters, and losing focus leaves the input mode as it is.
                if (!bFocus) return;
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });

        return dialog;
    }

    public void setOnCompleteListener(OnCompleteListener listener) {
        completeListener = listener;
    }
}
