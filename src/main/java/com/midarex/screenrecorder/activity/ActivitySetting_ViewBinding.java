/*
 * Binds four views of ActivitySetting's layout to its fields. Utils.findRequiredViewAsType fails
 * with the quoted field name when a view is missing or has the wrong type. unbind nulls the same
 * fields, so the activity no longer holds the views after teardown.
 */
package com.midarex.screenrecorder.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;
import com.gujjuscreenrecorder.R;

public class ActivitySetting_ViewBinding implements Unbinder {
  public ActivitySetting target;

  public ActivitySetting_ViewBinding(ActivitySetting target, View source) {
    this.target = target;

    target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'viewPager'", ViewPager.class);
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tablayout, "field 'tabLayout'", TabLayout.class);
    target.imgBack = Utils.findRequiredViewAsType(source, R.id.img_tooblar_back, "field 'imgBack'", ImageView.class);
    target.textViewTitle = Utils.findRequiredViewAsType(source, R.id.textview_toolbar_title, "field 'textViewTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    ActivitySetting target = this.target;
    // A second unbind throws, because the first one already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewPager = null;
    target.tabLayout = null;
    target.imgBack = null;
    target.textViewTitle = null;
  }
}
