/*
 * Shows and edits the screen recorder's video settings: resolution, frame rate, bit rate,
 * orientation, audio source, storage folder, audio recording, watermark and a target-app option.
 * onCreateView binds the views and listeners, then loadSettings fills each summary text and switch
 * from the PreferenceHelper singleton. The list-type rows open a CustomDialogSettingsList, and
 * closing that dialog calls loadSettings again. The switches write their preference directly.
 * Audio and storage permissions are requested through PermissionUtils and answered through
 * permissionDelegate, and the folder picker returns its path through onActivityResult.
 */
package com.midarex.screenrecorder.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.activity.ActivitySetting;
import com.midarex.screenrecorder.alertdialog.CustomDialogAppList;
import com.midarex.screenrecorder.alertdialog.CustomDialogSettingsList;
import com.midarex.screenrecorder.folderpicker.ActivityFolderPicker;
import com.midarex.screenrecorder.helper.LogHelper;
import com.midarex.screenrecorder.helper.PermissionUtils;
import com.midarex.screenrecorder.helper.PreferenceHelper;
import com.midarex.screenrecorder.view.SweetToast;

/**
 * The public view fields are null until onCreateView runs, so every listener and loadSettings
 * depend on that call having happened first.
 */
public class FragmentVideoSetting extends Fragment {

    public View rootView;
    public TextView resolutionText, frameRateText, bitRateText, orientationText, storageChoiceText
            ,chooseAppLabel,chooseAppDescription,audioSourceResultText,floatBubbleText;
    public SwitchCompat audioSwitch,watermarkSwitch,targetAppSwitch;
    public LinearLayout chooseAppLayout;

