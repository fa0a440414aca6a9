/*
 * Shows a full-screen dimmed menu of three recording actions and reports the picked one to a
 * listener set through setActionListener, as a code from 1 to 3, before dismissing itself.
 * newInstance packs a notification flag into the arguments, and readArguments copies it into
 * fromNotification once the activity exists. Key handling is installed twice, in onStart and then
 * in onResume. A dialog keeps one key listener, so the later one wins while the fragment is
 * resumed: back closes the menu and, when the app is flagged as in the foreground, also finishes
 * the activity and removes its task.
 */
package com.midarex.screenrecorder.alertdialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.crashlytics.android.Crashlytics;
import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.MyApplication;

public class CustomDialogActionMore extends DialogFragment
{
    public View rootView;

    public ImageView audioImage, interactiveImage, gameRecordImage;

    public boolean fromNotification = false;

    public OnActionSelectedListener actionListener;

    /**
     * Notifies the listener first, then dismisses; with no listener the pick is dropped but the
     * dialog still closes. dismissAllowingStateLoss lets the close go through after the host has
     * saved its state. Any other exception is printed and sent to Crashlytics rather than thrown.
     */
    public void selectAction(int action)
    {
        if (actionListener != null)
        {
            actionListener.onActionSelected(action);
        }

        try
        {
            dismissAllowingStateLoss();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Crashlytics.logException(ex);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Arguments are read here, after the view exists, so fromNotification stays false until
        // this point.
        readArguments();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.custom_dialog_action_more, container, false);
        audioImage = rootView.findViewById(R.id.img_audio);
        gameRecordImage = rootView.findViewById(R.id.img_gamerecord);
        interactiveImage = rootView.findViewById(R.id.img_interactive);
        // action codes: 1 = audio, 2 = game recording, 3 = interactive recording
        audioImage.setOnClickListener(view -> selectAction(1));
        gameRecordImage.setOnClickListener(view -> selectAction(2));
        interactiveImage.setOnClickListener(view -> selectAction(3));
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // onResume runs after onStart, so this listener replaces the one set there. Returning true
        // for back consumes the event; other keys return false and pass on.
        getDialog().setOnKeyListener((dialog, keyCode, event) -> {


            if (keyCode == KeyEvent.KEYCODE_BACK)
            {
                // When MyApplication.inForeground is set, closing the menu also ends the host
                // activity and removes its task from recents; otherwise only the dialog closes.
                if (MyApplication.inForeground)
                {
                    dismiss();
                    getActivity().finishAndRemoveTask();

                    return true;
                }

                dismiss();
                return true;
            }

            return false;
        });

    }

    @Override
    public void onStart()
    {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            // MATCH_PARENT for width and height makes the dialog window fill the screen.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            // Back or home closes the dialog if it is showing and finishes the host activity; a
            // failure there is printed and ignored. Returning false leaves the event unconsumed.
            // The listener set in onResume later replaces this one.
            dialog.setOnKeyListener((dialogInterface, i, keyEvent) -> {
                if (dialog == null)
                {
                    return false;
                }
                if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK || keyEvent.getKeyCode() == KeyEvent.KEYCODE_HOME)
                {
                    if (dialog.isShowing())
                    {
                        dialogInterface.dismiss();
                    }
                    try
                    {
                        getActivity().finish();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    return false;
                }
                return false;
            });
            // The dim drawable replaces the default window background behind the full-screen
            // layout.
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.dim_80_background_color);
        }
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }


    /**
     * Stores the flag under is_from_noti_option, the key readArguments looks for; arguments
     * survive fragment recreation, unlike plain fields.
     */
    public static CustomDialogActionMore newInstance(boolean isFromNotificationOption)
    {
        CustomDialogActionMore dialog = new CustomDialogActionMore();
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_from_noti_option", isFromNotificationOption);
        dialog.setArguments(bundle);
        return dialog;
    }

    public final void readArguments()
    {
        // A missing bundle or a missing key keeps the default false.
        if (getArguments() != null && getArguments().containsKey("is_from_noti_option"))
        {
            fromNotification = getArguments().getBoolean("is_from_noti_option", false);
        }
    }

    public void setActionListener(OnActionSelectedListener listener)
    {
        this.actionListener = listener;
    }

    /**
     * Receives the code bound to the tapped image in onCreateView.
     */
    public interface OnActionSelectedListener
    {
        public void onActionSelected(int action);
    }
}
