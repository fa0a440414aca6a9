/*
 * Shows and edits the RTMP streaming settings kept in PreferenceHelper. onAttach takes the host
 * activity as the listener. onCreateView binds the views, fills them from preferences through
 * updateSettingViews, and only then attaches the click and check listeners. Each of the five value
 * rows opens a CustomDialogSettingsList for its setting type, and closing that dialog refills
 * every view from preferences. The two switches and two check boxes write their new state straight
 * to preferences, and the switches also notify the host through OnFragmentInteractionListener.
 */
package com.midarex.screenrecorder.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.alertdialog.CustomDialogSettingsList;
import com.midarex.screenrecorder.helper.PreferenceHelper;

public class FragmentRtmpSetting extends Fragment {

    /**
     * Setting-type codes sent to CustomDialogSettingsList under the "typeOfSetting" argument;
     * showSettingDialog maps each value row's view ID to one of them.
     */
    public static int BIT_RATE_SETTING = 101;
    public static int RESOLUTION_SETTING = 102;
    public static int FRAME_RATE_SETTING = 103;
    public static int AUDIO_BIT_RATE_SETTING = 104;
    public static int SAMPLE_RATE_SETTING = 105;

    /**
     * Host activity, set in onAttach and cleared in onDetach; the switch listeners call it after
     * storing their new state.
     */
    public OnFragmentInteractionListener listener;

    public View rootView;

    public ImageView backButton;
    public SwitchCompat audioSwitch;
    public SwitchCompat cameraSwitch;
    public LinearLayout bitRateLayout;
    public LinearLayout resolutionLayout;
    public LinearLayout frameRateLayout;
    public LinearLayout audioBitRateLayout;
    public LinearLayout sampleRateLayout;
    public TextView bitRateText;
    public TextView resolutionText;
    public TextView frameRateText;
    public TextView audioBitRateText;
    public TextView sampleRateText;

    public CheckBox noiseSuppressorCheckBox;
    public CheckBox echoCancelerCheckBox;


    public FragmentRtmpSetting() {
        // Required empty public constructor
    }

    public static FragmentRtmpSetting newInstance() {
        return new FragmentRtmpSetting();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_rtmp_setting, container, false);
        backButton = rootView.findViewById(R.id.img_back);
        audioSwitch = rootView.findViewById(R.id.switch_audio);
        cameraSwitch = rootView.findViewById(R.id.switch_camera);
        bitRateLayout = rootView.findViewById(R.id.linear_bit_rate);
        resolutionLayout = rootView.findViewById(R.id.linear_resolution_setting);
        frameRateLayout = rootView.findViewById(R.id.linear_frame_rate);
        audioBitRateLayout = rootView.findViewById(R.id.linear_bit_rate_audio);
        sampleRateLayout = rootView.findViewById(R.id.linear_sample_rate);

        bitRateText = rootView.findViewById(R.id.txt_bit_rate);
        resolutionText = rootView.findViewById(R.id.txt_resolution);
        frameRateText = rootView.findViewById(R.id.txt_frame_rate);
        audioBitRateText = rootView.findViewById(R.id.txt_bit_rate_audio);
        sampleRateText = rootView.findViewById(R.id.txt_sample_rate);

        echoCancelerCheckBox = rootView.findViewById(R.id.chk_echo_canceler);
        noiseSuppressorCheckBox = rootView.findViewById(R.id.chk_noice_suppressor);


