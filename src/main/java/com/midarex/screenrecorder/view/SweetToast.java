/*
 * Shows a custom toast built from custom_dialog_toast_layout, with a message on a background, and
 * cancels it after three seconds. show inflates a fresh view, and the setters then fill it through
 * the static inflatedView, so they must run after createView. The toast is kept in a static field
 * so that the delayed cancel can reach it.
 */
package com.midarex.screenrecorder.view;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.gujjuscreenrecorder.R;

public class SweetToast {


    public static Toast toast;
    public static View toastView;
    public static View inflatedView;
    public static LayoutInflater inflater;

    public static Toast getToast() {
        return toast;
    }


    public static void cancelDelayed(int delay) {
        // new Handler() posts to the Looper of the calling thread, so this must run on a Looper
        // thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getToast().cancel();
            }
        }, delay);
    }

    public static void show(Context context, String message) {
        toastView = createView(context);
        setBackground(R.drawable.toast_background);
        setMessage(message, R.color.colorPrimaryWhite);
        // setIcon returns the icon view, which is then hidden, so only the text shows.
        setIcon(R.drawable.ic_yes_menu).setVisibility(View.GONE);

        toast = new Toast(context);
        toast.setView(toastView);
        toast.show();

        cancelDelayed(3000);
    }

    public static View createView(Context context) {
        inflater = LayoutInflater.from(context);
        // With a null parent, the root element's layout_ attributes are not applied.
        inflatedView = inflater.inflate(R.layout.custom_dialog_toast_layout, null);

        return inflatedView;
    }

    public static void setBackground(int resDrawableBg) {
        LinearLayout toastLayout = inflatedView.findViewById(R.id.toastLay);
        toastLayout.setBackgroundResource(resDrawableBg);
    }

    public static void setMessage(String message, int resColorText) {
        TextView toastText = inflatedView.findViewById(R.id.toastTitle);
        toastText.setText(message);
        // The colour resource is resolved against the text view's own context.
        toastText.setTextColor(ContextCompat.getColor(toastText.getContext(), resColorText));
    }

    public static ImageView setIcon(int resIcon) {
        ImageView toastIcon = inflatedView.findViewById(R.id.toastIcon);
        toastIcon.setImageResource(resIcon);
        return toastIcon;
    }


}
