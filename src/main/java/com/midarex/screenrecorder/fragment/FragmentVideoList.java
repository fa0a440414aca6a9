/*
 * Lists the recorded videos in the storage folder and lets the user upload one to YouTube.
 * refreshVideos checks storage permission, then loadVideos reads the folder on an io thread. It
 * builds a model for each non-empty file, fills in duration and resolution, adds each model to the
 * adapter on the main thread, and finally sorts by the saved preferences. A tap goes through
 * selectVideo, which stores selectedVideo and asks for GET_ACCOUNTS if needed. The details dialog
 * stores videoTitle and videoDescription, then either starts Google sign-in (returning through
 * onActivityResult with code 9001) or starts YoutubeUploadService directly, so these three fields
 * must be set before uploadVideo runs.
 */
package com.midarex.screenrecorder.fragment;

import android.Manifest;
import android.accounts.Account;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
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
import com.midarex.screenrecorder.youtubeupload.YoutubeUploadService;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.DisposableSubscriber;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import org.reactivestreams.Subscriber;

public class FragmentVideoList extends Fragment  implements PermissionResultListener, SwipeRefreshLayout.OnRefreshListener{
    /**
     * Kept across onCreateView calls so the layout is inflated and wired only once per fragment
     * instance.
     */
    public View rootView;

    public RecyclerView videoRecyclerView;
    public VideoImageListAdapter adapter;
    public TextView messageTextView;
    public SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Holds the subscriber of the latest load so onDestroy can dispose it; each loadVideos call
     * replaces it.
     */
    public DisposableSubscriber subscriber;

    /**
     * refreshVideos loads only while this list is empty, so onRefresh and onActivityResult clear
     * it before reloading; the sort paths reorder it in place and then notify the adapter.
     */
    public ArrayList<VideoListModel> videoList = new ArrayList<>();
    public VideoListModel selectedVideo;
    /**
     * Set when the fragment becomes visible before it has an activity; the next first-time
     * onCreateView then runs the deferred refresh once the views exist.
     */
    public boolean loadPending=false;
    /**
     * Last title and description confirmed in the upload dialog; uploadVideo reads them, including
     * after the sign-in round trip through onActivityResult.
     */
    public String videoTitle="";
    public String videoDescription="";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A view can have only one parent, so a retained rootView is detached from its old
        // container before it is returned again; adding it while still attached would throw
        // IllegalStateException.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_videolist, container, false);
            messageTextView = rootView.findViewById(R.id.message_tv);
            videoRecyclerView = rootView.findViewById(R.id.videos_rv);

