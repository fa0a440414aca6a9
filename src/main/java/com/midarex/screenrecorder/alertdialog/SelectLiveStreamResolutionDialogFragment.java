/*
 * Lets the user pick a live-stream resolution for one resolution type key, offering only the
 * entries from a string-array resource that fit the device's real screen size. The key arrives
 * through newInstance's arguments and is read back in onAttach. onViewCreated binds the views, and
 * onActivityCreated, which runs after it, filters the list, restores or seeds the saved choice and
 * wires up the buttons. Each entry is shown as a radio button, tracked through the shared
 * selectedIndex field, and OK stores the chosen label with a bitrate and frame rate through
 * PreferenceHelper before dismissing.
 */
package com.midarex.screenrecorder.alertdialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.helper.PreferenceHelper;

import java.util.ArrayList;

public class SelectLiveStreamResolutionDialogFragment extends DialogFragment {

    public ListView listView;
    public TextView titleView, okButton, cancelButton;
    public ImageView closeButton;
    /**
     * resolutionType stays -1 when no arguments were set. selectedIndex starts at 0, the first
     * listed entry, until a saved choice or a tap changes it.
     */
    public int resolutionType = -1, selectedIndex;
    public String[] resolutionOptions;

    public SelectLiveStreamResolutionDialogFragment() {

    }

