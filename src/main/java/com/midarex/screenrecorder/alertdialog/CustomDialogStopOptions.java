/*
 * Shows a full-screen dialog of stop-recording options: a lock switch, a shake switch and a
 * time-limit switch, each written straight to the PreferenceHelper singleton as soon as it is
 * toggled. The time-limit row opens a numeric input dialog only while its switch is on, and a
 * confirmed value is stored and then echoed back into the row's label. Closing goes through
 * dismissAllowingStateLoss. The dismissal is passed on to the target fragment or, failing that,
 * the host activity when either implements DialogInterface.OnDismissListener.
 */
package com.midarex.screenrecorder.alertdialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.helper.PreferenceHelper;

public class CustomDialogStopOptions extends DialogFragment {

    public TextView titleView;
    public ImageView closeButton;
    public SwitchCompat lockSwitch, shakeSwitch, timeLimitSwitch;
    public LinearLayout timeLimitLayout;
    public OnDismissDialog dismissListener;
    public SharedPreferences preferences;
    public TextView timeLimitText;

    public CustomDialogStopOptions() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.custom_dialog_stop_options, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Fragment fragment = getTargetFragment();
        if (fragment instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) fragment).onDismiss(dialog);
        } else if (getActivity() instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) (getActivity())).onDismiss(dialog);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // getDialog() is null when the fragment is shown embedded rather than as a dialog, and the
        // window setup is skipped then. Otherwise the window is stretched to fill the screen and
        // given a transparent background, so only the inflated layout's own drawing shows.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        titleView = view.findViewById(R.id.txt_dialog_title);
        closeButton = view.findViewById(R.id.img_close_dialog);
        lockSwitch = view.findViewById(R.id.switch_lock_stop_recording);
        shakeSwitch = view.findViewById(R.id.switch_shake);
        timeLimitSwitch = view.findViewById(R.id.switch_time_limit);
        timeLimitText = view.findViewById(R.id.txt_time_limit);
        timeLimitLayout = view.findViewById(R.id.linear_time_limit);
        // The label shows the stored limit whether or not the switch is on, so it keeps the last
        // saved value even while time limiting is off.
        timeLimitText.setText(String.valueOf(PreferenceHelper.getInstance().getTimeLimit()) + " Seconds");
        timeLimitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on the row are ignored while the switch is off, so the limit can only be
                // edited while it is in use.
                if (timeLimitSwitch.isChecked()) {
                    openTimeLimitDialog();
                }
            }
        });

        lockSwitch.setChecked(PreferenceHelper.getInstance().isLockToStopRecording());
        shakeSwitch.setChecked(PreferenceHelper.getInstance().isShakeToStopRecording());
        timeLimitSwitch.setChecked(PreferenceHelper.getInstance().isTimeLimitFlag());
        // These listeners are attached only after the three setChecked calls above. If they were
        // attached earlier, restoring the saved states would fire them and rewrite the
        // preferences.
        lockSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            PreferenceHelper.getInstance().setLockToStopRecording(isChecked);
        });

        shakeSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            PreferenceHelper.getInstance().setShakeToStopRecording(b);
        });

        timeLimitSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            PreferenceHelper.getInstance().setTimeLimitFlag(b);
        });

        view.findViewById(R.id.img_close_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAllowingStateLoss();
            }
        });

    }

    public void setOnDismissDialog(OnDismissDialog listener) {
        this.dismissListener = listener;
    }

    /**
     * Builds a fresh AlertDialog on each call around a digits-only EditText that is limited to
     * four characters, so any accepted value lies between 0 and 9999 seconds.
     */
    public final void openTimeLimitDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(getString(R.string.time_limit_in_seconds));

        // Set an EditText view to get user input
        final EditText input = new EditText(getActivity());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(10, 10, 10, 10);
        input.setLayoutParams(layoutParams);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setMaxEms(4);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        input.setBackgroundResource(R.drawable.edittext_background);
        alert.setView(input);

        alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Empty input leaves both the stored limit and the label unchanged. For "90", the
                // limit becomes 90 and the label reads it back from the helper as "90 Seconds".
                if (!TextUtils.isEmpty(input.getText().toString())) {
                    PreferenceHelper.getInstance().setTimeLimit(Long.parseLong(input.getText().toString()));
                    timeLimitText.setText(String.valueOf(PreferenceHelper.getInstance().getTimeLimit()) + " Seconds");
                }
            }
        });

        alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.show();
    }

    public interface OnDismissDialog {

    }
}
