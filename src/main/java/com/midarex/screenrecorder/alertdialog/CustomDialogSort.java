/*
 * Shows a full-screen dialog with two radio groups, one for the field to sort by and one for the
 * order. newInstance stores an int under "sort_type", which onViewCreated uses to hide the
 * duration and resolution choices. The radios start from the sort field and order held by
 * PreferenceHelper. On OK the labels of the checked buttons are saved back to PreferenceHelper and
 * passed to the listener. Because the saved strings are button texts, preselection works only
 * while those texts read Name, Duration, Resolution, Size, Created and Ascending, compared
 * ignoring case.
 */
package com.midarex.screenrecorder.alertdialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.helper.PreferenceHelper;

public class CustomDialogSort extends DialogFragment implements View.OnClickListener {

    /**
     * When null, OK only dismisses without saving; when set, this class does not close the dialog,
     * and the listener receives it through onSortChanged.
     */
    public OnConfirmationResultRenameDialog confirmationListener;
    public Button okButton;
    public View rootView;
    public RadioGroup sortGroup, orderGroup;
    public RadioButton nameRadio, durationRadio, resolutionRadio, sizeRadio, createdRadio, ascendingRadio, descendingRadio;


    public interface OnConfirmationResultRenameDialog {
        void onSortChanged(DialogFragment dialog, String sortBy, String sortType);
    }

    public void setConfirmationListener(OnConfirmationResultRenameDialog confirmationListener) {
        this.confirmationListener = confirmationListener;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                // Ignores a click that arrives while the fragment is not attached.
                if (!isAdded()) {
                    return;
                }
                if (confirmationListener != null) {
                    // The choices are taken as the label text of the checked buttons, which is the
                    // form onViewCreated compares against when the dialog is opened again.
                    int selectedId = sortGroup.getCheckedRadioButtonId();
                    RadioButton radioButton = rootView.findViewById(selectedId);
                    String sortBy = radioButton.getText().toString();
                    int sortTypeId = orderGroup.getCheckedRadioButtonId();
                    RadioButton sortTypeButton = rootView.findViewById(sortTypeId);
                    String sortType = sortTypeButton.getText().toString();
                    PreferenceHelper.getInstance().setSortBy(sortBy);
                    PreferenceHelper.getInstance().setSortType(sortType);
                    confirmationListener.onSortChanged(this, sortBy, sortType);
                } else {
                    dismiss();
                }
                break;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.custom_dialog_sort_videos, container, false);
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
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        // Arguments are read without a null check, so the dialog must be created through
        // newInstance; a missing key gives 0, which shows every option.
        int viewTypeList = getArguments().getInt("sort_type",0);
        okButton = view.findViewById(R.id.btn_ok);
        sortGroup = view.findViewById(R.id.radiogroup1);
        orderGroup = view.findViewById(R.id.radiogroup2);
        nameRadio = view.findViewById(R.id.dialog_sort_videos_radio_name);
        durationRadio = view.findViewById(R.id.dialog_sort_videos_radio_duration);
        resolutionRadio = view.findViewById(R.id.dialog_sort_videos_radio_resolution);
        sizeRadio = view.findViewById(R.id.dialog_sort_videos_radio_size);
        createdRadio = view.findViewById(R.id.dialog_sort_videos_radio_created);
        ascendingRadio = view.findViewById(R.id.dialog_sort_videos_radio_order_asc);
        descendingRadio = view.findViewById(R.id.dialog_sort_videos_radio_order_desc);

        String sortBy = PreferenceHelper.getInstance().getSortBy();
        String sortType = PreferenceHelper.getInstance().getSortType();

        // 2 hides duration and resolution, 3 hides only resolution, and any other value shows
        // both.
        if(viewTypeList == 2){
            durationRadio.setVisibility(View.GONE);
            resolutionRadio.setVisibility(View.GONE);
        } else if (viewTypeList == 3) {
            resolutionRadio.setVisibility(View.GONE);
        }else{
            durationRadio.setVisibility(View.VISIBLE);
            resolutionRadio.setVisibility(View.VISIBLE);
        }

        // If the saved field matches none of the five names, no sort radio is checked.
        if (sortBy.equalsIgnoreCase("Name")) {
            nameRadio.setChecked(true);
        } else if (sortBy.equalsIgnoreCase("Duration")) {
            durationRadio.setChecked(true);
        } else if (sortBy.equalsIgnoreCase("Resolution")) {
            resolutionRadio.setChecked(true);
        } else if (sortBy.equalsIgnoreCase("Size")) {
            sizeRadio.setChecked(true);
        } else if (sortBy.equalsIgnoreCase("Created")) {
            createdRadio.setChecked(true);
        }

        // Any saved order other than Ascending checks Descending.
        if (sortType.equalsIgnoreCase("Ascending")) {
            ascendingRadio.setChecked(true);
        } else {
            descendingRadio.setChecked(true);
        }

        okButton.setOnClickListener(this);

    }


    /**
     * The parameter is stored under "sort_type" and selects which options onViewCreated hides; it
     * does not set the sort order.
     */
    public static CustomDialogSort newInstance(int sortType) {
        CustomDialogSort dialog = new CustomDialogSort();
        Bundle args = new Bundle();
        args.putInt("sort_type", sortType);
        dialog.setArguments(args);
        return dialog;
    }
}
