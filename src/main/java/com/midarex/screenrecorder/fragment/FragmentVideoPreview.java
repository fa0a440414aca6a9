/*
 * Shows the temp video path saved in PreferenceHelper and sends the screen's buttons on to other
 * screens. onViewCreated binds the views and fills them when a path exists. onClick then either
 * opens the player with that path, shares the file through the app's FileProvider, or opens the
 * trimmer with the path and duration and closes this screen.
 */
package com.midarex.screenrecorder.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.activity.ActivityTrimVideo;
import com.midarex.screenrecorder.helper.Helper;
import com.midarex.screenrecorder.helper.PreferenceHelper;
import com.midarex.screenrecorder.videoplayer.PlayerActivity;

import java.io.File;

/**
 * Preview of the video just recorded (the temp video in PreferenceHelper): its first frame, name
 * and size, with close, play (a tap on the frame), share and trim.
 */
public class FragmentVideoPreview extends FragmentBasePreviewScreen implements View.OnClickListener {
    public ImageView videoPreview;
    public AppCompatTextView nameText;
    public AppCompatTextView sizeText;
    public String videoPath;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_preview_video, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        videoPreview = view.findViewById(R.id.id_preview_screen_video_preview);
        nameText = view.findViewById(R.id.id_preview_screen_video_name);
        sizeText = view.findViewById(R.id.id_preview_screen_video_size);
        view.findViewById(R.id.img_close_videopreviewscreen).setOnClickListener(this);
        view.findViewById(R.id.img_share_video).setOnClickListener(this);
        view.findViewById(R.id.img_trim_video).setOnClickListener(this);

        // Read once, when the view is created; later changes to the stored path are not seen by
        // this screen.
        videoPath = PreferenceHelper.getInstance().getTempVideo();
        // The views are filled and tap-to-play is enabled only when a path exists; the close,
        // share and trim buttons are wired either way.
        if (!TextUtils.isEmpty(videoPath)) {
            Glide.with(this).load(videoPath).into(videoPreview);
            nameText.setText(getFileName(videoPath));
            sizeText.setText(getFileSizeText(videoPath));
            videoPreview.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        // Ignores taps that arrive after the fragment is detached, when getActivity() would return
        // null.
        if (!isAdded()) {
            return;
        }
        if (view.getId() == R.id.img_close_videopreviewscreen) {
            // Finishes the whole hosting activity, not just this fragment.
            getActivity().finish();
        } else if (view.getId() == R.id.id_preview_screen_video_preview) {
            Intent play = new Intent(getActivity(), PlayerActivity.class);
            play.putExtra("VideoPath", videoPath);
            startActivity(play);
        } else if (view.getId() == R.id.img_share_video) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("video/*");
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Another app can receive a private file only through a content URI; the authority
            // must match the provider declared as packageName + ".provider", and the read flag
            // lets the chosen app open the file.
            share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(),
                    getActivity().getPackageName() + ".provider", new File(videoPath)));
            startActivity(Intent.createChooser(share, getString(R.string.share_video)));
        } else if (view.getId() == R.id.img_trim_video) {
            Intent trim = new Intent(getActivity(), ActivityTrimVideo.class);
            trim.putExtra("TrimVideoPath", videoPath);
            // The duration is passed as text, so the trimmer must parse it back.
            trim.putExtra("VideoDuration", String.valueOf(
                    Helper.getVideoDuration(getActivity(), android.net.Uri.fromFile(new File(videoPath)))));
            startActivity(trim);
            // Because this screen is finished, pressing back in the trimmer does not return to
            // this preview.
            getActivity().finish();
        }
    }
}
