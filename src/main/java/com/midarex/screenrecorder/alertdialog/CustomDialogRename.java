/*
 * Lets the user edit a file name in a full-screen dialog with a transparent window, prefilled from
 * the filename argument given to newInstance. Save reports true and cancel reports false, each
 * with the field's current text, to a listener set through setResultListener. With no listener,
 * either button only dismisses the dialog.
 */
package com.midarex.screenrecorder.alertdialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.gujjuscreenrecorder.R;

public class CustomDialogRename extends DialogFragment implements View.OnClickListener

{
    public EditText renameField;
    public TextView saveButton;
    public TextView cancelButton;
    public OnConfirmationResultRenameDialog resultListener;

    public static CustomDialogRename newInstance(String name)
    {
        CustomDialogRename dialog = new CustomDialogRename();
        Bundle bundle = new Bundle();
        bundle.putString("filename", name);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onClick(View v)
    {
        if (!isAdded())
        {
            return;
        }
        // The text is not checked here, so save can pass an empty or unchanged name. The dialog
        // stays open, and the listener receives the fragment.
        if (CustomDialogRename.this.resultListener != null)
        {
            switch (v.getId())
            {
                case R.id.txt_save:
                {
                    CustomDialogRename.this.resultListener.onResult(CustomDialogRename.this, true, renameField.getText().toString());
                    break;
                }
                case R.id.txt_cancel:
                {
                    CustomDialogRename.this.resultListener.onResult(CustomDialogRename.this, false, renameField.getText().toString());
                    break;
                }
            }
            return;
        }
        // Without a listener, either button just closes the dialog.
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.custom_dialog_renamefilename, container, false);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            // Fills the screen over a transparent window background.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // A missing or empty filename gives an empty field, while newInstance("clip.mp4") prefills
        // clip.mp4. getArguments must be non-null, which newInstance provides.
        String fileName = !TextUtils.isEmpty(getArguments().getString("filename", "")) ? getArguments().getString("filename", "") : "";
        renameField = view.findViewById(R.id.edtitext_rename);
        renameField.setText(fileName);
        saveButton = view.findViewById(R.id.txt_save);
        cancelButton = view.findViewById(R.id.txt_cancel);
        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }


    public void setResultListener(OnConfirmationResultRenameDialog listener)
    {
        this.resultListener = listener;
    }

    public interface OnConfirmationResultRenameDialog
    {
        /**
         * newName carries the field text for both answers, so okay tells whether it is meant to be
         * applied.
         */
        void onResult(DialogFragment fragment, boolean okay, String newName);
    }
}
