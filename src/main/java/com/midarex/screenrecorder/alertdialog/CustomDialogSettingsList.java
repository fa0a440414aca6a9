/*
 * Shows a full-screen dialog with a single-choice radio list for one recorder or RTMP setting,
 * chosen by the int "typeOfSetting" argument that onCreate reads. onViewCreated uses that type to
 * pick the string array, the title and the starting selectedIndex, which it finds by matching the
 * value PreferenceHelper currently holds against the array entries. It then binds an adapter that
 * draws one radio button per entry. A row tap or the OK button calls saveSelection, which turns
 * selectedIndex back into a stored value for the same type and, when a dismiss listener is set,
 * notifies it and closes the dialog. settingType, items and selectedIndex are shared between these
 * steps, so saveSelection relies on onViewCreated having filled items for the current type.
 */
package com.midarex.screenrecorder.alertdialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.activity.ActivitySetting;
import com.midarex.screenrecorder.fragment.FragmentRtmpSetting;
import com.midarex.screenrecorder.helper.PreferenceHelper;
import com.midarex.screenrecorder.helper.StorageHelper;

import java.util.ArrayList;

public class CustomDialogSettingsList extends DialogFragment {

    public TextView titleView;
    public ListView listView;

    public SharedPreferences preferences;

    /**
     * selectedIndex starts at 0, so the first row stays checked whenever no stored value matches
     * an entry; settingType stays 0 when no argument was given, and 0 skips building the list.
     */
    public int selectedIndex, settingType;
    /**
     * Rows shown in the list; for the screen-recording resolution it holds only the entries that
     * fit the display, so its indexes can differ from those of the resource array.
     */
    public String[] items;

    /**
     * Set through setDismissListener; saveSelection closes the dialog only when this is non-null,
     * so without it a choice is saved but the dialog stays open.
     */
    public OnDismissDialog dismissListener;

    /**
     * Callback run by saveSelection after a value has been written, just before the dialog is
     * closed.
     */
    public interface OnDismissDialog {
        void onDismiss();
    }