    /**
     * Request code shared by openFolderPicker and onActivityResult, so the picker's result can be
     * told apart from other results.
     */
    public static int FOLDER_PICKER_REQUEST_CODE = 40;
    /**
     * Holds the most recently built app list dialog, which is replaced on every tap of the
     * choose-app row.
     */
    public CustomDialogAppList appListDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }





    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        rootView = inflater.inflate(R.layout.fragment_setting_video_setting, container, false);
        audioSourceResultText = rootView.findViewById(R.id.txt_audiosource_result);
        resolutionText = rootView.findViewById(R.id.txt_resolution);
        frameRateText = rootView.findViewById(R.id.txt_frame_rate);
        bitRateText = rootView.findViewById(R.id.txt_bit_rate);
        orientationText = rootView.findViewById(R.id.txt_orientation);
        floatBubbleText = rootView.findViewById(R.id.txt_float_bubble);
        storageChoiceText = rootView.findViewById(R.id.txt_default_storage_choice);
        chooseAppLabel = rootView.findViewById(R.id.txt_lable_chooseapp);
        chooseAppDescription = rootView.findViewById(R.id.txt_lable_chooseapp_description);
        chooseAppLayout = rootView.findViewById(R.id.linear_choose_app);
        targetAppSwitch = rootView.findViewById(R.id.switch_enable_target_app);
        audioSwitch = rootView.findViewById(R.id.switch_record_audio);
        watermarkSwitch = rootView.findViewById(R.id.switch_show_watermark);
        // Set click listener to storage location layout, asking for storage permission first if needed
        rootView.findViewById(R.id.linear_storage_location).setOnClickListener(v -> {
            // Runtime permissions exist only from Android M, and below it storage access is
            // granted at install, so the picker opens directly. When the permission is missing,
            // only the request is sent. The picker does not open after a grant, so the row must be
            // tapped again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!hasStoragePermission()) {
                    requestStoragePermission();
                } else {
                    openFolderPicker();
                }
            } else {
                openFolderPicker();
            }
        });
        // Set click listener to resolution linear layout and listen for setting fragment callback
        rootView.findViewById(R.id.linear_resolution_setting).setOnClickListener(v -> {
            // Each list row passes its own view id, which showSettingDialog maps to a setting
            // type.
            showSettingDialog(v.getId());
        });

        // Set click listener to frame rate linear layout and listen for setting fragment callback
        rootView.findViewById(R.id.linear_frame_rate).setOnClickListener(v -> {
            showSettingDialog(v.getId());
        });

        // Set click listener to bit rate linear layout and listen for setting fragment callback
        rootView.findViewById(R.id.linear_bit_rate).setOnClickListener(v -> {
            showSettingDialog(v.getId());
        });
        // Set click listener to orientation linear layout and listen for setting fragment callback
        rootView.findViewById(R.id.linear_orientation_setting).setOnClickListener(v -> {
            showSettingDialog(v.getId());

        });

        rootView.findViewById(R.id.linear_audiosource).setOnClickListener(v -> {
            showSettingDialog(v.getId());
        });

        targetAppSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The preference is saved on every change, including changes made by setChecked in
            // loadSettings.
            PreferenceHelper.getInstance().setEnableTargetApp(isChecked);
            if (isChecked) {
                // Enabling the row gates clicks on the app chooser. Only the label color differs
                // between the two states, and the description stays gray60 in both.
                chooseAppLayout.setEnabled(true);
                chooseAppLabel.setTextColor(getResources().getColor(R.color.colorGray20));
                chooseAppDescription.setTextColor(getResources().getColor(R.color.colorGray60));

            } else {
                chooseAppLayout.setEnabled(false);
                chooseAppLabel.setTextColor(getResources().getColor(R.color.colorGray60));
                chooseAppDescription.setTextColor(getResources().getColor(R.color.colorGray60));

            }
        });

        // Set listener
        audioSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Unchecking is always saved. Checking is saved only below Android M or when
            // RECORD_AUDIO is already granted.
            if (!isChecked || Build.VERSION.SDK_INT < Build.VERSION_CODES.M || hasAudioPermission()) {
                //Switched off or permission available, so save the setting
                PreferenceHelper.getInstance().setNotificationsAudio(isChecked);
            } else {
                //We do not have permission yet, so we cannot save the switch setting as true.
                //Toggle the switch back to false and request the permission
                //without saving the setting.
                audioSwitch.toggle();
                // The toggle above fires this listener again with isChecked false, which stores
                // false before the request is sent. If the permission is granted, the delegate
                // toggles the switch on, and this listener then saves true because the permission
                // is now present.
                requestAudioPermission();
                return;
            }
        });

        watermarkSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            PreferenceHelper.getInstance().setShowWatermark(isChecked);
        });