    /**
     * The type goes through the arguments bundle rather than a field so that it survives the
     * fragment being recreated, since onAttach reads it back from there.
     */
    public static SelectLiveStreamResolutionDialogFragment newInstance(int resolutionType) {
        SelectLiveStreamResolutionDialogFragment fragment = new SelectLiveStreamResolutionDialogFragment();
        Bundle args = new Bundle();
        args.putInt("key_resolution_type_arg", resolutionType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        resolutionOptions = getResources().getStringArray(R.array.pref_resolution_live_stream_list_titles);
        titleView.setText(R.string.resolution);
        titleView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_launcher, 0, 0, 0);

        // getRealSize gives the full display size in pixels for the current orientation, including
        // the areas taken by system bars.
        Point point = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getRealSize(point);

        int screenHeight = point.y;
        int screenWidth = point.x;

        ArrayList<String> listWithLessResolutions = new ArrayList();

        for (String resItem : resolutionOptions) {

            // Each entry is read as a width, then 'x', then a height up to '('. For example,
            // "1280x720(30fps)" gives a width of 1280 and a height of 720.
            String width = resItem.split("x")[0];
            String height = resItem.split("x")[1].split("\\(")[0];

            // In portrait, the entry's first number is held against the screen height and its
            // second against the screen width. On a 1080x2340 portrait screen, "1920x1080(60fps)"
            // is kept because 1920 <= 2340 and 1080 <= 1080. In landscape, and on a square screen,
            // the else branch compares width with width; on a 2340x1080 screen the same entry
            // passes the same way.
            if (screenHeight > screenWidth) {
                if (Integer.parseInt(width) <= screenHeight && Integer.parseInt(height) <= screenWidth) {
                    listWithLessResolutions.add(resItem);
                }
            } else {
                if (Integer.parseInt(height) <= screenHeight && Integer.parseInt(width) <= screenWidth) {
                    listWithLessResolutions.add(resItem);
                }
            }
        }

        resolutionOptions = listWithLessResolutions.toArray(new String[listWithLessResolutions.size()]);

        // The saved value is matched by prefix, so the first entry that begins with it is
        // selected. If that entry was filtered out, selectedIndex stays at 0.
        if (PreferenceHelper.getInstance().hasExampleListResolution(resolutionType)) {
            String previousExampleSelectedResolution = PreferenceHelper.getInstance().getExampleListResolution(resolutionType);
            for (int i = 0; i < resolutionOptions.length; i++) {
                if (resolutionOptions[i].startsWith(previousExampleSelectedResolution)) {
                    selectedIndex = i;
                    break;
                }
            }
        }

        // Writes a default to the preferences when none is saved yet. "1280x720(30fps)" at
        // 4000000 and 30 is used if the filtered list has it, otherwise the first entry. An empty
        // list writes nothing.
        if (resolutionOptions.length > 0 && !PreferenceHelper.getInstance().hasExampleListResolution(resolutionType)) {
            // Each entry before the match rewrites the first entry as the default. The match then
            // overwrites it and stops the loop, so the last write wins.
            for (String option : resolutionOptions) {
                if (option.equalsIgnoreCase("1280x720(30fps)")) {
                    PreferenceHelper.getInstance().setExampleListResolution(resolutionType, "1280x720(30fps)");
                    PreferenceHelper.getInstance().setBitrateForTarget(resolutionType, "4000000");
                    PreferenceHelper.getInstance().setFrameRateForTarget(resolutionType, "30");
                    break;
                } else {
                    PreferenceHelper.getInstance().setExampleListResolution(resolutionType, resolutionOptions[0]);
                    PreferenceHelper.getInstance().setBitrateForTarget(resolutionType, "4000000");
                    PreferenceHelper.getInstance().setFrameRateForTarget(resolutionType, "30");
                }
            }
        }

        // Every bind resets the radio's checked state from selectedIndex, so a recycled row never
        // keeps a stale check and at most one row appears checked.
        listView.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.list_items_setting_dialog, resolutionOptions) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater layoutInflater = LayoutInflater.from(getContext());
                    convertView = layoutInflater.inflate(R.layout.list_items_setting_dialog, null);
                }

                RadioButton listItemRb = convertView.findViewById(R.id.radio_list_item);
                listItemRb.setChecked(position == selectedIndex);
                listItemRb.setTag(position);
                listItemRb.setText(resolutionOptions[position]);
                listItemRb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag carries the row's position from bind time. Refreshing the
                        // adapter redraws every row, so the previous choice is unchecked.
                        selectedIndex = (Integer) v.getTag();
                        notifyDataSetChanged();
                    }
                });

                return convertView;
            }
        });

        // findViewById on a view returns that view itself when its id matches, so the listener
        // lands on the OK text bound in onViewCreated. OK saves before dismissing, while cancel
        // and close dismiss without touching the preferences.
        okButton.findViewById(R.id.txt_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveSelectedResolution();
                dismissAllowingStateLoss();
            }
        });

        cancelButton.findViewById(R.id.txt_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAllowingStateLoss();
            }
        });

        closeButton.findViewById(R.id.img_close_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAllowingStateLoss();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        // Reading the key here, before any view callbacks run, means resolutionType is already set
        // by the time onActivityCreated uses it.
        super.onAttach(context);
        if (getArguments() != null) {
            resolutionType = getArguments().getInt("key_resolution_type_arg", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_list_dialog, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Only the host activity is notified, and only if it implements
        // DialogInterface.OnDismissListener.
        super.onDismiss(dialog);
        if (getActivity() instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) (getActivity())).onDismiss(dialog);
        }
    }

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
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = view.findViewById(R.id.list_items);
        titleView = view.findViewById(R.id.txt_dialog_title);
        okButton = view.findViewById(R.id.txt_ok);
        cancelButton = view.findViewById(R.id.txt_cancel);
        closeButton = view.findViewById(R.id.img_close_dialog);
    }

    /**
     * Writes the label at selectedIndex, then sets the bitrate and frame rate from a fixed table
     * keyed by the full label and compared ignoring case. For example, "854x480(30fps)" stores
     * 2500000 and 30. A label outside the table keeps whatever bitrate and frame rate were stored
     * before.
     */
    public void saveSelectedResolution() {
        PreferenceHelper.getInstance().setExampleListResolution(resolutionType, resolutionOptions[selectedIndex]);

        if (resolutionOptions[selectedIndex].equalsIgnoreCase("1920x1080(60fps)")) {
            PreferenceHelper.getInstance().setBitrateForTarget(resolutionType, "8000000");
            PreferenceHelper.getInstance().setFrameRateForTarget(resolutionType, "60");
        } else if (resolutionOptions[selectedIndex].equalsIgnoreCase("1920x1080(30fps)")) {
            PreferenceHelper.getInstance().setBitrateForTarget(resolutionType, "6000000");
            PreferenceHelper.getInstance().setFrameRateForTarget(resolutionType, "30");
        } else if (resolutionOptions[selectedIndex].equalsIgnoreCase("1280x720(60fps)")) {
            PreferenceHelper.getInstance().setBitrateForTarget(resolutionType, "6000000");
            PreferenceHelper.getInstance().setFrameRateForTarget(resolutionType, "60");
        } else if (resolutionOptions[selectedIndex].equalsIgnoreCase("1280x720(30fps)")) {
            PreferenceHelper.getInstance().setBitrateForTarget(resolutionType, "4000000");
            PreferenceHelper.getInstance().setFrameRateForTarget(resolutionType, "30");
        } else if (resolutionOptions[selectedIndex].equalsIgnoreCase("854x480(30fps)")) {
            PreferenceHelper.getInstance().setBitrateForTarget(resolutionType, "2500000");
            PreferenceHelper.getInstance().setFrameRateForTarget(resolutionType, "30");
        } else if (resolutionOptions[selectedIndex].equalsIgnoreCase("640x360(30fps)")) {
            PreferenceHelper.getInstance().setBitrateForTarget(resolutionType, "1500000");
            PreferenceHelper.getInstance().setFrameRateForTarget(resolutionType, "30");
        } else if (resolutionOptions[selectedIndex].equalsIgnoreCase("426x240(30fps)")) {
            PreferenceHelper.getInstance().setBitrateForTarget(resolutionType, "1000000");
            PreferenceHelper.getInstance().setFrameRateForTarget(resolutionType, "30");
        }
    }
}
