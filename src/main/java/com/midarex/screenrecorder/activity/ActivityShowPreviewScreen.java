/*
 * Shows a single preview fragment chosen by the "recording_operation" extra. The four video
 * operations, including stop recording, select a video preview, and "take_screenshot" selects an
 * image preview. A missing, empty or unknown value leaves the container empty. The window
 * background is transparent, and back or up simply closes the screen.
 */
package com.midarex.screenrecorder.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.fragment.FragmentImagePreview;
import com.midarex.screenrecorder.fragment.FragmentVideoPreview;

public class ActivityShowPreviewScreen extends AppCompatActivity {



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate ( savedInstanceState );
        setContentView(R.layout.activity_preview_screen);
        getWindow ().setBackgroundDrawable ( new ColorDrawable ( Color.TRANSPARENT ) );
        if (getIntent().hasExtra("recording_operation")){
            String operation=getIntent().getStringExtra("recording_operation");
            if(!TextUtils.isEmpty(operation)){
                // The comparison ignores case, so mixed-case operation strings still select the
                // video preview.
                if(operation.equalsIgnoreCase("com.orpheusdroid.screenrecorder.services.action.startrecording")||operation.equalsIgnoreCase("start_interactive_video")||operation.equalsIgnoreCase("start_expaliner_video")||operation.equalsIgnoreCase("com.orpheusdroid.screenrecorder.services.action.stoprecording")){

                    // A fragment already attached under this tag, such as one restored after
                    // recreation, is reused. If the tag holds a fragment of another type, a new
                    // video preview replaces it.
                    Fragment fragment =  getSupportFragmentManager ().findFragmentByTag("FragmentVideoPreview");
                    if (fragment == null) {
                        showFragment ( new FragmentVideoPreview (), "FragmentVideoPreview" );


                    } else if (fragment instanceof FragmentVideoPreview) {
                        showFragment ( fragment, "FragmentVideoPreview" );
                    } else {
                        showFragment ( new FragmentVideoPreview (), "FragmentVideoPreview" );
                    }

                }else if(operation.equalsIgnoreCase("take_screenshot")){
                    // The same reuse rule applies to the image preview tag.
                    Fragment fragment =  getSupportFragmentManager ().findFragmentByTag("FragmentImagePreview");
                    if (fragment == null) {
                        showFragment ( new FragmentImagePreview (), "FragmentImagePreview" );


                    } else if (fragment instanceof FragmentImagePreview) {
                        showFragment ( fragment, "FragmentImagePreview" );
                    } else {
                        showFragment ( new FragmentImagePreview (), "FragmentImagePreview" );
                    }
                }
            }


        }


    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch ( item.getItemId()) {
            // The home item closes the screen, and the item is still passed on to super.
            case android.R.id.home:
                finish();
                break;

        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * replace removes whatever is in id_preview_screen, so at most one preview is shown. No
     * back-stack entry is added, and commit runs asynchronously.
     */
    public final void showFragment(Fragment fragment, String name) {
        FragmentTransaction transaction = getSupportFragmentManager ().beginTransaction ();
        transaction.replace ( R.id.id_preview_screen, fragment, name );
        transaction.commit();
    }


}
