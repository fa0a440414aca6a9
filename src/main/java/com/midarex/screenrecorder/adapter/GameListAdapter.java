/*
 * Lists installed apps as rows with a record button, and on a tap opens the recording screen for
 * that app's package. Two lists are kept: allApps holds every app passed to addApps, and
 * displayedApps holds what the RecyclerView shows. filter searches allApps by name, then
 * updateApps edits displayedApps in place through removeApp, insertApp and moveApp calls, each
 * sending a per-row notification instead of a full refresh. A tap in GameListHolder reads the app
 * at its current position and calls launchRecording, which starts ActivityRecording after a short
 * delay and finishes the current activity.
 */
package com.midarex.screenrecorder.adapter;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.activity.ActivityRecording;
import com.midarex.screenrecorder.helper.LogHelper;
import com.midarex.screenrecorder.model.Apps;

import io.reactivex.Single;
import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class GameListAdapter extends RecyclerView.Adapter<GameListAdapter.GameListHolder> {


    /**
     * Both lists are filled by addApps and emptied by clearApps.
     */
    public List<Apps> displayedApps, allApps;
    public AppCompatActivity activity;

    public GameListAdapter(AppCompatActivity act) {
        // The fields have no initializer, so these checks always pass and both lists start empty.
        if (displayedApps == null)
            displayedApps = new ArrayList<>();

        if (allApps == null)
            allApps = new ArrayList<>();
        activity = act;
    }

    /**
     * These static accessors are used by the inner holder and the timer callback; getApps returns
     * a raw List, so callers cast each element to Apps.
     */
    public static List getApps(GameListAdapter adapter) {
        return adapter.displayedApps;
    }

    public static void startRecording(GameListAdapter adapter, String packageName) {
        adapter.launchRecording(packageName);
    }

    public static AppCompatActivity getActivity(GameListAdapter adapter) {
        return adapter.activity;
    }

    public void filter(String query) {
        // Trimming here and again in searchApps means leading or trailing spaces never affect
        // matching.
        query = query.trim();

        List<Apps> filteredAppsList = searchApps(query);

        updateApps(filteredAppsList);
    }

    // Brings the displayed list in line with the given one, item by item
    public final void updateApps(List<Apps> filteredAppsList) {
        // Order matters: removal leaves only apps that stay, so insert indexes from the target
        // line up as the list grows. Example: shown [A,B,C], target [C,D]: removal leaves [C], D
        // is inserted at index 1 giving [C,D], and the reorder step finds every app already in
        // place.
        removeMissingApps(filteredAppsList);
        insertNewApps(filteredAppsList);
        reorderApps(filteredAppsList);
    }

    public final void removeMissingApps(List<Apps> appsList) {
        // Walks from the end so that removing index i does not shift the items still to be
        // checked; membership uses Apps.equals through contains.
        for (int i = displayedApps.size() - 1; i >= 0; i--) {
            Apps app = displayedApps.get(i);

            if (!appsList.contains(app)) {
                removeApp(i);
            }
        }
    }

    public final void insertNewApps(List<Apps> appsList) {
        int count = appsList.size();

        // Goes front to back, so index i never exceeds the displayed size, because every earlier
        // target app is already present.
        for (int i = 0; i < count; i++) {
            Apps app = appsList.get(i);
            if (!displayedApps.contains(app)) {
                insertApp(i, app);
            }
        }
    }

    public final void reorderApps(List<Apps> appsList) {
        // For each target index from last to first, finds the app's current index and calls
        // moveApp when it differs; apps not found (index -1) and apps already in place are
        // skipped.
        for (int toPosition = appsList.size() - 1; toPosition >= 0; toPosition--) {
            Apps app = appsList.get(toPosition);
            int fromPosition = displayedApps.indexOf(app);

            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveApp(fromPosition, toPosition);
            }
        }
    }

    /**
     * Each list change is followed by the matching notify call at the same index, so the
     * RecyclerView animates only that row; the removed app is returned.
     */
    public final Object removeApp(int adapterIndex) {
        Apps app = displayedApps.remove(adapterIndex);
        notifyItemRemoved(adapterIndex);
        return app;
    }

    public final void insertApp(int adapterIndex, Apps app) {
        displayedApps.add(adapterIndex, app);
        notifyItemInserted(adapterIndex);
    }

    public final void moveApp(int adapterFromIndex, int adapterToIndex) {
        Apps app = allApps.remove(adapterFromIndex);
        displayedApps.add(adapterToIndex, app);
        notifyItemMoved(adapterFromIndex, adapterToIndex);
    }

    /**
     * Matches are case-insensitive substrings of the app name, kept in allApps order; for example,
     * "cam" matches "Camera" and "WebCam". An empty query returns every app in a new list.
     */
    public final List<Apps> searchApps(String searchValue) {
        ArrayList<Apps> filteredAppsList = new ArrayList<>();

        if (!TextUtils.isEmpty(searchValue)) {
            searchValue = searchValue.trim().toLowerCase();

            for (int i = 0; i < allApps.size(); i++) {
                Apps app = allApps.get(i);
                String title = app.getAppName();

                if (title.toLowerCase().contains(searchValue)) {
                    filteredAppsList.add(app);
                }
            }
        } else {
            filteredAppsList.addAll(allApps);
        }

        return filteredAppsList;
    }

    @Override
    public int getItemCount() {
        return displayedApps.size();
    }

    @NotNull
    @Override
    public GameListHolder onCreateViewHolder(@NotNull ViewGroup parent, int i) {
        return new GameListHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_game, parent, false));
    }

    @Override
    public void onBindViewHolder(@NotNull GameListHolder holder, int position) {

        // Nothing is bound for RecyclerView.NO_POSITION.
        if (position == RecyclerView.NO_POSITION)
            return;

        Apps appInfo = displayedApps.get(position);

        if (appInfo != null) {
            holder.titleView.setText(appInfo.getAppName());
            holder.imageView.setImageDrawable(appInfo.getAppIcon());
            // The button always shows the record label; taps are handled by the holder, not here.
            holder.actionButton.setText(R.string.record);
        }
    }

    public final void launchRecording(String packageName) {
        // Goes on only if the package has a launch intent; otherwise the tap does nothing.
        if (activity.getPackageManager().getLaunchIntentForPackage(packageName) != null) {
            // The 20 ms timer delivers onSuccess on RxJava's default computation scheduler.
            Single.timer(20L, TimeUnit.MILLISECONDS).subscribe(new SingleObserver<Long>() {
                @Override
                public void onSuccess(Long l) {
                    try {
                        Intent intent = new Intent(getActivity(GameListAdapter.this), ActivityRecording.class);
                        // Passes an action-type value and the package name to ActivityRecording,
                        // then finishes this activity.
                        intent.putExtra("main_floating_action_type", 1345);
                        intent.putExtra("extra_pakg_name", packageName);
                        getActivity(GameListAdapter.this).startActivity(intent);
                        getActivity(GameListAdapter.this).finish();
                    } catch (Exception e) {
                        LogHelper.logError(" exeception", " exception while launch : " + e.toString());
                    }
                }

                @Override
                public void onError(Throwable th) {
                    getActivity(GameListAdapter.this).finish();
                }

                @Override
                public void onSubscribe(Disposable disposable) {
                }
            });
        }
    }

    public void addApps(List<Apps> appsList) {
        // The same apps go into both lists, so with no filter active the displayed list matches
        // allApps.
        displayedApps.addAll(appsList);
        allApps.addAll(appsList);
        notifyItemRangeInserted(0, displayedApps.size());
    }

    public void clearApps() {
        // A full change is notified because every row is gone; allApps needs no notification
        // because it is never shown directly.
        if (displayedApps != null) {
            displayedApps.clear();
            notifyDataSetChanged();
        }
        if (allApps != null) {
            allApps.clear();
        }
    }

    /**
     * This is an inner, non-static class so it can reach the adapter's list and activity; the
     * button and the whole row share one click handler.
     */
    class GameListHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public AppCompatImageView imageView;
        public AppCompatTextView titleView;
        public AppCompatTextView subtitleView;
        public AppCompatButton actionButton;

        public GameListHolder(View view) {
            super(view);
            this.imageView = view.findViewById(R.id.id_game_item_image_view);
            this.titleView = view.findViewById(R.id.id_game_item_title_text_view);
            this.subtitleView = view.findViewById(R.id.id_game_item_subtitle_text_view);
            this.actionButton = view.findViewById(R.id.id_game_item_action_button);
            this.actionButton.setOnClickListener(this);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Taps are ignored once the activity is finishing, for example after launchRecording
            // has already called finish.
            if (!getActivity(GameListAdapter.this).isFinishing()) {
                int adapterPosition = getAdapterPosition();
                // NO_POSITION means this holder is no longer bound to an adapter position.
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    // The position is read at tap time, so it matches displayedApps after any
                    // filtering since the bind.
                    Apps info = (Apps) getApps(GameListAdapter.this).get(adapterPosition);
                    if (info != null) {
                        startRecording(GameListAdapter.this, info.getPackageName());
                    }
                }
            }
        }
    }

}
