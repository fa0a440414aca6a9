/*
 * Asks for a folder name in a full-screen dialog with a transparent window and reports the choice
 * to a listener set with setResultListener. Create passes true and the typed name only when the
 * field is not empty; otherwise a toast asks for a valid name and the dialog stays open. Cancel
 * passes false with whatever was typed. When a listener is set, the dialog does not dismiss
 * itself; the listener receives the fragment instead.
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
import com.midarex.screenrecorder.view.SweetToast;

public class CustomDialogCreateNewFolder extends DialogFragment implements View.OnClickListener
{
    public EditText nameField;
    public TextView createButton;
    public TextView cancelButton;
    public OnConfirmationResultCreateNewFolder resultListener;


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.custom_dialog_create_new_folder, container, false);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            // Fills the screen. The transparent window background lets the layout's own shape
            // show.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        nameField = view.findViewById(R.id.edtitext_foldername);
        createButton = view.findViewById(R.id.txt_create);
        cancelButton = view.findViewById(R.id.txt_cancel);
        createButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        // A click that arrives once the fragment is no longer added does nothing.
        if (!isAdded())
        {
            return;
        }
        if (this.resultListener != null)
        {
            switch (v.getId())
            {
                case R.id.txt_create:
                {
                    // isEmpty checks only length, so a name made of spaces passes. For example, "
                    // " reaches the listener, while "" shows the toast.
                    if (!TextUtils.isEmpty(nameField.getText().toString()))
                    {
                        CustomDialogCreateNewFolder.this.resultListener.onResult(CustomDialogCreateNewFolder.this, true, nameField.getText().toString());
                    }
                    else
                    {
                        SweetToast.show(getActivity(), getString(R.string.valid_name));
                    }
                    break;
                }
                case R.id.txt_cancel:
                {
                    CustomDialogCreateNewFolder.this.resultListener.onResult(CustomDialogCreateNewFolder.this, false, nameField.getText().toString());
                    break;
                }
            }
            return;
        }
        // Without a listener, either button just closes the dialog.
        dismiss();
    }

    public static CustomDialogCreateNewFolder newInstance()
    {
        // Takes no arguments; the listener has to be set separately before a click, or clicks only
        // dismiss.
        return new CustomDialogCreateNewFolder();
    }

    public void setResultListener(OnConfirmationResultCreateNewFolder listener)
    {
        this.resultListener = listener;
    }

    public interface OnConfirmationResultCreateNewFolder
    {
        void onResult(DialogFragment fragment, boolean create, String name);
    }
}
