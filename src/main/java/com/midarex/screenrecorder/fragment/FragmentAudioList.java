/*
 * Lists recorded audio files from the audio folder under the app's external files directory and
 * plays them through a LocalAudioPlayer shown in a bottom bar. loadAudioFiles builds an RxJava
 * Flowable that, on an IO thread, lists the folder newest first. It turns each non-empty file into
 * an AudioFileModel, adds its duration from MediaMetadataRetriever, and delivers each model on the
 * main thread to the adapter. When the load completes, the fragment shows an empty message or
 * applies the saved sort order. The adapter and player are created once and kept across view
 * recreation until onDestroy releases the player and disposes the running load. The player reports
 * back through the OnPlayerCallbacks methods, which update the play/pause button, the time labels
 * and the bar's visibility.
 */
package com.midarex.screenrecorder.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.adapter.AudioListAdapter;
import com.midarex.screenrecorder.alertdialog.CustomDialogSort;
import com.midarex.screenrecorder.callback.OnListItemClickListener;
import com.midarex.screenrecorder.compare.AudioListComparable;
import com.midarex.screenrecorder.helper.Helper;
import com.midarex.screenrecorder.helper.PreferenceHelper;
import com.midarex.screenrecorder.model.AudioFileModel;
import com.midarex.screenrecorder.view.LocalAudioPlayer;
import com.midarex.screenrecorder.view.PlayPauseView;
import com.midarex.screenrecorder.view.PlayerUtils;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FragmentAudioList extends Fragment implements OnListItemClickListener,
        View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, AudioListAdapter.OnItemDeleteCallback, LocalAudioPlayer.OnPlayerCallbacks
{

    /**
     * Cached so the same view tree, and the same seekBar the player was given, is reused when the
     * view is recreated.
     */
    public View rootView;
    public RecyclerView recyclerView;
    public SwipeRefreshLayout swipeRefresh;
    public TextView emptyText;
    public ImageButton previousButton, nextButton;
    public PlayPauseView playPauseButton;
    public AppCompatSeekBar seekBar;
    public AudioListAdapter audioAdapter;
    public LinearLayout playerContainer;
    public TextView ongoingTimeText, maxTimeText;
    public LinearLayout permissionLayout;
    /**
     * Holds the subscriber of the latest load so onDestroy can dispose it.
     */
    public DisposableSubscriber subscriber;
    public LocalAudioPlayer audioPlayer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A reused rootView may still be attached to its previous container, and a View with a
        // parent cannot be added again. Detaching it first keeps the returned view usable.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.fragment_audio_list, container, false);
        else if (rootView.getParent() != null)
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.recyclerview_audio);
        swipeRefresh = view.findViewById(R.id.swiperefreshlayout);
        emptyText = view.findViewById(R.id.txt_empty);
        previousButton = view.findViewById(R.id.img_previouse);
        nextButton = view.findViewById(R.id.img_next);
        playPauseButton = view.findViewById(R.id.play_pause_button);
        seekBar = view.findViewById(R.id.seekbar);
        playerContainer = view.findViewById(R.id.linear_player_container);
        ongoingTimeText = view.findViewById(R.id.txt_ongoing_time);
        maxTimeText = view.findViewById(R.id.txt_max_time);
        permissionLayout = view.findViewById(R.id.linear_permission);

        playPauseButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);

        swipeRefresh.setOnRefreshListener(this);
    }

    /**
     * A missing adapter counts as empty, so the first onActivityCreated always triggers a load.
     */
    public final boolean isListEmpty()
    {
        return audioAdapter == null || audioAdapter.getItemCount() == 0;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The adapter and player are built only once. The player is wired to the seek bar, the
        // adapter and this fragment's callbacks, so all three must exist before it is created.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        if (audioAdapter == null)
        {
            audioAdapter = new AudioListAdapter(getActivity(), this);
        }
        if (audioPlayer == null)
        {
            audioPlayer = new LocalAudioPlayer(seekBar, audioAdapter, this);
        }
        audioAdapter.setOnItemDeleteCallback(this);
        recyclerView.setAdapter(audioAdapter);

        // Files are loaded only when nothing is listed yet, so returning to an already filled
        // fragment keeps its list and sort order.
        if (isListEmpty())
        {
            permissionLayout.setVisibility(View.GONE);
            loadAudioFiles();
        }
    }


    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if (id == R.id.img_next)
        {
            if (audioPlayer != null)
                audioPlayer.playNext();
        }
        else if (id == R.id.play_pause_button)
        {
            if (audioPlayer != null)
            {
                if (audioPlayer.isPlaying())
                    audioPlayer.pausePlayer();
                else
                    audioPlayer.play();
            }
        }
        else if (id == R.id.img_previouse)
        {
            if (audioPlayer != null)
                audioPlayer.playPrevious();
        }
    }

    /**
     * Pull-to-refresh empties the list and reloads it. The spinner is turned off in the load's
     * onComplete.
     */
    @Override
    public void onRefresh()
    {
        if (audioAdapter != null)
        {
            audioAdapter.clear();
            loadAudioFiles();
        }
    }

    /**
     * Playback is paused whenever the fragment leaves the foreground. The player itself is kept
     * until onDestroy.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        if (audioPlayer != null)
            audioPlayer.pausePlayback();
    }


    /**
     * Returns null for folders and for zero-length files, and the caller skips nulls. A listed
     * model has path, name, size and last-modified time filled, while the duration is added later
     * in loadAudioFiles.
     */
    public AudioFileModel toAudioModel(File file)
    {
        if (!file.isDirectory())
        {
            if (file.length() != 0)
            {
                AudioFileModel fileModel = new AudioFileModel();
                fileModel.setFilePath(file.getAbsolutePath());
                fileModel.setFileName(file.getName());
                fileModel.setFileSize(file.length());
                fileModel.setFileCreated(file.lastModified());
                return fileModel;
            }
            else
            {
                // Empty files are removed instead of listed
                try
                {
                    file.delete();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    @Override
    public void onStateChanged(int visibility)
    {
        playerContainer.setVisibility(visibility);
    }

    /**
     * Toggles the button only when its state differs from the player's. A repeated call with the
     * same value therefore leaves it unchanged: pause=true twice still shows the paused state.
     */
    @Override
    public void onPlayingChanged(boolean pause)
    {
        if (pause)
        {
            if (playPauseButton.isPlaying())
                playPauseButton.toggle();
        }
        else
        {
            if (!playPauseButton.isPlaying())
                playPauseButton.toggle();
        }
    }

    /**
     * Both labels are refreshed on every progress report, with times formatted by
     * PlayerUtils.formatTime.
     */
    @Override
    public void onProgress(long progress, long maxtime)
    {
        maxTimeText.setText(String.format("%s", PlayerUtils.getInstance().formatTime(maxtime)));
        ongoingTimeText.setText(String.format("%s", PlayerUtils.getInstance().formatTime(progress)));
    }

    /**
     * The player bar is made visible before skipping, so a first tap on an item both reveals the
     * controls and starts that track.
     */
    @Override
    public void onPlayItem(int position)
    {
        if (playerContainer.getVisibility() == View.GONE)
            playerContainer.setVisibility(View.VISIBLE);

        audioPlayer.skipToTrack(position);
    }


    /**
     * Reads the saved sort field and direction and picks the matching AudioListComparable. It
     * sorts the list returned by getAudioList in place: ascending for "Ascending", reversed for
     * any other direction value. The adapter is then notified. An empty list is left untouched.
     */
    public final void applySort()
    {
        String sortBy = PreferenceHelper.getInstance().getSortBy();
        String sortType = PreferenceHelper.getInstance().getSortType();
        Comparator<AudioFileModel> comparator = null;
        if (sortBy.equalsIgnoreCase("Name"))
        {
            comparator = new AudioListComparable("Name");
        }
        else if (sortBy.equalsIgnoreCase("Created"))
        {
            comparator = new AudioListComparable("Created");
        }
        else if (sortBy.equalsIgnoreCase("Duration"))
        {
            comparator = new AudioListComparable("Duration");
        }
        else if (sortBy.equalsIgnoreCase("Resolution"))
        {
            comparator = new AudioListComparable("Resolution");
        }
        else if (sortBy.equalsIgnoreCase("Size"))
        {
            comparator = new AudioListComparable("Size");
        }


        if (getAudioList() != null && getAudioList().size() > 0)
        {
            if (sortType.equalsIgnoreCase("Ascending"))
                Collections.sort(getAudioList(), comparator);
            else
                Collections.sort(getAudioList(), comparator.reversed());
            audioAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same sorting as applySort, but driven by the field and direction chosen in the dialog
     * instead of the saved preferences.
     */
    public void showSortDialog()
    {
        CustomDialogSort dFragment = CustomDialogSort.newInstance(3);

        dFragment.setConfirmationListener((dialog, sortBy, sortType) ->
        {
            Comparator<AudioFileModel> comparator = null;
            dialog.dismiss();
            if (sortBy.equalsIgnoreCase("Name"))
            {
                comparator = new AudioListComparable("Name");
            }
            else if (sortBy.equalsIgnoreCase("Created"))
            {
                comparator = new AudioListComparable("Created");
            }
            else if (sortBy.equalsIgnoreCase("Duration"))
            {
                comparator = new AudioListComparable("Duration");
            }
            else if (sortBy.equalsIgnoreCase("Resolution"))
            {
                comparator = new AudioListComparable("Resolution");
            }
            else if (sortBy.equalsIgnoreCase("Size"))
            {
                comparator = new AudioListComparable("Size");
            }


            if (getAudioList() != null && getAudioList().size() > 0)
            {
                if (sortType.equalsIgnoreCase("Ascending"))
                    Collections.sort(getAudioList(), comparator);
                else
                    Collections.sort(getAudioList(), comparator.reversed());
                audioAdapter.notifyDataSetChanged();
            }

            dialog.dismiss();
        });
        dFragment.show(getActivity().getSupportFragmentManager(), "sort");
    }

    /**
     * Starts an asynchronous load, and every model it produces is appended to audioAdapter.
     * Callers clear the adapter first when they want a fresh list, as onRefresh does.
     */
    public final void loadAudioFiles()
    {
        Flowable<AudioFileModel> flowable = Flowable.create(new FlowableOnSubscribe<AudioFileModel>()
        {
            @Override
            public void subscribe(FlowableEmitter<AudioFileModel> e) throws Exception
            {
                // The folder name from Helper is appended directly to the external files path,
                // with no separator added here.
                File file = new File(getActivity().getExternalFilesDir(null) + Helper.audiosDirName);
                if (file.isDirectory())
                {
                    File[] list = file.listFiles();
                    // Newest files first
                    Arrays.sort(list, new Comparator<File>()
                    {
                        public int compare(File f1, File f2)
                        {
                            return Long.compare(f2.lastModified(), f1.lastModified());
                        }
                    });
                    for (File temp : list)
                    {
                        AudioFileModel fileModel = toAudioModel(temp);
                        if (fileModel != null)
                            e.onNext(fileModel);
                    }
                }
                e.onComplete();
            }
        }, BackpressureStrategy.BUFFER);

        // Each model gets its duration in a Single. If the metadata read or the number parse
        // fails, the error is printed and the model is still emitted without a duration, so one
        // unreadable file does not end the load.
        flowable = flowable.flatMapSingle(new Function<AudioFileModel, SingleSource<AudioFileModel>>()
        {
            @Override
            public SingleSource<AudioFileModel> apply(AudioFileModel model) throws Exception
            {
                return Single.create(new SingleOnSubscribe<AudioFileModel>()
                {
                    @Override
                    public void subscribe(SingleEmitter<AudioFileModel> e) throws Exception
                    {
                        try
                        {
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();

                            retriever.setDataSource(getContext(), Uri.fromFile(new File(model.getFilePath())));

                            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            retriever.release();
                            model.setFileDuration(Long.parseLong(duration));
                        }
                        catch (Exception e1)
                        {
                            e1.printStackTrace();
                        }
                        e.onSuccess(model);
                    }
                });
            }
        });
        // Listing and metadata reads run on the IO scheduler, and results are observed on the main
        // thread, so adapter changes happen on the UI thread.
        flowable = flowable.subscribeOn(Schedulers.io());
        flowable = flowable.observeOn(AndroidSchedulers.mainThread());

        DisposableSubscriber disposableSubscriber = new DisposableSubscriber<AudioFileModel>()
        {
            @Override
            public void onNext(AudioFileModel model)
            {
                audioAdapter.addItem(model);
            }

            // A permission toast is shown only when read or write storage permission is not
            // granted, or when the error is a NameNotFoundException. Other errors end the load
            // without a message.
            @Override
            public void onError(Throwable t)
            {
                PackageManager pm = getContext().getPackageManager();

                int writeGranted = pm.checkPermission(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        getContext().getPackageName());

                int readGranted = pm.checkPermission(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        getContext().getPackageName());

                if (writeGranted != PackageManager.PERMISSION_GRANTED || readGranted != PackageManager.PERMISSION_GRANTED || t instanceof PackageManager.NameNotFoundException)
                {
                    SweetToast.show(getContext(), getString(R.string.read_write_permission_necessary));
                }

            }

            // Runs after the last model has been added: it stops the refresh spinner, then shows
            // the empty message or hides it and sorts the full list. Sorting here means the saved
            // order is applied once, to the complete list.
            @Override
            public void onComplete()
            {
                if (swipeRefresh != null && swipeRefresh.isRefreshing())
                {
                    swipeRefresh.setRefreshing(false);
                }
                if (audioAdapter.getItemCount() == 0)
                {
                    emptyText.setVisibility(View.VISIBLE);
                    emptyText.setText(R.string.no_audio_available_message);
                    emptyText.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                        }
                    });
                }
                else
                {
                    emptyText.setVisibility(View.GONE);
                    applySort();
                }
            }
        };
        flowable.subscribe(disposableSubscriber);
        subscriber = disposableSubscriber;
    }

    /**
     * The player is released, and a load still running is dropped, only when the fragment itself
     * is destroyed, not when its view is.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (subscriber != null)
            subscriber.dispose();
        if (audioPlayer != null)
            audioPlayer.release();
    }

    /**
     * Depends on audioAdapter having been created in onActivityCreated.
     */
    public final List<AudioFileModel> getAudioList()
    {
        return audioAdapter.getItems();
    }

    /**
     * The player is told which position was removed so that its track positions stay in line with
     * the adapter. When the last item is gone, a reload runs, and its onComplete shows the empty
     * message.
     */
    @Override
    public void onItemDeleted(int position)
    {
        if (audioPlayer != null)
            audioPlayer.onTrackRemoved(position);
        if (audioAdapter != null && audioAdapter.isEmpty())
            loadAudioFiles();
    }
}