            swipeRefreshLayout = rootView.findViewById(R.id.swipeRefresh);
            swipeRefreshLayout.setOnRefreshListener(this);
            swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
                    android.R.color.holo_green_dark,
                    android.R.color.holo_orange_dark,
                    android.R.color.holo_blue_dark);

        // Runs the refresh that setUserVisibleHint could not run because no activity was attached
        // yet.
        if(loadPending){
            refreshVideos();
        }
        } else if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        return rootView;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 107 is the GET_ACCOUNTS request from requestAccountsPermission. Only an explicit
        // denial stops here; a grant or an empty result array opens the upload dialog for
        // selectedVideo. Other codes (the storage request ActivityMain hands on) are not for it.
        if (requestCode != 107) {
            return;
        }
        if(requestCode == 107 && grantResults.length > 0){
            // Only a result of PERMISSION_DENIED takes this branch and shows the explanation
            // dialog instead of the upload dialog.
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                showPermissionDeniedDialog();
                return;
            }
        }

        // call upload action when user granted
        showUploadDialog(selectedVideo);
    }


    /**
     * show permission denied dialog
     */
    public final void showPermissionDeniedDialog() {
         // Explains why account access is needed and offers either a new request or the app's
         // settings page.
         new AlertDialog.Builder(getActivity())
            .setMessage(R.string.id_get_account_permission_failed_dialog_message)
            .setPositiveButton(R.string.id_turn_it_on_txt, new DialogInterface.OnClickListener() {
                @Override
                @SuppressLint("WrongConstant")
                public void onClick(DialogInterface dialog, int id) {
                // Guards against the click arriving after the fragment was detached, when
                // getActivity would return null.
                if(isAdded()) {
                    dialog.dismiss();
                    // When the system still allows a rationale, the runtime prompt can be shown
                    // again. Otherwise, such as after the user chose not to be asked again, the
                    // prompt would not appear, so the app details settings screen is opened
                    // instead.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.GET_ACCOUNTS)) {
                        requestAccountsPermission();
                    } else {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                        FragmentVideoList.this.startActivity(intent);
                    }
                }

                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

                // Cancelling only tells the user the upload needs account access; nothing else is
                // retried.
                SweetToast.show(getActivity(), FragmentVideoList.this.getContext().getString(R.string.id_get_account_permission_failed_toast_message));
            }
        }).show();
    }


    /**
     * Maps the saved sort key to a comparator and sorts videoList. "Ascending" uses it as is, and
     * any other sort type uses its reverse; for example, "Size" with "Descending" sorts by
     * SizeComparator reversed. An empty list is left alone and the adapter is not notified.
     */
    public final void sortVideos(){
        Comparator comparator = null;
        String sortBy = PreferenceHelper.getInstance().getSortBy();
        String sortType = PreferenceHelper.getInstance().getSortType();
        if (sortBy.equalsIgnoreCase("Name"))
            comparator = new FileNameComparator();
        else if (sortBy.equalsIgnoreCase("Duration"))
            comparator = new DurationComparator();
        else if (sortBy.equalsIgnoreCase("Created"))
            comparator = new CreatedComparable();
        else if (sortBy.equalsIgnoreCase("Resolution"))
            comparator = new ResolutionComparator();
        else if (sortBy.equalsIgnoreCase("Size"))
            comparator = new SizeComparator();

        if (videoList != null && videoList.size() > 0) {
            if (sortType.equalsIgnoreCase("Ascending"))
                Collections.sort(videoList, comparator);
            else
                Collections.sort(videoList, comparator.reversed());
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the Sort Video popup dialog
     */
    public void showSortDialog() {
        // Uses the same key-to-comparator mapping as sortVideos, but takes the key and direction
        // from the dialog's choice instead of the preferences.
        CustomDialogSort confirmDialog = CustomDialogSort.newInstance(1);
        confirmDialog.setConfirmationListener((dialog, sortBy, sortType) -> {
            dialog.dismiss();
            Comparator comparator = null;
            if (sortBy.equalsIgnoreCase("Name"))
                comparator = new FileNameComparator();
            else if (sortBy.equalsIgnoreCase("Duration"))
                comparator = new DurationComparator();
            else if (sortBy.equalsIgnoreCase("Created"))
                comparator = new CreatedComparable();
            else if (sortBy.equalsIgnoreCase("Resolution"))
                comparator = new ResolutionComparator();
            else if (sortBy.equalsIgnoreCase("Size"))
                comparator = new SizeComparator();

            if (videoList != null && videoList.size() > 0) {
                if (sortType.equalsIgnoreCase("Ascending"))
                    Collections.sort(videoList, comparator);
                else
                    Collections.sort(videoList, comparator.reversed());

                adapter.notifyDataSetChanged();
            }
            dialog.dismiss();
        });

        confirmDialog.show(getActivity().getSupportFragmentManager(), "sort");
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

            // 9001 is the request code used for the sign-in intent in showUploadDialog.
            if (requestCode == 9001) {
                handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(data));
            }

        // Every activity result, whether or not it is the sign-in one, clears the list and reloads
        // it from disk.
        clearVideoList();
        refreshVideos();
    }

    /**
     * Clears the file list that are shown in the fragments
     */
    public void clearVideoList() {
        videoList.clear();

    }


    /**
     * Load all videos from here
     */
    public void loadVideos() {
        // Each load builds a fresh adapter over videoList, with selectVideo as the item callback,
        // so taps lead into the upload flow.
        videoRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new VideoImageListAdapter(getActivity(), videoList,1,this::selectVideo);
        videoRecyclerView.setAdapter(adapter);
        adapter.clearItems();
        swipeRefreshLayout.setRefreshing(true);

        // Emits one model per usable file. BUFFER keeps every emitted model queued if the main
        // thread falls behind.
        Flowable<VideoListModel> videoFileFlowable = Flowable.create(emitter -> {
            File root = new File(PreferenceHelper.getInstance().getStorageLocation(getActivity()));
            if (root.isDirectory()) {
                File[] fileList = root.listFiles();
                // Newest first by modification time; for files modified at 300 and 100, the one at
                // 300 comes first.
                Arrays.sort(fileList, (o1, o2) -> Long.compare(o2.lastModified(), o1.lastModified()));

                for (File videoFile : fileList) {
                    VideoListModel videoListModel = createVideoModel(videoFile);
                    if(videoListModel!=null){
                        emitter.onNext(videoListModel);
                    }
                }
            }
            // Completes even when the storage location is not a directory, so the subscriber shows
            // the empty message instead of waiting.
            emitter.onComplete();
        }, BackpressureStrategy.BUFFER);

        // Adds metadata to each model. Each inner Single always succeeds, so a bad file never ends
        // the whole stream with an error.
        Flowable<VideoListModel> videoDetailsFlowable = videoFileFlowable.flatMapSingle(model -> Single.create(emitter -> {
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(getContext(), Uri.fromFile(new File(model.getPath())));

                // Duration comes back as a string of milliseconds, or null when the file has no
                // such metadata.
                String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                retriever.release();

                // A null or non-numeric duration makes parseLong throw, and the catch below still
                // emits the model, so an unreadable file is listed without a duration; uploadVideo
                // retries the lookup when the duration reads 0.
                model.setDuration(Long.parseLong(time));
                if (height != null && width != null)
                    model.setResolution(height + "x" + width);
                emitter.onSuccess(model);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onSuccess(model);

            }
        }));
        // Runs on the main thread because of observeOn below, so it may touch the adapter and
        // views directly.
        DisposableSubscriber<VideoListModel> videoSubscriber = new DisposableSubscriber<VideoListModel>() {
                    @Override
                    public void onNext(VideoListModel model) {
                        adapter.addItem(model);
                    }

                    @Override
                    public void onError(Throwable t) {
                        t.printStackTrace();

                        // Shows the permission toast when either storage permission is missing or
                        // the error is a NameNotFoundException; other errors are only logged.
                        PackageManager packageManager = getContext().getPackageManager();
                        int writeGranted = packageManager.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, getContext().getPackageName());
                        int readGranted = packageManager.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, getContext().getPackageName());

                        if(writeGranted != PackageManager.PERMISSION_GRANTED || readGranted != PackageManager.PERMISSION_GRANTED || t instanceof PackageManager.NameNotFoundException){
                            SweetToast.show(getContext(), getString(R.string.read_write_permission_necessary));
                        }
                    }

                    @Override
                    public void onComplete() {
                        // Stops the spinner, swaps between the list and the empty message, and
                        // sorts only a non-empty result.
                        swipeRefreshLayout.setRefreshing(false);
                        if(adapter.getItemCount() == 0){
                            videoRecyclerView.setVisibility(View.GONE);
                            messageTextView.setVisibility(View.VISIBLE);
                        }else{
                            videoRecyclerView.setVisibility(View.VISIBLE);
                            messageTextView.setVisibility(View.GONE);

                            sortVideos();
                        }
                    }
                };
        // File listing, thumbnail creation and metadata reads run on the io scheduler; the adapter
        // and view updates run on the main thread.
        videoDetailsFlowable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe((Subscriber) videoSubscriber);
        // Remembered so onDestroy can dispose it.
        subscriber = videoSubscriber;

    }
    /**
     * Adapter click callback. Storing the model first lets onRequestPermissionsResult and
     * uploadVideo find it after the asynchronous permission prompt or sign-in.
     */
    public void selectVideo(VideoListModel model){
        selectedVideo=model;
        uploadOrRequestPermission(selectedVideo);

    }

    public void requestAccountsPermission() {
        // Request code 107 is the one onRequestPermissionsResult acts on.
        requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, 107);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A load still running is dropped with the fragment.
        if (subscriber != null)
            subscriber.dispose();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && getActivity() != null){
            refreshVideos();
        } else if(isVisibleToUser && getActivity() == null){
            loadPending = true;
        }
    }

    @Override
    public void onRefresh() {
        // Clearing first is required, because refreshVideos skips loading while the list still has
        // items.
        videoList.clear();
        refreshVideos();
    }


    public final void refreshVideos() {

        // Without read permission nothing loads. When the host is ActivityMain, it registers this
        // fragment as its permission listener and asks it for storage access.
        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            if (getActivity() instanceof ActivityMain) {
                ((ActivityMain) getActivity()).setPermissionResultListener(this);
                ((ActivityMain) getActivity()).checkStoragePermission();
            }

            return;
        }

        // Loading only an empty list keeps repeated visibility callbacks from reloading a list
        // that is already filled.
        if (videoList.isEmpty()) {
            File directory = new File(PreferenceHelper.getInstance().getStorageLocation(getActivity()));
            // Creates the folder when missing, so loadVideos finds a directory.
            if(!directory.exists()){
                Helper.createVideosDirectory(getActivity());
            }
            loadVideos();
        }
    }

    /**
     * Handles the sign in flow and prepares for the video uploading
     *
     * @param completedTask sign-in task holding the GoogleSignInAccount
     */
    public final void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException for a failed or cancelled sign-in, which is reported
            // by the toast below.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            String youtubeAccountEmail = account.getEmail();

            // The same email is saved both as the YouTube account email and as the user id.
            PreferenceHelper.getInstance().setYoutubeAccountEmail(youtubeAccountEmail);

            PreferenceHelper.getInstance().setUserId(youtubeAccountEmail);
            uploadVideo(account);

        } catch (ApiException e) {
            SweetToast.show(getActivity(), getString(R.string.login_failed) + e.toString());
        }
    }


    /**
     * Uploads the video
     *
     * @param account signed in google account
     */
    public final void uploadVideo(GoogleSignInAccount account) {
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(getContext(), Arrays.asList(YoutubeUploadService.SCOPES));
        credential.setBackOff(new ExponentialBackOff());
        credential.setSelectedAccount(new Account(account.getEmail(), "com.google"));

        // The service receives the file as the intent data, plus the account email, title,
        // description and duration in seconds as extras.
        Intent intent = new Intent(getContext(), YoutubeUploadService.class);
        intent.setData(Uri.fromFile(new File(selectedVideo.getPath())));
        intent.putExtra("accountEmail", account.getEmail());
        // Falls back to the file name when no title was confirmed in the dialog.
        if(!TextUtils.isEmpty(videoTitle)){
            intent.putExtra("title",videoTitle);
        }else {
            intent.putExtra("title", selectedVideo.getFileName());
        }
        // The fixed text from you_tube_desc1 is always appended after a blank line.
        intent.putExtra("description", videoDescription+"\n\n"+getString(R.string.you_tube_desc1));
        // A duration of 0, for example when the earlier metadata read failed, triggers one more
        // read; if that also fails, 0 is sent.
        if(selectedVideo.getDuration() == 0){
            try{
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(getContext(), Uri.fromFile(new File(selectedVideo.getPath())));
                selectedVideo.setDuration(Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
                retriever.release();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // Integer division from milliseconds to whole seconds, so 65400 ms becomes 65.
        intent.putExtra("duration", (selectedVideo.getDuration() / 1000));

        getActivity().startService(intent);

        Toast.makeText(getContext(),R.string.upload_started_my,Toast.LENGTH_SHORT).show();

    }

    /**
     * creates the video model from the file; empty files are deleted
     *
     * @param videoFile video file
     * @return VideoListModel created from the file, or null for directories and empty files
     */
    public VideoListModel createVideoModel(File videoFile) {

        // Called on the io thread from loadVideos, so the thumbnail work stays off the main
        // thread. Directories give null, and zero-length files are deleted and also give null.
        if (!videoFile.isDirectory()){
            if(videoFile.length() == 0){
                try {
                    // A delete failure is only logged, and the file is still skipped.
                    videoFile.delete();
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }else {
                VideoListModel model = new VideoListModel();
                model.setFileName(videoFile.getName());
                model.setFile(videoFile);
                // MINI_KIND requests the smaller thumbnail size.
                model.setThumbnail(ThumbnailUtils.createVideoThumbnail(videoFile.toString(), MediaStore.Images.Thumbnails.MINI_KIND));
                model.setCreated(videoFile.lastModified());
                model.setPath(videoFile.getAbsolutePath());
                model.setFileSize(videoFile.length());
                return model;
            }
        }
        return null;
    }

    /**
     * Shows the details dialog right away when account access is already granted; otherwise the
     * request's result continues the flow through onRequestPermissionsResult with code 107.
     */
    public void uploadOrRequestPermission(VideoListModel videoModel){
        if (hasAccountsPermission()){
            showUploadDialog(videoModel);
        } else {
            requestAccountsPermission();
        }
    }


    //Shows the YouTube upload details dialog for the given video
    public final void showUploadDialog(VideoListModel model){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.custom_dialog_youtube_upload, null);

        TextInputLayout titleLayout=view.findViewById(R.id.txt_title);
        // Pre-fills the title as the app name string, a hyphen, and the file name.
        titleLayout.getEditText().setText(getString(com.karumi.dexter.R.string.app_name)+"-"+model.getFileName());

        TextInputLayout descriptionLayout=view.findViewById(R.id.txt_description);
        descriptionLayout.getEditText().setText(R.string.you_tube_desc2);

        builder.setView(view).setTitle(R.string.youtube_details).setPositiveButton(R.string.youtube_upload, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // A blank or whitespace-only title or description shows a toast and stops before
                // anything is stored or uploaded.
                if(titleLayout.getEditText().getText()==null||titleLayout.getEditText().getText().toString().trim().length()==0){
                    Toast.makeText(getContext(),R.string.id_enter_valid_title_error_msg,Toast.LENGTH_SHORT).show();
                    return;
                }
                else if(descriptionLayout.getEditText().getText()==null||descriptionLayout.getEditText().getText().toString().trim().length()==0){
                    Toast.makeText(getContext(),R.string.id_enter_valid_desc_error_msg,Toast.LENGTH_SHORT).show();
                    return;
                }else{
                    // Stored as typed, without trimming.
                    videoTitle=titleLayout.getEditText().getText().toString();
                    videoDescription=descriptionLayout.getEditText().getText().toString();
                }
                // A previously signed-in account is reused directly. Otherwise sign-in is started
                // with email access, and its result comes back with code 9001 through
                // onActivityResult to handleSignInResult and then uploadVideo.
                GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getActivity());
                if (account == null) {
                    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestEmail()
                            .build();
                    GoogleSignInClient client = GoogleSignIn.getClient(getActivity(), gso);
                    Intent signInIntent = client.getSignInIntent();
                    startActivityForResult(signInIntent, 9001);
                } else {
                    uploadVideo(account);
                }

            }
        })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).show();

    }



    /**
     * Has account permission boolean
     *
     * @return true if GET_ACCOUNT permission is granted
     */
    public boolean hasAccountsPermission() {
        // Runtime permissions start with Android 6.0 (M), so earlier versions always report true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
    }


}
