/*
 * Lists the image files in the screenshots folder under the app's external files directory, newest
 * first, then re-sorts them by the saved sort preference. reloadScreenshots is the entry point: it
 * asks ActivityMain for storage permission when reading is not granted, and otherwise starts
 * loadScreenshots while the list is empty. loadScreenshots builds models on an io thread with
 * RxJava, adds media metadata to each, and adds them to the adapter on the main thread. Completion
 * stops the pull-to-refresh spinner and shows either the list or an empty message. Loading starts
 * when the tab becomes visible, is deferred through loadPending if no activity is attached yet,
 * and pull-to-refresh clears the list to force a full reload.
 */
package com.midarex.screenrecorder.fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.activity.ActivityMain;
import com.midarex.screenrecorder.adapter.VideoImageListAdapter;
import com.midarex.screenrecorder.alertdialog.CustomDialogSort;
import com.midarex.screenrecorder.callback.PermissionResultListener;
import com.midarex.screenrecorder.compare.CreatedComparable;
import com.midarex.screenrecorder.compare.DurationComparator;
import com.midarex.screenrecorder.compare.FileNameComparator;
import com.midarex.screenrecorder.compare.ResolutionComparator;
import com.midarex.screenrecorder.compare.SizeComparator;
import com.midarex.screenrecorder.helper.Helper;
import com.midarex.screenrecorder.helper.PreferenceHelper;
import com.midarex.screenrecorder.model.VideoListModel;
import com.midarex.screenrecorder.view.SweetToast;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.DisposableSubscriber;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import org.reactivestreams.Subscriber;

public class FragmentScreenshot extends Fragment implements SwipeRefreshLayout.OnRefreshListener, PermissionResultListener {

    /**
     * Backing list handed to the adapter; the sort code reorders it in place, onRefresh clears it,
     * and reloadScreenshots only loads while it is empty.
     */
    public ArrayList<VideoListModel> screenshotList = new ArrayList<>();
    public View rootView;
    public RecyclerView recyclerView;
    public VideoImageListAdapter adapter;
    /**
     * The running load, kept so onDetach can dispose it; each call to loadScreenshots replaces it.
     */
    public DisposableSubscriber subscriber;
    public TextView messageText;
    public SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Set when the tab becomes visible before an activity is attached; onCreateView then starts
     * the load once the views exist.
     */
    public boolean loadPending = false;

