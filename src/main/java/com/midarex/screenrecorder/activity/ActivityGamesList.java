/*
 * Lists the installed apps that have a launch intent, leaving out this app, and marks the one
 * saved as the target in PreferenceHelper as selected. setupList prepares the RecyclerView and
 * adapter, clears the list and the search query, and starts loadInstalledApps. That method builds
 * the list on an RxJava IO thread and adds it to the adapter on the main thread. Swipe-to-refresh
 * runs the same path again, and the search box filters the adapter as its text changes.
 */
package com.midarex.screenrecorder.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.MyApplication;
import com.midarex.screenrecorder.adapter.GameListAdapter;
import com.midarex.screenrecorder.helper.PreferenceHelper;
import com.midarex.screenrecorder.model.Apps;
import com.midarex.screenrecorder.model.GamesListModels.GameDataModel;

import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.DisposableSubscriber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityGamesList extends AppCompatActivity
        implements SwipeRefreshLayout.OnRefreshListener
{

    public RecyclerView recyclerView;
    public SwipeRefreshLayout swipeRefresh;
    public AppCompatTextView emptyErrorView;
    public SearchView searchView;
    public GameListAdapter adapter;
    public DisposableSubscriber<GameDataModel> subscription;
    /**
     * Handle to the app load in progress, kept so that a new load can dispose it first.
     */
    public DisposableSingleObserver<List<Apps>> appsLoad;
    public ImageView backButton;
    public TextView titleView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        backButton = findViewById(R.id.img_tooblar_back);
        titleView = findViewById(R.id.textview_toolbar_title);
        titleView.setText("");
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("");

        recyclerView = findViewById(R.id.id_recycler_view);
        swipeRefresh = findViewById(R.id.id_swipe_refresh);
        emptyErrorView = findViewById(R.id.id_empty_error_text_view);
        swipeRefresh.setOnRefreshListener(this);

        // setupList is posted 100 ms later rather than called directly, so the first load starts
        // after onCreate returns.
        new Handler().postDelayed(this::setupList,100);

        backButton.setOnClickListener(v -> finish());
    }


    /**
     * Both on and off changes are posted with the same 30 ms delay on the main looper, so a true
     * followed by a false applies in call order.
     */
    public void setRefreshing(boolean refreshing) {
        new Handler().postDelayed(() -> {
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(refreshing);
            }
        }, 30);
    }

    public void setupList() {
        // The adapter and layout manager are created only once, so repeated refreshes reuse them.
        if (adapter == null) {
            adapter = new GameListAdapter(this);
        }
        if (recyclerView.getLayoutManager() == null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        }
        emptyErrorView.setVisibility(View.GONE);
        recyclerView.setAdapter(adapter);
        setRefreshing(true);
        // The list and any search text are cleared before reloading, so new results are not
        // filtered by an old query.
        adapter.clearApps();
        if (searchView != null) {
            searchView.setQuery("", false);
        }

        loadInstalledApps();
    }

    @Override
    public void onRefresh() {
        setupList();

    }

    public final void loadInstalledApps() {
        // A refresh drops the load still running, so its apps are not added twice.
        if (appsLoad != null) appsLoad.dispose();
        appsLoad = Single.create((SingleOnSubscribe<List<Apps>>) (e) -> {
            PackageManager pm = getPackageManager();
            ArrayList<Apps> installedApps = new ArrayList<Apps>();

            for (PackageInfo packageInfo : pm.getInstalledPackages(0)) {
                // This app itself is skipped, and so are packages with no launch intent, since
                // they cannot be opened.
                if (!getPackageName().equals(packageInfo.packageName)) {
                    Intent intent = pm.getLaunchIntentForPackage(packageInfo.packageName);

                    if (intent != null) {
                        String name = packageInfo.applicationInfo.loadLabel(getPackageManager()).toString();
                        String packageName = packageInfo.packageName;
                        Drawable icon = packageInfo.applicationInfo.loadIcon(getPackageManager());
                        Apps app = new Apps(name, packageName, icon);

                        // The saved target package is compared ignoring case; a match flags that
                        // entry as selected.
                        if (PreferenceHelper.getInstance().getTargetApp().equalsIgnoreCase(packageInfo.packageName)) {
                            app.setSelectedApp(true);
                        }

                        pm.getLaunchIntentForPackage(packageInfo.packageName);
                        installedApps.add(app);
                    }
                }
                Collections.sort(installedApps);
            }

            // The list is built on Schedulers.io() and delivered on the main thread, where the
            // adapter may be changed.
            e.onSuccess(installedApps);
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableSingleObserver<List<Apps>>() {
            @Override
            public void onSuccess(List<Apps> appsList) {


                setRefreshing(false);
                // Results that arrive after the activity has started finishing are dropped.
                if (!isFinishing()) {
                    adapter.addApps(appsList);

                }

            }

            @Override
            public void onError(Throwable e) {


                setRefreshing(false);
                // The error text shows only when the adapter has no items.
                if (isAdapterEmpty()) {
                    emptyErrorView.setVisibility(View.VISIBLE);
                }
            }
        });
    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed has already run. When MyApplication.inForeground is true, the task
        // is also finished and removed from the recents list.
        if (MyApplication.inForeground) {
            finishAndRemoveTask();
        } else {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_gamelist, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setIconifiedByDefault(false);
        // Each text change is passed to adapter.filter, and clearing the text scrolls back to the
        // top. Returning false leaves default handling to the SearchView.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (adapter != null) {
                    adapter.filter(newText);

                    if (recyclerView != null && newText.length() == 0) {
                        recyclerView.scrollToPosition(0);
                    }
                }
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
    }

    /**
     * Returns true when there is no adapter, when it has no items, or when reading its count
     * throws.
     */
    public boolean isAdapterEmpty() {
        try {
            if (adapter == null || adapter.getItemCount() <= 0) {
                return true;
            }
            return false;
        } catch (Exception e) {

        }

        return true;
    }
}
