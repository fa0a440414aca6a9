/*
 * Builds the miscellaneous settings list and maps each text row to an action: a SmartRate rating
 * dialog, a share chooser, a delayed feedback dialog, or one of the help, privacy, about, website
 * and FAQ activities. The FAQ, website and about rows are hidden right after inflation, so their
 * listeners only take effect if something makes those rows visible again. No state is kept beyond
 * the view references.
 */
package com.midarex.screenrecorder.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.activity.ActivityAboutUs;
import com.midarex.screenrecorder.activity.ActivityFAQ;
import com.midarex.screenrecorder.activity.ActivityHelp;
import com.midarex.screenrecorder.activity.ActivityPrivacyPolicy;
import com.midarex.screenrecorder.activity.ActivityWebsite;
import com.midarex.screenrecorder.alertdialog.CustomDialogFeedback;
import com.midarex.screenrecorder.view.SweetToast;

import guy4444.smartrate.SmartRate;

public class FragmentOtherSetting extends Fragment {
    public View rootView;
    public TextView rateUsText;
    public TextView aboutText;
    public TextView shareText;
    public TextView feedbackText;
    public TextView privacyText;
    public TextView faqText;
    public TextView websiteText;
    public TextView helpText;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_setting_other_setting, container, false);

        rateUsText = rootView.findViewById(R.id.textview_rateus);
        shareText = rootView.findViewById(R.id.textview_share);
        feedbackText = rootView.findViewById(R.id.textview_feedback);
        privacyText = rootView.findViewById(R.id.textview_privacy);
        faqText = rootView.findViewById(R.id.textview_faq);
        websiteText = rootView.findViewById(R.id.textview_website);
        helpText = rootView.findViewById(R.id.textview_help);
        aboutText = rootView.findViewById(R.id.textview_about);


        // Hidden rows still get listeners below, but a row with visibility GONE receives no
        // clicks.
        faqText.setVisibility(View.GONE);
        websiteText.setVisibility(View.GONE);
        aboutText.setVisibility(View.GONE);
        rateUsText.setOnClickListener(v -> rateApp());
        shareText.setOnClickListener(v -> shareApp());
        // The no-argument Handler binds to the looper of the thread creating it, the main thread
        // here, so the feedback dialog is shown on that thread 230 ms after the tap, through the
        // activity's fragment manager.
        feedbackText.setOnClickListener(v -> new Handler().postDelayed(() -> {
            new CustomDialogFeedback().show(getActivity().getSupportFragmentManager(), "Feedback");
        }, 230));


        // The help activity receives "comefrom" set to "setting" along with the launch.
        helpText.setOnClickListener(v -> startActivity(new Intent(getActivity(), ActivityHelp.class).putExtra("comefrom", "setting")));
        aboutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ActivityAboutUs.class));
            }
        });

        websiteText.setOnClickListener(v -> startActivity(new Intent(getActivity(), ActivityWebsite.class)));
        faqText.setOnClickListener(v -> startActivity(new Intent(getActivity(), ActivityFAQ.class)));
        privacyText.setOnClickListener(v -> startActivity(new Intent(getActivity(), ActivityPrivacyPolicy.class)));

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * Shares a plain-text recommendation through the system chooser, with the app name as the
     * subject.
     */
    public final void shareApp() {
        try {
            Intent sharingIntent = new Intent("android.intent.action.SEND");
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra("android.intent.extra.SUBJECT", getString(com.karumi.dexter.R.string.app_name));
            StringBuilder sb = new StringBuilder();
            // The body is a leading newline, a recommendation line, a blank line, the store page
            // address ending in the app's package id, and two trailing newlines.
            sb.append("\nLet me recommend you this application\n\n");
            sb.append("https://play.google.com/store/apps/details?id=");
            sb.append("com.gujjuscreenrecorder");
            sb.append("\n\n");
            sharingIntent.putExtra("android.intent.extra.TEXT", sb.toString());
            startActivity(Intent.createChooser(sharingIntent, "choose one"));
        } catch (Exception e) {
            SweetToast.show(getActivity(), getString(R.string.problem_while_sharing));
        }
    }

    /**
     * Hands the white colour and the value 3 to SmartRate unchanged; the callback ignores the
     * rating it receives.
     */
    public final void rateApp() {
        SmartRate.Rate(getActivity(), Color.parseColor("#FFFFFF"), 3, new SmartRate.CallBack_UserRating() {
            @Override
            public void userRating(int rating) {
            }
        });
    }
}