/**
 * enable context for app chooser popup
 */
        chooseAppLayout.setOnClickListener(v -> {
           // A new dialog is built on every click, with false and the activity passed to
           // newInstance as they are.
           appListDialog = CustomDialogAppList.newInstance(false,getActivity());
                appListDialog.show(getFragmentManager(), "CustomDialogActionMore");
                if (appListDialog.isAdded())
                    appListDialog.dismiss();
            });

        // Initialize setting fragment with saved setting value
        loadSettings();
        // Return the root view of setting video fragment
        return rootView;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with request code 103 only reopens the folder picker, and its result code and
        // data are not read.
        if (requestCode == 103){
            openFolderPicker();
        } else if (requestCode == FOLDER_PICKER_REQUEST_CODE) {
            // The path is saved only for RESULT_OK with a "strImagePath" extra. A cancelled result
            // leaves both the text and the preference unchanged.
            if (resultCode == Activity.RESULT_OK) {
                if (data.hasExtra("strImagePath")) {
                    String path = data.getExtras().getString("strImagePath");
                    // The path is shown as plain text, just as it is saved.
                    storageChoiceText.setText(path);
                    PreferenceHelper.getInstance().setStorageLocationPreference(path);
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }



    /**
     * Writes to the views bound in onCreateView, so it must run after that call.
     * showSettingDialog's dismiss listener calls it again so each summary reflects the latest
     * saved values.
     */
    public final void loadSettings() {
        audioSourceResultText.setText(PreferenceHelper.getInstance().getAudioSource());
        // Load previously saved setting of resolution
        String storedResolution = PreferenceHelper.getInstance().getExampleListResolution(1071);
        resolutionText.setText(storedResolution);
        // Load previously saved setting of frame rate
        String storedFrameRate = PreferenceHelper.getInstance().getExampleListFrameRate();
        String[] frameRateList = getResources().getStringArray(R.array.pref_frame_rate_list_titles);
        // The first title in array order that starts with the stored frame rate is shown. For
        // example, a stored "30" would select a title such as "30 FPS". With no match, the text
        // keeps its layout value.
        for (String frameRate : frameRateList) {
            if (frameRate.startsWith(storedFrameRate)) {
                frameRateText.setText(frameRate);
                break;
            }
        }

        // Load previously saved setting of orientation
        String storedOrientation = PreferenceHelper.getInstance().getExampleListOrientation();
        // Orientation is matched against the values array, not a titles array, so the text shown
        // is the matching value entry itself.
        String[] orientationList = getResources().getStringArray(R.array.pref_orientation_list_values);
        for (String orientation : orientationList) {
            if (orientation.startsWith(storedOrientation)) {
                orientationText.setText(orientation);
                break;
            }
        }

        // Load previously saved setting of bit rate
        Float storedBitRate = Float.parseFloat(PreferenceHelper.getInstance().getExampleListBitRate()) / 1E06F;
        String[] bitRateList = getResources().getStringArray(R.array.pref_bit_rate_list_titles);
        for (String bitRate : bitRateList) {
            try {
                // A title like "8 Mbps" becomes "8" after "Mbps" is removed and the string
                // trimmed. It parses to 8.0, equals the scaled value, and so is shown.
                Float formattedBitRate = Float.valueOf(Float.parseFloat(bitRate.replace("Mbps", "").trim()));
                if (formattedBitRate.equals(storedBitRate)) {
                    bitRateText.setText(bitRate);
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A title that doesn't parse falls back to a prefix test against the float's text,
                // such as "8.0".
                if (bitRate.startsWith(String.valueOf(storedBitRate))) {
                    bitRateText.setText(bitRate);
                    break;
                }
            }
        }
        String storageLocation = PreferenceHelper.getInstance().getStorageLocation(getActivity());
        // An empty location keeps the text from the layout.
        if (!TextUtils.isEmpty(storageLocation)) {
            storageChoiceText.setText(storageLocation);
        }
        // If audio was saved as on but RECORD_AUDIO has since been revoked, the preference is
        // reset before the switch is set, so the switch never shows on without the permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PreferenceHelper.getInstance().isNotificationsAudio() && !hasAudioPermission()) {
            PreferenceHelper.getInstance().setNotificationsAudio(false);
        }
        // setChecked fires listeners only when the state actually changes. A change here runs the
        // audio listener, which saves the same value back because the permission check above
        // already passed.
        audioSwitch.setChecked(PreferenceHelper.getInstance().isNotificationsAudio());
        watermarkSwitch.setChecked(PreferenceHelper.getInstance().isShowWatermark());
        targetAppSwitch.setChecked(PreferenceHelper.getInstance().isEnableTargetApp());

        /**
         * Setting disabled chooseapp layout and target app
         */
        if(!targetAppSwitch.isChecked()){
            // The colors are set here as well because setChecked(false) on a switch that is
            // already unchecked doesn't run the listener.
            chooseAppLabel.setTextColor(getResources().getColor(R.color.colorGray60));
            chooseAppDescription.setTextColor(getResources().getColor(R.color.colorGray60));
        }
        if(targetAppSwitch.isChecked()){
            chooseAppLayout.setEnabled(true);
        }else {
            chooseAppLayout.setEnabled(false);
        }

    }

    /**
     * Receives the outcome that onRequestPermissionsResult forwards. type carries the request
     * code: 104 for audio and 102 for storage, as passed by the request methods below.
     */
    public PermissionUtils.GrantedResultDelgate permissionDelegate
            = new PermissionUtils.GrantedResultDelgate() {
        @Override
        public void onResult(boolean isGranted, int type) {
            if (isGranted) {
                LogHelper.logError(" granted ", " permission result : ");
                // A granted audio request turns the switch back on, which runs the audio listener
                // and saves true. A granted storage request only logs.
                if (type == 104) {
                    //we have permission, toggle the audio switch on again
                    audioSwitch.toggle();
                }
            } else {
                LogHelper.logError(" denied ", " permission result : ");
                if (type == 104) {
                    // A denied audio or storage request shows a toast. Other types only log.
                    SweetToast.show(getActivity(), getString(R.string.audio_permission_denied));
                } else if (type == 102) {
                    SweetToast.show(getActivity(), getString(R.string.read_write_permission_necessary));
                }
                LogHelper.logError(" denied ", " permission result : ");
            }

        }
    };

    public boolean hasAudioPermission() {
        // Checks RECORD_AUDIO alone, while requestAudioPermission asks for whichever set
        // PermissionUtils.getAudioPermissions returns.
        return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }
    public void requestAudioPermission() {
        // Nothing is requested when every permission of the set is already held.
        if (!PermissionUtils.hasPermissions(getActivity(), PermissionUtils.getAudioPermissions()))
            PermissionUtils.requestPermissions(getActivity(), PermissionUtils.getAudioPermissions(), 104);
    }

    public final boolean hasStoragePermission() {
        // Checks WRITE_EXTERNAL_STORAGE alone, while the request uses the set from
        // PermissionUtils.getStoragePermissions.
        return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestStoragePermission() {
        if (!PermissionUtils.hasPermissions(getActivity(), PermissionUtils.getStoragePermissions()))
            PermissionUtils.requestPermissions(getActivity(), PermissionUtils.getStoragePermissions(), 102);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the raw result to PermissionUtils, which reports back through permissionDelegate.
        PermissionUtils.handlePermissionResult(requestCode, permissions,
                grantResults, getActivity(), permissionDelegate);
    }


    public final void openFolderPicker() {
        // Started from the fragment, so the result comes back to this fragment's onActivityResult
        // under FOLDER_PICKER_REQUEST_CODE.
        startActivityForResult(new Intent(getActivity(), ActivityFolderPicker.class), FOLDER_PICKER_REQUEST_CODE);
    }
/**
 * showing dialog to choose a setting
 * @param id
 */
    public void showSettingDialog(final int id) {
        // Determine the type of setting based on resource id
        int type = 0;
        // An id not listed below leaves type at 0.
        switch (id) {
            case R.id.linear_resolution_setting:
                type = ActivitySetting.TYPE_RESOLUTION;
                break;
            case R.id.linear_frame_rate:
                type = ActivitySetting.TYPE_FRAME_RATE;
                break;
            case R.id.linear_bit_rate:
                type = ActivitySetting.TYPE_BIT_RATE;
                break;
            case R.id.linear_orientation_setting:
                type = ActivitySetting.TYPE_ORIENTATION;
                break;
            case R.id.linear_storage_location:
                type = ActivitySetting.TYPE_STORAGE_LOCATION;
                break;
            case R.id.linear_audiosource:
                type = ActivitySetting.TYPE_AUDIO_SOURCE;
                break;
        }
        CustomDialogSettingsList dialogue = new CustomDialogSettingsList();
        Bundle bundle = new Bundle();
        // The setting type reaches the dialog under the "typeOfSetting" argument key.
        bundle.putInt("typeOfSetting", type);
        dialogue.setArguments(bundle);
        // Shown through the child fragment manager, so the dialog is tied to this fragment's
        // lifecycle.
        dialogue.show(getChildFragmentManager(), "asd");
        // Reloading on dismiss refreshes each summary text after a choice is made in the dialog.
        dialogue.setDismissListener(() -> loadSettings());
    }
   }