        // Runs before any listener is attached, so setting the switches and check boxes here fires
        // no callbacks and writes nothing back to preferences.
        updateSettingViews();
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow behaves like the system back key by handing the press to the host
                // activity.
                getActivity().onBackPressed();
            }
        });

        // All five rows share the same handler and pass their own view ID, which showSettingDialog
        // turns into a setting type.
        bitRateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettingDialog(v.getId());
            }
        });
        resolutionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettingDialog(v.getId());
            }
        });
        frameRateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettingDialog(v.getId());
            }
        });
        audioBitRateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettingDialog(v.getId());
            }
        });
        sampleRateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettingDialog(v.getId());
            }
        });
        noiseSuppressorCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceHelper.getInstance().setRtmpIsNoiseSuppressor(isChecked);
            }
        });
        echoCancelerCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferenceHelper.getInstance().setRtmpIsEchoCanceler(isChecked);
            }
        });
        audioSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The preference is stored before the host is told, so a host that reads it in
                // onAudioToggled sees the new value.
                PreferenceHelper.getInstance().setRtmpIsAudio(isChecked);
                if (listener != null)
                    listener.onAudioToggled();
            }
        });
        cameraSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same order as the audio switch: store first, then notify the host.
                PreferenceHelper.getInstance().setRtmpIsCamera(isChecked);
                listener.onCameraToggled();
            }
        });
        return rootView;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface fails here, at attach time, rather than on
        // the first toggle.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the detached fragment from calling into an activity it no
        // longer belongs to.
        listener = null;
    }


    /**
     * Turns a clicked row's view ID into a setting code and opens the list dialog for it. For
     * example, a tap on linear_frame_rate gives 103, which the dialog receives as "typeOfSetting";
     * an ID not in the switch leaves the code at 0. The dialog is shown through the child fragment
     * manager, and its dismiss listener refreshes every label so a value picked in the dialog
     * appears once it closes.
     */
    public void showSettingDialog(int id) {
        int settingType = 0;
        switch (id) {
            case R.id.linear_bit_rate:
                settingType = BIT_RATE_SETTING;
                break;
            case R.id.linear_resolution_setting:
                settingType = RESOLUTION_SETTING;
                break;
            case R.id.linear_frame_rate:
                settingType = FRAME_RATE_SETTING;
                break;
            case R.id.linear_bit_rate_audio:
                settingType = AUDIO_BIT_RATE_SETTING;
                break;
            case R.id.linear_sample_rate:
                settingType = SAMPLE_RATE_SETTING;
                break;
        }
        CustomDialogSettingsList customDialog = new CustomDialogSettingsList();
        Bundle bundle = new Bundle();
        bundle.putInt("typeOfSetting", settingType);
        customDialog.setArguments(bundle);
        customDialog.show(getChildFragmentManager(), "asd");
        customDialog.setDismissListener(new CustomDialogSettingsList.OnDismissDialog() {
            @Override
            public void onDismiss() {
                updateSettingViews();
            }
        });

    }

    /**
     * Copies every stored RTMP value into the views: the five texts and the states of both
     * switches and both check boxes. After a dialog the listeners are already attached, but
     * CompoundButton only reports a change when the checked state actually differs, and these
     * states come from the same preferences the listeners write.
     */
    public final void updateSettingViews() {
        resolutionText.setText(PreferenceHelper.getInstance().getRtmpResolution());
        frameRateText.setText(PreferenceHelper.getInstance().getRtmpFps());
        bitRateText.setText(PreferenceHelper.getInstance().getRtmpVideoBitrate());
        audioBitRateText.setText(PreferenceHelper.getInstance().getRtmpAudioBitrate());
        sampleRateText.setText(PreferenceHelper.getInstance().getRtmpAudioSampleRate());

        cameraSwitch.setChecked(PreferenceHelper.getInstance().isRtmpIsCamera());
        audioSwitch.setChecked(PreferenceHelper.getInstance().isRtmpIsAudio());

        echoCancelerCheckBox.setChecked(PreferenceHelper.getInstance().isRtmpIsEchoCanceler());
        noiseSuppressorCheckBox.setChecked(PreferenceHelper.getInstance().isRtmpIsNoiseSuppressor());

    }

    /**
     * Implemented by the host activity; each method is called after the matching preference has
     * been stored.
     */
    public interface OnFragmentInteractionListener {
        void onCameraToggled();
        void onAudioToggled();
    }
}
