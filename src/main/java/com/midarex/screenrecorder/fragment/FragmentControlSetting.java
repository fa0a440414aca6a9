/*
 * Shows the recorder-control settings screen and keeps its rows in step with stored preferences
 * and the draw-over-other-apps permission. onCreateView binds the views, wires each row to a
 * dialog or an action, and reads the switch and countdown state from PreferenceHelper. The
 * countdown and hide/show rows are shown only when overlays may be drawn, or on any device below
 * API 23. The overlay row opens the system permission screen with request code 100, and
 * onActivityResult then checks the permission again, starts FloatService when it is granted and
 * updates the status text. The settings-list dialog calls refreshState when it is dismissed, so
 * the labels show the new choice.
 */
package com.midarex.screenrecorder.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import app.dialog.listeners.DialogDismissListener;

import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.FloatService;
import com.midarex.screenrecorder.activity.ActivityMain;
import com.midarex.screenrecorder.activity.ActivitySetting;
import com.midarex.screenrecorder.alertdialog.CustomDialogSettingsList;
import com.midarex.screenrecorder.alertdialog.CustomDialogStopOptions;
import com.midarex.screenrecorder.helper.PreferenceHelper;
import com.midarex.screenrecorder.model.SharedDataForOtherApp;

public class FragmentControlSetting extends Fragment {
    public View rootView;
    public TextView overlayStatusText;
    public TextView countDownText;
    public LinearLayout hideShowLayout;
    public LinearLayout countdownLayout;
    public LinearLayout overlayPermissionLayout;
    public LinearLayout stopOptionsLayout;
    public SwitchCompat recorderControlsSwitch;