    /**
     * A missing arguments bundle leaves settingType at 0.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            settingType = getArguments().getInt("typeOfSetting");
        }
    }

    /**
     * onViewCreated looks up the list, title and buttons inside this layout.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.custom_dialog_setting, container, false);
    }

    /**
     * Calls super first, then notifies just one listener: the target fragment has priority, and
     * the host activity is used only when the target is absent or does not implement
     * OnDismissListener. This runs on every dismissal, including cancel and close, unlike the
     * OnDismissDialog callback, which runs only after a save.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Fragment targetFragment = getTargetFragment();

        if (targetFragment instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) targetFragment).onDismiss(dialog);
        } else if (getActivity() instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) getActivity()).onDismiss(dialog);
        }
    }

    /**
     * Stretches the dialog window over the whole screen and makes it transparent, so only the
     * inflated layout's own background shows; the null check covers the case where no dialog was
     * created.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        listView = view.findViewById(R.id.listview_dialogitems);
        titleView = view.findViewById(R.id.txt_dialog_title);

        // Cancel and the close icon both leave without calling saveSelection, so nothing stored
        // changes; dismissAllowingStateLoss does not throw if the activity state was already
        // saved.
        view.findViewById(R.id.txt_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        view.findViewById(R.id.img_close_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        // OK saves the current selectedIndex, which is the preselected row if the user tapped
        // nothing.
        view.findViewById(R.id.txt_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSelection();
            }
        });

        // With a zero setting type no branch runs, items stays null and no adapter is set, so the
        // list is empty.
        if (settingType != 0) {
            if (settingType == ActivitySetting.BIT_RATE_SETTING) {
                items = getResources().getStringArray(R.array.pref_bit_rate_list_titles);
                titleView.setText(R.string.bit_rate);
                int limit = 1000 * 1000;
                // The stored bit rate is divided by one million to compare it with the titles; a
                // stored "4000000" gives 4.0.
                Float bitRate = Float.parseFloat(PreferenceHelper.getInstance().getExampleListBitRate()) / (float) limit;

                String[] bitRates = getResources().getStringArray(R.array.pref_bit_rate_list_titles);
                for (int i = 0; i < bitRates.length; i++) {
                    try {
                        // Strips "Mbps" and parses the rest; a title that reads 4 parses to 4.0,
                        // equals the value above and ends the search at that row.
                        Float rate = Float.valueOf(Float.parseFloat(bitRates[i].replace("Mbps", "").trim()));
                        if (rate.equals(bitRate)) {
                            selectedIndex = i;
                            break;
                        }
                    } catch (Exception e) {
                        // A title that does not parse as a number falls back to a prefix match on
                        // the rate's text, which for 4.0 is "4.0".
                        if (bitRates[i].startsWith(String.valueOf(bitRate))) {
                            selectedIndex = i;
                            break;
                        }
                    }
                }
            } else if (settingType == ActivitySetting.COUNT_DOWN_SETTING) {
                items = getResources().getStringArray(R.array.pref_count_down_list_titles);
                titleView.setText(R.string.count_down);
                Integer countDownVal = PreferenceHelper.getInstance().getExampleListCountDown();
                String[] countDowns = getResources().getStringArray(R.array.pref_count_down_list_titles);
                for (int i = 0; i < countDowns.length; i++) {
                    // A zero countdown selects the "No CountDown" title; otherwise the first title
                    // that begins with the stored number is picked, so 5 selects the first title
                    // starting with "5".
                    if (countDowns[i].equalsIgnoreCase("No CountDown") && countDownVal == 0) {
                        selectedIndex = i;
                        break;
                    } else if (countDowns[i].startsWith(String.valueOf(countDownVal))) {
                        selectedIndex = i;
                        break;
                    }
                }
            } else if (settingType == ActivitySetting.LONG_CLICK_SETTING) {
                items = getResources().getStringArray(R.array.pref_long_click_list_titles);
                titleView.setText(R.string.floating_button_long_click);
                // The stored long-click value is used directly as the row index, so it must fall
                // within the titles array.
                selectedIndex = PreferenceHelper.getInstance().getExampleListLongClick();
            } else if (settingType == ActivitySetting.FRAME_RATE_SETTING) {
                items = getResources().getStringArray(R.array.pref_frame_rate_list_titles);
                titleView.setText(R.string.frame_rate);
                String frameRateVal = PreferenceHelper.getInstance().getExampleListFrameRate();
                String[] frameRates = getResources().getStringArray(R.array.pref_frame_rate_list_titles);
                for (int i = 0; i < frameRates.length; i++) {
                    // Picks the first title that begins with the stored frame rate, e.g. a stored
                    // "30" selects a title starting with "30".
                    if (frameRates[i].startsWith(frameRateVal)) {
                        selectedIndex = i;
                        break;
                    }
                }
            } else if (settingType == ActivitySetting.ORIENTATION_SETTING) {
                items = getResources().getStringArray(R.array.pref_orientation_list_titles);
                titleView.setText(R.string.orientation);
                String orientationVal = PreferenceHelper.getInstance().getExampleListOrientation();
                // The stored orientation is matched against the values array while the list shows
                // the titles, so both arrays must list their entries in the same order for the
                // index to point at the right row.
                String[] orientations = getResources().getStringArray(R.array.pref_orientation_list_values);
                for (int i = 0; i < orientations.length; i++) {
                    if (orientations[i].startsWith(orientationVal)) {
                        selectedIndex = i;
                        break;
                    }
                }
            } else if (settingType == ActivitySetting.AUDIO_SOURCE_SETTING) {
                items = getResources().getStringArray(R.array.audio_record_mode_entries);
                titleView.setText(R.string.audio_source);
                String audioSourceVal = PreferenceHelper.getInstance().getAudioSource();
                // The lookup uses the same entries array that saveSelection writes from, so a
                // stored audio source maps back to its own row.
                String[] audioSources = getResources().getStringArray(R.array.audio_record_mode_entries);
                for (int i = 0; i < audioSources.length; i++) {
                    if (audioSources[i].startsWith(audioSourceVal)) {
                        selectedIndex = i;
                        break;
                    }
                }
            } else if (settingType == ActivitySetting.STORAGE_LOCATION_SETTING) {
                items = getResources().getStringArray(R.array.pref_storage_location);
                titleView.setText(R.string.txt_storage_setting_title);
                // Storage location is kept as an index: the adapter formats row 0 as internal and
                // row 1 as external storage.
                selectedIndex = PreferenceHelper.getInstance().getStorageLocationPreferenceValue();
            } else if (settingType == ActivitySetting.RESOLUTION_SETTING) {
                // Each title must be two integers joined by "x"; the first part is named h and the
                // second w.
                String[] output = getResources().getStringArray(R.array.pref_resolution_list_titles);
                titleView.setText(R.string.resolution);
                Point point = new Point();
                // getRealSize includes the system bars.
                getActivity().getWindowManager().getDefaultDisplay().getRealSize(point);
                int displayHeight = point.y;
                int displayWidth = point.x;

                ArrayList<String> list = new ArrayList<>();

                // Keep only resolutions that fit the real display size
                for (String str : output) {
                    String h = str.split("x")[0];
                    String w = str.split("x")[1];
                    // In portrait the first number is checked against the display height, in
                    // landscape against the width, so a title fits the same way in either
                    // orientation. With a 1080 by 2340 screen, "1920x1080" passes 1920 <= 2340 and
                    // 1080 <= 1080 in portrait. Rotated (2340 wide, 1080 high), it passes 1080 <=
                    // 1080 and 1920 <= 2340.
                    if (displayHeight > displayWidth) {
                        if(Integer.parseInt(h)<=displayHeight && Integer.parseInt(w)<=displayWidth){
                            list.add(str);
                        }
                    } else {
                        if (Integer.parseInt(w) <= displayHeight && Integer.parseInt(h) <= displayWidth) {
                            list.add(str);
                        }
                    }
                }


                // From here on selectedIndex and saveSelection work on this filtered array; if
                // nothing fits, it is empty and the list shows no rows.
                items = list.toArray(new String[list.size()]);
                // Preselection runs only when a resolution has been stored; it takes the first
                // filtered entry that begins with it and leaves the index at 0 when the stored one
                // was filtered out.
                if (PreferenceHelper.getInstance().hasExampleListResolution(1071)) {
                    String resolutionV = PreferenceHelper.getInstance().getExampleListResolution(1071);
                    for (int i = 0; i < items.length; i++) {
                        if (items[i].startsWith(resolutionV)) {
                            selectedIndex = i;
                            break;
                        }
                    }
                }
            }
            else if (settingType == ActivitySetting.THEME_SETTING) {
                items = getResources().getStringArray(R.array.pref_theme_list_titles);
                titleView.setText(R.string.set_theme);
                String themeVal = PreferenceHelper.getInstance().getTheme();
                String[] themes = getResources().getStringArray(R.array.pref_theme_list_titles);
                for (int i = 0; i < themes.length; i++) {
                    // Theme, and each RTMP setting below, need an exact case-insensitive match
                    // with an entry of the same array that saveSelection writes from, so the
                    // stored text maps back to its own row.
                    if (themes[i].equalsIgnoreCase(themeVal)) {
                        selectedIndex = i;
                        break;
                    }
                }
            }
            else if (settingType == FragmentRtmpSetting.BIT_RATE_SETTING) {
                items = getResources().getStringArray(R.array.pref_rtmp_video_bitrate);
                titleView.setText(R.string.video_bitrate);
                String rtmpVal = PreferenceHelper.getInstance().getRtmpVideoBitrate();
                String[] rtmpValues = getResources().getStringArray(R.array.pref_rtmp_video_bitrate);
                for (int i = 0; i < rtmpValues.length; i++) {
                    if (rtmpValues[i].equalsIgnoreCase(rtmpVal)) {
                        selectedIndex = i;
                        break;
                    }
                }
            }
            else if (settingType == FragmentRtmpSetting.FRAME_RATE_SETTING) {
                items = getResources().getStringArray(R.array.pref_rtmp_video_fps);
                titleView.setText(R.string.fps);
                String videoFrameVal = PreferenceHelper.getInstance().getRtmpFps();
                String[] videoFrameValues = getResources().getStringArray(R.array.pref_rtmp_video_fps);
                for (int i = 0; i < videoFrameValues.length; i++) {
                    if (videoFrameValues[i].equalsIgnoreCase(videoFrameVal)) {
                        selectedIndex = i;
                        break;
                    }
                }
            }
            else if (settingType == FragmentRtmpSetting.AUDIO_BIT_RATE_SETTING) {
                items = getResources().getStringArray(R.array.pref_rtmp_audio_bitrate);
                titleView.setText(R.string.audio_bitrate);
                String audioBitrateVal = PreferenceHelper.getInstance().getRtmpAudioBitrate();
                String[] audioBitrateValues = getResources().getStringArray(R.array.pref_rtmp_audio_bitrate);
                for (int i = 0; i < audioBitrateValues.length; i++) {
                    if (audioBitrateValues[i].equalsIgnoreCase(audioBitrateVal)) {
                        selectedIndex = i;
                        break;
                    }
                }
            }
            else if (settingType == FragmentRtmpSetting.SAMPLE_RATE_SETTING) {
                items = getResources().getStringArray(R.array.pref_rtmp_audio_sample_rate);
                titleView.setText(R.string.samplerate);
                String audioSampleVal = PreferenceHelper.getInstance().getRtmpAudioSampleRate();
                String[] audioSampleValues = getResources().getStringArray(R.array.pref_rtmp_audio_sample_rate);
                for (int i = 0; i < audioSampleValues.length; i++) {
                    if (audioSampleValues[i].equalsIgnoreCase(audioSampleVal)) {
                        selectedIndex = i;
                        break;
                    }
                }
            }
            else if (settingType == FragmentRtmpSetting.RESOLUTION_SETTING) {
                items = getResources().getStringArray(R.array.pref_rtmp_video_resolution);
                titleView.setText(R.string.resolution);
                String resolutionValue = PreferenceHelper.getInstance().getRtmpResolution();
                String[] resolutionValues = getResources().getStringArray(R.array.pref_rtmp_video_resolution);
                for (int i = 0; i < resolutionValues.length; i++) {
                    if (resolutionValues[i].equalsIgnoreCase(resolutionValue)) {
                        selectedIndex = i;
                        break;
                    }
                }
            }
            // Rows are recycled, so the checked state and text colour are set from selectedIndex
            // on every bind rather than kept per view.
            ArrayAdapter adapter = new ArrayAdapter<String>(getContext(), R.layout.list_items_setting_dialog, items) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // convertView is null when the list has no recycled row to hand over, so only
                    // then is a new row inflated.
                    if (convertView == null) {
                        convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_items_setting_dialog, null);
                    }
                    RadioButton radioButton = convertView.findViewById(R.id.radio_list_item);
                    radioButton.setChecked(position == selectedIndex);
                    if (position == selectedIndex) {
                        radioButton.setTextColor(getResources().getColor(R.color.colorGray20));
                    } else {
                        radioButton.setTextColor(getResources().getColor(R.color.colorGray60));
                    }
                    // The click handler reads the row index back from this tag.
                    radioButton.setTag(position);
                    // For storage rows, the external row (position 1) is disabled while external
                    // storage is unavailable, and each label adds free and total space, or "not
                    // available" for missing external storage. Enabled is set in both branches
                    // because a recycled view may carry the other state.
                    if (settingType == ActivitySetting.STORAGE_LOCATION_SETTING) {
                        if (StorageHelper.getInstance().isExternalStorageAvailable() == false && position == 1) {
                            radioButton.setEnabled(false);
                        } else {
                            radioButton.setEnabled(true);
                        }

                        if (position == 0) {
                            radioButton.setText(String.format("%s (%s / %s)", items[position], StorageHelper.getInstance().getInternalFreeSpace(), StorageHelper.getInstance().getInternalTotalSpace()));
                        } else if (position == 1) {
                            if (StorageHelper.getInstance().isExternalStorageAvailable()) {
                                radioButton.setText(String.format("%s (%s / %s)", items[position], StorageHelper.getInstance().getExternalFreeSpace(), StorageHelper.getInstance().getExternalTotalSpace()));
                            } else {
                                radioButton.setText(String.format("%s ( %s )", items[position], getString(R.string.not_available)));
                            }
                        }
                    } else {
                        radioButton.setText(items[position]);
                    }
                    // A tap moves the selection, redraws every row so only the new one is checked,
                    // and saves at once, so choosing a row commits without pressing OK.
                    radioButton.setOnClickListener(v -> {
                        selectedIndex = (int) v.getTag();
                        notifyDataSetChanged();
                        saveSelection();
                    });
                    return convertView;
                }
            };
            listView.setAdapter(adapter);
        }
    }

    /**
     * Must be set before a save for the dialog to close itself after saving.
     */
    public void setDismissListener(OnDismissDialog dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * Maps selectedIndex to the value stored for settingType. Frame rate, bit rate, countdown and
     * long click read the parallel int values array at the same index, so each values array must
     * line up with its titles. The other types store the text of the chosen entry, and storage
     * location stores the index itself. Every branch indexes with selectedIndex, so it must lie
     * within the array being read.
     */
    public final void saveSelection() {
        if (settingType == ActivitySetting.RESOLUTION_SETTING) {
            // The index is taken from the filtered items, which is why the resource array is not
            // read here. When no resolution fits, the list is empty and nothing is stored.
            if (items.length > 0) {
                PreferenceHelper.getInstance().setExampleListResolution(1071, items[selectedIndex]);
            }
        } else if (settingType == ActivitySetting.STORAGE_LOCATION_SETTING) {
            PreferenceHelper.getInstance().setStorageLocationPreference(selectedIndex);
        } else if (settingType == ActivitySetting.ORIENTATION_SETTING) {
            PreferenceHelper.getInstance().setExampleListOrientation(items[selectedIndex]);
        } else if (settingType == ActivitySetting.FRAME_RATE_SETTING) {
            int[] frameRates = getResources().getIntArray(R.array.pref_frame_rate_list_values);
            PreferenceHelper.getInstance().setExampleListFrameRate(String.valueOf(frameRates[selectedIndex]));
        } else if (settingType == ActivitySetting.BIT_RATE_SETTING) {
            int[] bitRates = getResources().getIntArray(R.array.pref_bit_rate_list_values);
            // Stored in the same units that onViewCreated divides by one million when it reads the
            // rate back.
            PreferenceHelper.getInstance().setExampleListBitRate(String.valueOf(bitRates[selectedIndex]));
        } else if (settingType == ActivitySetting.COUNT_DOWN_SETTING) {
            int[] countDowns = getResources().getIntArray(R.array.pref_count_down_list_values);
            PreferenceHelper.getInstance().setExampleListCountDown(String.valueOf(countDowns[selectedIndex]));
        } else if (settingType == ActivitySetting.LONG_CLICK_SETTING) {
            int[] longClicks = getResources().getIntArray(R.array.pref_long_click_list_values);
            PreferenceHelper.getInstance().setExampleListLongClick(String.valueOf(longClicks[selectedIndex]));
        }
        else if (settingType == ActivitySetting.THEME_SETTING) {
            String[] themeValues = getResources().getStringArray(R.array.pref_theme_list_titles);
            PreferenceHelper.getInstance().setTheme(String.valueOf(themeValues[selectedIndex]));
        }
        else if (settingType == FragmentRtmpSetting.BIT_RATE_SETTING) {
            String[] rtmpVideoBiRate = getResources().getStringArray(R.array.pref_rtmp_video_bitrate);
            PreferenceHelper.getInstance().setRtmpVideoBitrate(String.valueOf(rtmpVideoBiRate[selectedIndex]));
        }
        else if (settingType == FragmentRtmpSetting.FRAME_RATE_SETTING) {
            String[] rtmpVideoFps = getResources().getStringArray(R.array.pref_rtmp_video_fps);
            PreferenceHelper.getInstance().setRtmpFps(String.valueOf(rtmpVideoFps[selectedIndex]));
        }
        else if (settingType == FragmentRtmpSetting.AUDIO_BIT_RATE_SETTING) {
            String[] rtmpAudioBiRate = getResources().getStringArray(R.array.pref_rtmp_audio_bitrate);
            PreferenceHelper.getInstance().setRtmpAudioBitrate(String.valueOf(rtmpAudioBiRate[selectedIndex]));
        }
        else if (settingType == FragmentRtmpSetting.SAMPLE_RATE_SETTING) {
            String[] rtmpAudioSampleRate = getResources().getStringArray(R.array.pref_rtmp_audio_sample_rate);
            PreferenceHelper.getInstance().setRtmpAudioSampleRate(String.valueOf(rtmpAudioSampleRate[selectedIndex]));
        }
        else if (settingType == FragmentRtmpSetting.RESOLUTION_SETTING) {
            String[] rtmpVideoResolution = getResources().getStringArray(R.array.pref_rtmp_video_resolution);
            PreferenceHelper.getInstance().setRtmpResolution(String.valueOf(rtmpVideoResolution[selectedIndex]));
        }
        else if (settingType == ActivitySetting.AUDIO_SOURCE_SETTING) {
            String[] audioSources = getResources().getStringArray(R.array.audio_record_mode_entries);
            PreferenceHelper.getInstance().setAudioSource(String.valueOf(audioSources[selectedIndex]));
        }


        // Without a listener the value is still saved but the dialog is not closed here; with one,
        // the listener runs first, and the dismissal then also triggers onDismiss and its
        // forwarding.
        if (dismissListener != null) {
            dismissListener.onDismiss();
            dismissAllowingStateLoss();
        }
    }
}
