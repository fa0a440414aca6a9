/*
 * Shows the edit menu and sends each choice to ActivityEditMain with an edit_type extra. Each
 * action has both an icon and a row, and both launch with the same edit_type and request code: 101
 * goes with request code 103, while 100, 102 and 107 each go with 104. The launches go through
 * getActivity().startActivityForResult, so their results reach the host activity's
 * onActivityResult rather than this fragment.
 */
package com.midarex.screenrecorder.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.activity.ActivityEditMain;

public class FragmentMasterEdit extends Fragment {
    public View rootView;
    public ImageView trimIcon;
    public ImageView editImageIcon;
    public ImageView gifIcon;
    public ImageView compressIcon;
    public LinearLayout editVideoLayout;
    public LinearLayout editImageLayout;
    public LinearLayout compressVideoLayout;
    public LinearLayout videoToGifLayout;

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
        rootView = inflater.inflate(R.layout.fragment_edit_main, container, false);
        editImageLayout = rootView.findViewById(R.id.linear_edit_image);
        editVideoLayout = rootView.findViewById(R.id.linear_edit_video);
        compressVideoLayout = rootView.findViewById(R.id.linear_compress_video);
        videoToGifLayout = rootView.findViewById(R.id.linear_video_to_gif);
        trimIcon =  rootView.findViewById(R.id.imgTrim);
        gifIcon = rootView.findViewById(R.id.imgGif);
        compressIcon = rootView.findViewById(R.id.imgCompress);
        editImageIcon =  rootView.findViewById(R.id.imgEditImage);

        // The icon listeners repeat the row listeners below, so changing an action's edit_type or
        // request code means changing it in both places.
        trimIcon.setOnClickListener(view1 ->
        {
            Intent intent = new Intent(getActivity(), ActivityEditMain.class);
            intent.putExtra("edit_type", 100);
            // Request code 104 is shared by three actions, so the host can't tell them apart by
            // request code alone; edit_type travels only in the launch intent.
            getActivity().startActivityForResult(intent, 104);
        });

        editImageIcon.setOnClickListener(view1 ->
        {
            Intent intent = new Intent(getActivity(), ActivityEditMain.class);
            intent.putExtra("edit_type", 101);
            getActivity().startActivityForResult(intent, 103);
        });

        compressIcon.setOnClickListener(view1 ->
        {
            Intent intent = new Intent(getActivity(), ActivityEditMain.class);
            intent.putExtra("edit_type", 107);
            getActivity().startActivityForResult(intent, 104);
        });
        gifIcon.setOnClickListener(view1 ->
        {
            Intent intent = new Intent(getActivity(), ActivityEditMain.class);
            intent.putExtra("edit_type", 102);
            getActivity().startActivityForResult(intent, 104);
        });

        // The row listeners mirror the icon listeners above, pair for pair.
        editImageLayout.setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), ActivityEditMain.class);
            intent.putExtra("edit_type", 101);
            getActivity().startActivityForResult(intent, 103);
        });
        editVideoLayout.setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), ActivityEditMain.class);
            intent.putExtra("edit_type", 100);
            getActivity().startActivityForResult(intent, 104);
        });
        compressVideoLayout.setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), ActivityEditMain.class);
            intent.putExtra("edit_type", 107);
            getActivity().startActivityForResult(intent, 104);
        });
        videoToGifLayout.setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), ActivityEditMain.class);
            intent.putExtra("edit_type", 102);
            getActivity().startActivityForResult(intent, 104);
        });

        // The view is returned with every listener already attached, and nothing more is set up
        // later in the lifecycle.
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