    /**
     * These values are sent under the "typeOfSetting" key to CustomDialogSettingsList, so that
     * dialog has to recognise them.
     */
    public static int typeCountdown = ActivitySetting.COUNT_DOWN_SETTING;
    public static int typeLongClick = ActivitySetting.LONG_CLICK_SETTING;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_setting_control_setting, container, false);
        overlayStatusText = rootView.findViewById(R.id.txt_float_bubble);
        countDownText = rootView.findViewById(R.id.txt_count_down_settings);
        hideShowLayout = rootView.findViewById(R.id.linear_hide_show_floating_controls_while_record);
        countdownLayout = rootView.findViewById(R.id.linear_countdown_timer_setting);
        overlayPermissionLayout = rootView.findViewById(R.id.linear_enable_disable_overlay_permission);
        stopOptionsLayout = rootView.findViewById(R.id.linear_stop_options);
        recorderControlsSwitch = rootView.findViewById(R.id.switch_recorder_controls_options);
        // The clicked row's view id is what open_setting_dialog uses to pick the setting type, so
        // this row and the long-click row share one handler.
        countdownLayout.setOnClickListener(view -> open_setting_dialog(view.getId()));
        stopOptionsLayout.setOnClickListener(view -> {
            showStopOptionsDialog();
        });


        // The SDK check below decides the final state of this row.
        hideShowLayout.setVisibility(View.VISIBLE);

        // Every toggle writes straight to the preference, with no confirm step.
        recorderControlsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> PreferenceHelper.getInstance().setNotificationsBubbleRecordingHide(isChecked));


        rootView.findViewById(R.id.linear_long_click_setting).setOnClickListener(v -> open_setting_dialog(v.getId()));

        rootView.findViewById(R.id.linear_enable_disable_overlay_permission).setOnClickListener(v -> requestOverlayPermission());

        // The listener is already attached, so this initial setChecked fires it and writes the
        // stored value back unchanged.
        recorderControlsSwitch.setChecked(PreferenceHelper.getInstance().isNotificationsBubbleRecordingHide());

        // Settings.canDrawOverlays exists only from API 23, which is why the check is gated; below
        // that the rows are always shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean canDrawOverlays = Settings.canDrawOverlays(getActivity());
            overlayStatusText.setText(getString(canDrawOverlays ? R.string.settings_enabled : R.string.settings_diabled));
            if (canDrawOverlays) {
                hideShowLayout.setVisibility(View.VISIBLE);
                countdownLayout.setVisibility(View.VISIBLE);
            } else {
                hideShowLayout.setVisibility(View.GONE);
                countdownLayout.setVisibility(View.GONE);
            }
        } else {
            hideShowLayout.setVisibility(View.VISIBLE);
            countdownLayout.setVisibility(View.VISIBLE);
            overlayPermissionLayout.setVisibility(View.VISIBLE);
        }

        // Called after all views are bound, since refreshState writes to both the switch and the
        // countdown label.
        refreshState();

        return rootView;
    }

    /**
     * Maps the clicked row id to a setting type, passes it to CustomDialogSettingsList under
     * "typeOfSetting", and refreshes this screen when that dialog closes.
     */
    public void open_setting_dialog(int id) {
        // An id matching neither case leaves 0, and 0 is what gets sent to the dialog.
        int typeSelected = 0;
        switch (id) {
            case R.id.linear_countdown_timer_setting:
                typeSelected = typeCountdown;
                break;
            case R.id.linear_long_click_setting:
                typeSelected = typeLongClick;
                break;
        }

        CustomDialogSettingsList customDialogSettingsList = new CustomDialogSettingsList();

        Bundle bundle = new Bundle();
        bundle.putInt("typeOfSetting", typeSelected);
        customDialogSettingsList.setArguments(bundle);

        customDialogSettingsList.show(getChildFragmentManager(), "asd");

        // Set after show, but the listener only runs when the dialog is dismissed, and
        // refreshState then re-reads the saved values.
        customDialogSettingsList.setDismissListener(
                () -> refreshState()
        );
    }




    @Override
    public void onActivityResult(final int requestCode, int result, Intent res) {
        super.onActivityResult(requestCode, result, res);
        // 100 is the request code used by requestOverlayPermission, so this branch handles only
        // the return from the overlay permission screen.
        if (requestCode == 100) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                hideShowLayout.setVisibility(View.VISIBLE);
                countdownLayout.setVisibility(View.VISIBLE);
                startFloatService();
            } else if (Settings.canDrawOverlays(getActivity())) {
                hideShowLayout.setVisibility(View.VISIBLE);
                countdownLayout.setVisibility(View.VISIBLE);
                startFloatService();
            } else {
                hideShowLayout.setVisibility(View.GONE);
                countdownLayout.setVisibility(View.GONE);
            }
        }
        // Runs for every request code, not only 100.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            overlayStatusText.setText(getString(Settings.canDrawOverlays(getActivity()) ? R.string.settings_enabled : R.string.settings_diabled));
        } else {
            overlayPermissionLayout.setVisibility(View.GONE);
        }
    }
    /**
     * Re-reads both preferences and updates the switch and the countdown label from them.
     */
    public final void refreshState() {
        recorderControlsSwitch.setChecked(PreferenceHelper.getInstance().isNotificationsBubbleRecordingHide());

        Integer savedCountDown = PreferenceHelper.getInstance().getExampleListCountDown();
        String[] countDownTitles =
                getResources().getStringArray(R.array.pref_count_down_list_titles);

        // Picks the first title that matches the saved value. With a saved value of 0, the "No
        // CountDown" title wins. With a saved value of 3, the first title beginning with "3" is
        // shown. If no title matches, the label keeps its old text.
        for (String s : countDownTitles) {
            if (s.equalsIgnoreCase("No CountDown") && savedCountDown == 0) {
                countDownText.setText(s);
                break;
            } else if (s.startsWith(String.valueOf(savedCountDown))) {
                countDownText.setText(s);
                break;
            }
        }
    }

    public void showStopOptionsDialog() {
        CustomDialogStopOptions customDialogStopOptions = new CustomDialogStopOptions();
        customDialogStopOptions.show(getChildFragmentManager(), "stop_option");

        customDialogStopOptions.setOnDismissDialog(new DialogDismissListener(this));
    }

    /**
     * From API 23 it opens the per-app overlay settings screen and waits for the result under code
     * 100. On older versions it starts the float service directly.
     */
    public void requestOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                String str = "package:" + getActivity().getPackageName();
                startActivityForResult(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse(str)), 100);
            } catch (Exception e) {
                e.printStackTrace();
                startFloatService();
            }
        } else {
            startFloatService();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public final void startFloatService() {
        // Replaces the static ActivityMain.sharedData each time before FloatService is started.
        ActivityMain.sharedData = new SharedDataForOtherApp("com.gujjuscreenrecorder", getString(com.karumi.dexter.R.string.app_name), "");
        getActivity().startService(new Intent(getActivity(), FloatService.class));
    }
}
