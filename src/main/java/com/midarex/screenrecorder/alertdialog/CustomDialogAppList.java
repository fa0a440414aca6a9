/*
 * Shows a full-screen list of the device's launchable apps, excluding this app itself, and stores
 * the app the user taps as the target app in PreferenceHelper. onViewCreated finds the views and
 * starts the progress bar. onActivityCreated then sets the layout manager, fixes appContext and
 * starts the GetApps task. The task's onPostExecute hides the progress bar and attaches an adapter
 * that calls back into onItemClick. The task fills the shared apps field, the same list the
 * adapter shows, so a list position is an index into apps; the task is cancelled in onDetach and
 * onDestroy.
 */
package com.midarex.screenrecorder.alertdialog;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.adapter.AppsListFragmentAdapter;
import com.midarex.screenrecorder.helper.PreferenceHelper;
import com.midarex.screenrecorder.model.Apps;
import com.midarex.screenrecorder.window10progressbar.WP10ProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CustomDialogAppList extends DialogFragment implements AppsListFragmentAdapter.OnItemClicked
{
    public RecyclerView appsRecyclerView;
    /**
     * Filled by GetApps on its worker thread and read by onItemClick; it is null until the task
     * starts.
     */
    public ArrayList<Apps> apps;
    /**
     * Static, set by newInstance and again, to the application context, before the background
     * task starts, so a dialog recreated by the framework has one too. The task reads packages
     * through it.
     */
    public static Context appContext;
    /** The task that loads the list, cancelled when the dialog goes away. */
    public GetApps appsTask = new GetApps();

    public ImageView backButton;

    public WP10ProgressBar progressBar;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        appsRecyclerView.setLayoutManager(linearLayoutManager);
        appContext = requireContext().getApplicationContext();
        // execute runs doInBackground on a worker thread. An AsyncTask instance runs at most once,
        // and executing it again throws IllegalStateException.
        appsTask.execute();
        // cancel() closes the dialog even though onStart makes it non-cancelable, since that flag
        // only blocks outside touches and the default back handling.
        backButton.setOnClickListener(v -> getDialog().cancel());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.custom_dialog_applist, container, false);
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // cancel(true) interrupts the worker, and a cancelled AsyncTask skips onPostExecute, so
        // the views are not touched after the fragment is gone.
        appsTask.cancel(true);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cancelling a task that is already cancelled or finished has no effect, so repeating the
        // call here after onDestroy changes nothing.
        appsTask.cancel(true);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Replaces the key listener set in onStart, because onResume runs later. Back then only
        // dismisses the dialog, leaves the activity running, and consumes the event.
        getDialog().setOnKeyListener((dialog, keyCode, event) -> {


            if (keyCode == KeyEvent.KEYCODE_BACK)
            {
                dismiss();
                return true;
            }

            return false;
        });

    }

    @Override
    public void onStart()
    {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            // MATCH_PARENT both ways, so the dialog fills the screen.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            // Back or home dismisses a showing dialog and finishes the host activity, leaving the
            // event unconsumed.
            dialog.setOnKeyListener((dialogInterface, i, keyEvent) -> {
                if (dialog == null)
                {
                    return false;
                }
                if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK || keyEvent.getKeyCode() == KeyEvent.KEYCODE_HOME)
                {
                    if (dialog.isShowing())
                    {
                        dialogInterface.dismiss();
                    }
                    try
                    {
                        getActivity().finish();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    return false;
                }
                return false;
            });
            // Non-cancelable: touches outside the window do not close it, so the key listeners and
            // the back button are the ways out.
            dialog.setCancelable(false);
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.dim_80_background_color);
        }
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        appsRecyclerView = view.findViewById(R.id.appsRecyclerView);
        progressBar = view.findViewById(R.id.wp10progressBar);
        progressBar.showProgressBar();
        backButton = view.findViewById(R.id.img_tooblar_back);
    }

    public static CustomDialogAppList newInstance(boolean isFromNotificationOption, Context context)
    {
        // The caller's context is stored statically before the fragment exists; onActivityCreated
        // later swaps in the application context.
        appContext = context;
        CustomDialogAppList dialog = new CustomDialogAppList();
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_from_noti_option", isFromNotificationOption);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onItemClick(int position)
    {
        // position comes from the adapter built on the same list as apps, so it selects the tapped
        // entry. The preference is written before the dialog closes.
        PreferenceHelper.getInstance().setTargetApp(apps.get(position).getPackageName());
        getDialog().dismiss();
    }


    class GetApps extends AsyncTask<Void, Void, ArrayList<Apps>>
    {
        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        public ArrayList<Apps> doInBackground(Void... params)
        {
            // Runs off the main thread and reads packages through the static appContext, which
            // must be set before execute.
            PackageManager packageManager = appContext.getPackageManager();
            apps = new ArrayList<>();
            List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);
            for (PackageInfo packageInfo : packageInfoList)
            {
                // Skips this app and any package without a launcher intent, so only apps that can
                // be opened from a launcher are listed.
                if (!appContext.getPackageName().equals(packageInfo.packageName))
                {
                    if (packageManager.getLaunchIntentForPackage(packageInfo.packageName) != null)
                    {
                        Apps app = new Apps(packageInfo.applicationInfo.loadLabel(appContext.getPackageManager()).toString(), packageInfo.packageName, packageInfo.applicationInfo.loadIcon(appContext.getPackageManager()));
                        // Marks the entry that matches the stored target app, ignoring case;
                        // getTargetApp is expected to return a non-null string here.
                        if (PreferenceHelper.getInstance().getTargetApp().equalsIgnoreCase(packageInfo.packageName))
                        {
                            app.setSelectedApp(true);
                        }
                        apps.add(app);
                    }
                }
                // Sorts by the natural ordering of Apps. The sort runs on each loop pass, so the
                // list is sorted when it is returned; with no packages, an empty list comes back.
                Collections.sort(apps);
            }
            return apps;
        }

        @Override
        public void onPostExecute(ArrayList<Apps> apps)
        {
            super.onPostExecute(apps);
            // Runs on the main thread, and only if the task was not cancelled. The adapter
            // receives the same list stored in apps, and the click listener is set after the
            // adapter is attached.
            progressBar.hideProgressBar();
            AppsListFragmentAdapter appsListFragmentAdapter = new AppsListFragmentAdapter(apps);
            appsRecyclerView.setAdapter(appsListFragmentAdapter);
            appsListFragmentAdapter.setItemClickListener(CustomDialogAppList.this);
        }


    }
}
