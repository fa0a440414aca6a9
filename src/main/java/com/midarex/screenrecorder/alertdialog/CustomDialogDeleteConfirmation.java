/*
 * Asks the user to confirm a deletion in a full-screen dialog with a transparent window. The
 * description text is chosen from the type code and optional message passed to newInstance. Yes
 * reports true and later reports false to the listener set through setResultListener. With no
 * listener, either button dismisses the dialog.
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
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.gujjuscreenrecorder.R;

public class CustomDialogDeleteConfirmation extends DialogFragment implements View.OnClickListener

{
    public TextView yesButton, laterButton, descriptionText;
    public OnConfirmationResult resultListener;

    /**
     * The values go into the arguments bundle so they survive recreation; onViewCreated reads the
     * code under message_type_key and the text under message.
     */
    public static CustomDialogDeleteConfirmation newInstance(int code, String message, String title)
    {
        CustomDialogDeleteConfirmation dialog = new CustomDialogDeleteConfirmation();
        Bundle bundle = new Bundle();
        bundle.putInt("message_type_key", code);
        bundle.putString("message", message);
        bundle.putString("title", title);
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
        // With a listener, the dialog stays open after a click; the listener receives the fragment
        // and the answer.
        if (this.resultListener != null)
        {
            switch (v.getId())
            {
                case R.id.txt_later:
                {
                    CustomDialogDeleteConfirmation.this.resultListener.onResult(CustomDialogDeleteConfirmation.this, false);
                    break;
                }
                case R.id.txt_yes:
                {
                    CustomDialogDeleteConfirmation.this.resultListener.onResult(CustomDialogDeleteConfirmation.this, true);
                    break;
                }
            }
            return;
        }
        // Without a listener, either button only closes the dialog.
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.custom_dialog_delete_confirmation, container, false);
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
        // getArguments is used below without a null check, so the fragment has to be created
        // through newInstance.
        descriptionText = view.findViewById(R.id.txt_dialog_desc);
        yesButton = view.findViewById(R.id.txt_yes);
        laterButton = view.findViewById(R.id.txt_later);
        yesButton.setOnClickListener(this);
        laterButton.setOnClickListener(this);
        // message types: 1511 = screenshot, 1512 = recording, 1513 = folder
        switch (getArguments().getInt("message_type_key", -1))
        {
            // For 1511 and 1512, a non-empty message argument replaces the default string, and a
            // null or empty one falls back to it; for example, code 1512 with a null message shows
            // delete_recording. 1513 ignores the message. Any other code, including -1 when the
            // key is absent, leaves the layout's own text.
            case 1511:
                if (!TextUtils.isEmpty(getArguments().getString("message")))
                {
                    String message = getArguments().getString("message");
                    if (!TextUtils.isEmpty(getArguments().getString("message")))
                    {
                        descriptionText.setText(message);
                    }
                }
                else
                {
                    descriptionText.setText(R.string.delete_screenshot);
                }
                break;
            case 1512:
                if (!TextUtils.isEmpty(getArguments().getString("message")))
                {
                    String message = getArguments().getString("message");
                    if (!TextUtils.isEmpty(getArguments().getString("message")))
                    {
                        descriptionText.setText(message);
                    }
                }
                else
                {
                    descriptionText.setText(R.string.delete_recording);
                }

                break;
            case 1513:
                descriptionText.setText(R.string.delete_recording);
                break;

        }
    }

    public void setResultListener(OnConfirmationResult listener)
    {
        this.resultListener = listener;
    }

    /**
     * okay is true for yes and false for later.
     */
    public interface OnConfirmationResult
    {
        void onResult(DialogFragment fragment, boolean okay);
    }
}