    public FragmentScreenshot() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept across onCreateView calls and reused instead of inflating a
        // fresh one. A reused view may still belong to its old container, and adding a view that
        // already has a parent throws IllegalStateException, hence the removal below.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_screenshot, container, false);
            messageText = rootView.findViewById(R.id.message_tv);
            recyclerView = rootView.findViewById(R.id.recyclerview_screenshot);
            swipeRefreshLayout = rootView.findViewById(R.id.swipeRefresh);
            swipeRefreshLayout.setOnRefreshListener(this);
            swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
                    android.R.color.holo_green_dark,
                    android.R.color.holo_orange_dark,
                    android.R.color.holo_blue_dark);
            // The deferred load runs here rather than in setUserVisibleHint because the views it
            // touches are only bound at this point.
            if (loadPending)
                reloadScreenshots();

        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }


        return rootView;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // A load still running is dropped with the fragment.
        if (subscriber != null)
            subscriber.dispose();
    }

    @Override
    public void onRefresh() {
        // Clearing first is required: reloadScreenshots skips loading while the list holds items.
        screenshotList.clear();
        reloadScreenshots();
    }

    /**
     * Visibility drives loading: with an activity attached the load starts at once; without one it
     * is deferred through loadPending.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && getActivity() != null) {
            reloadScreenshots();
        } else if (isVisibleToUser && getActivity() == null) {
            loadPending = true;
        }
    }

    /**
     * Replaces the layout manager and the adapter on every call, then streams models into the new
     * adapter.
     */
    public void loadScreenshots() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new VideoImageListAdapter(getActivity(), screenshotList, 2, new VideoImageListAdapter.ImageVideoListener() {
            @Override
            public void onVideoClicked(VideoListModel video) {

            }
        });
        recyclerView.setAdapter(adapter);
        adapter.clearItems();

        // Listing, bitmap decoding and metadata reads run on the io scheduler; the subscriber's
        // callbacks run on the main thread, where the adapter and views may be touched.
        Flowable.create(new FlowableOnSubscribe<VideoListModel>() {
            @Override
            public void subscribe(FlowableEmitter<VideoListModel> emitter) throws Exception {
                // The folder path is plain string concatenation, so any separator has to come from
                // Helper.screenshotsDirName; if the result is not a directory, the stream
                // completes with no items.
                File dir = new File(getActivity().getExternalFilesDir(null) + Helper.screenshotsDirName);
                if (dir.isDirectory()) {
                    File[] files = dir.listFiles();
                    // Newest files first
                    Arrays.sort(files, new Comparator<File>() {
                        @Override
                        public int compare(File f, File t1) {
                            // The arguments are swapped to get descending order: with t1 modified
                            // at 2000 and f at 1000 the result is positive, so f goes after the
                            // newer t1.
                            return Long.compare(t1.lastModified(), f.lastModified());
                        }
                    });
                    for (File inFile : files) {
                        // Directories and zero-length files produce null and are left out of the
                        // stream.
                        VideoListModel model = createVideoModel(inFile);
                        if (model != null)
                            emitter.onNext(model);
                    }
                }
                // Completes even when the folder is missing, so the subscriber still stops the
                // spinner and shows the empty message.
                emitter.onComplete();
            }
        }, BackpressureStrategy.BUFFER)
                .flatMapSingle(new Function<VideoListModel, SingleSource<? extends VideoListModel>>() {
                    @Override
                    public SingleSource<? extends VideoListModel> apply(VideoListModel model) throws Exception {
                        // Each model passes through a Single that reads media metadata. Any
                        // failure in that step is caught and only printed, and the model is
                        // emitted anyway with whatever fields were set before the failure.
                        return Single.create(new SingleOnSubscribe<VideoListModel>() {
                            @Override
                            public void subscribe(SingleEmitter<VideoListModel> emitter) throws Exception {
                                try {
                                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                    retriever.setDataSource(getContext(), Uri.fromFile(new File(model.getPath())));
                                    String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                    String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                                    String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                                    retriever.release();
                                    // If the duration key yields null, Long.parseLong throws, so
                                    // neither duration nor resolution is set on that model.
                                    model.setDuration(Long.parseLong(duration));
                                    if (width != null && height != null) {
                                        // Stored as height then width, so a file 1920 high and
                                        // 1080 wide gives "1920x1080".
                                        model.setResolution(height + "x" + width);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                emitter.onSuccess(model);
                            }
                        });
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Subscriber) (subscriber = new DisposableSubscriber<VideoListModel>() {
                    @Override
                    public void onNext(VideoListModel model) {
                        // Items appear one by one as each model finishes.
                        adapter.addItem(model);
                    }

                    // Shows the permission message when either storage permission is missing or
                    // the error is a NameNotFoundException; any other error is only printed.
                    @Override
                    public void onError(Throwable t) {
                        t.printStackTrace();
                        PackageManager pm = getContext().getPackageManager();
                        int writeGranted = pm.checkPermission(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                getContext().getPackageName());
                        int readGranted = pm.checkPermission(
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                getContext().getPackageName());
                        if ((writeGranted != PackageManager.PERMISSION_GRANTED) ||
                                (readGranted != PackageManager.PERMISSION_GRANTED) ||
                                (t instanceof PackageManager.NameNotFoundException)) {
                            SweetToast.show(getContext(), getString(R.string.read_write_permission_necessary));
                        }
                    }

                    @Override
                    public void onComplete() {

                        // Ends the pull-to-refresh animation whether or not any item was found.
                        swipeRefreshLayout.setRefreshing(false);

                        // With no items, the message view replaces the list; otherwise the list is
                        // shown and sorted by the saved preference.
                        if (adapter.getItemCount() == 0) {
                            recyclerView.setVisibility(View.GONE);
                            messageText.setVisibility(View.VISIBLE);

                        } else {
                            recyclerView.setVisibility(View.VISIBLE);
                            messageText.setVisibility(View.GONE);
                            sortScreenshots();
                        }
                    }
                }));
    }

    /**
     * Maps the saved sort field to a comparator, sorts the list, then redraws the adapter. Any
     * sort type other than "Ascending" (case ignored) uses the reversed comparator; for example,
     * "Size" with "Descending" orders by SizeComparator reversed. Nothing happens on an empty
     * list.
     */
    public final void sortScreenshots() {
        String sortBy = PreferenceHelper.getInstance().getSortBy();
        String sortType = PreferenceHelper.getInstance().getSortType();
        Comparator comparator = null;
        if (sortBy.equalsIgnoreCase("Name")) {
            comparator = new FileNameComparator();
        } else if (sortBy.equalsIgnoreCase("Duration")) {
            comparator = new DurationComparator();

        } else if (sortBy.equalsIgnoreCase("Created")) {
            comparator = new CreatedComparable();
        } else if (sortBy.equalsIgnoreCase("Resolution")) {
            comparator = new ResolutionComparator();
        } else if (sortBy.equalsIgnoreCase("Size")) {
            comparator = new SizeComparator();
        }
        if (screenshotList != null && screenshotList.size() > 0) {
            if (sortType.equalsIgnoreCase("Ascending")) {
                Collections.sort(screenshotList, comparator);
            } else {
                Collections.sort(screenshotList, comparator.reversed());
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the sort dialog on the activity's fragment manager. Its callback applies the chosen
     * field and direction with the same mapping as sortScreenshots, but uses the values passed by
     * the dialog rather than reading preferences.
     */
    public void showSortDialog() {
        CustomDialogSort customDialogSort = CustomDialogSort.newInstance(2);
        customDialogSort.setConfirmationListener(new CustomDialogSort.OnConfirmationResultRenameDialog() {
            @SuppressWarnings("unchecked")
            @Override
            public void onSortChanged(DialogFragment dialog, String sortBy, String sortType) {
                dialog.dismiss();
                Comparator comparator = null;
                if (sortBy.equalsIgnoreCase("Name")) {
                    comparator = new FileNameComparator();
                } else if (sortBy.equalsIgnoreCase("Duration")) {
                    comparator = new DurationComparator();
                } else if (sortBy.equalsIgnoreCase("Created")) {
                    comparator = new CreatedComparable();
                } else if (sortBy.equalsIgnoreCase("Resolution")) {
                    comparator = new ResolutionComparator();
                } else if (sortBy.equalsIgnoreCase("Size")) {
                    comparator = new SizeComparator();
                }
                if (screenshotList != null && screenshotList.size() > 0) {
                    if (sortType.equalsIgnoreCase("Ascending")) {
                        Collections.sort(screenshotList, comparator);
                    } else {
                        Collections.sort(screenshotList, comparator.reversed());
                    }
                    adapter.notifyDataSetChanged();
                }

                dialog.dismiss();

            }
        });
        customDialogSort.show(getActivity().getSupportFragmentManager(), "sort");


    }

    /**
     * Gate for every load. Without read permission it registers this fragment with ActivityMain as
     * the permission result listener and asks it to check storage permission; a host of another
     * type gets no request. With permission it creates the screenshots folder through Helper when
     * that path does not exist, then loads, but only while the list is empty.
     */
    public final void reloadScreenshots() {
        int readGranted = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
        if (readGranted != PackageManager.PERMISSION_GRANTED) {
            if (getActivity() instanceof ActivityMain) {
                ((ActivityMain) getActivity()).setPermissionResultListener(this);
                ((ActivityMain) getActivity()).checkStoragePermission();
            }
        } else {
            if (screenshotList.isEmpty()) {
                if (!new File(Helper.screenshotsDirName).exists()) {
                    Helper.createScreenshotsDirectory(getActivity());
                }
                loadScreenshots();
            }
        }
    }

    /**
     * Builds a model for a non-empty regular file: its name, the file, the decoded full-size
     * bitmap as thumbnail, the modification time, absolute path and size. Zero-length files are
     * deleted and yield null, as do directories.
     */
    public VideoListModel createVideoModel(File inFile) {
        if (!inFile.isDirectory()) {
            if (inFile.length() != 0) {
                VideoListModel model = new VideoListModel();
                model.setFileName(inFile.getName());
                model.setFile(inFile);
                // BitmapFactory returns null for a file it cannot decode, which leaves the
                // thumbnail null.
                model.setThumbnail(BitmapFactory.decodeFile(inFile.getAbsolutePath()));
                model.setCreated(inFile.lastModified());
                model.setPath(inFile.getAbsolutePath());
                model.setFileSize(inFile.length());
                return model;
            } else {
                try {
                    inFile.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        return null;
    }


}
