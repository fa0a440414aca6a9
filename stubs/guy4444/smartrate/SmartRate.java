package guy4444.smartrate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Stand-in for the SmartRate rating dialog library (not served by the registry), with only the
 * members the app calls: a dialog of five stars; the rating is reported to the callback, and from
 * openStoreFromXStars stars on the app's store page is opened.
 */
public class SmartRate {

    public interface CallBack_UserRating {
        void userRating(int rating);
    }

    public static void Rate(final Activity activity, int mainColor, final int openStoreFromXStars,
                            final CallBack_UserRating callBack) {
        LinearLayout stars = new LinearLayout(activity);
        stars.setGravity(Gravity.CENTER);
        stars.setBackgroundColor(mainColor);
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setView(stars)
                .setNegativeButton("Later", null)
                .create();
        for (int i = 1; i <= 5; i++) {
            final int rating = i;
            Button star = new Button(activity);
            star.setText(rating + "\u2605");
            star.setTextColor(Color.rgb(0xF5, 0x7F, 0x17));
            star.setOnClickListener(v -> {
                dialog.dismiss();
                if (callBack != null) {
                    callBack.userRating(rating);
                }
                if (rating >= openStoreFromXStars) {
                    openStore(activity);
                }
            });
            stars.addView(star, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        dialog.show();
    }

    private static void openStore(Activity activity) {
        String id = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
        }
    }
}
