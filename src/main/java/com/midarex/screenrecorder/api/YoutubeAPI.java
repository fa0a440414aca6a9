/*
 * Creates a YouTube live broadcast with a bound RTMP stream, moves it to live and then to
 * complete, and sends and polls its chat, all as the Google account last signed in. Every network
 * call goes through call(), so nothing runs until it is subscribed; the work happens on an I/O
 * thread and the results arrive on the main thread. createLiveBroadcast returns the ids, the
 * caller stores them through setLiveModel, and the start and stop methods later read that model to
 * change the broadcast's state. Each start method keeps its listener in a field so that the
 * matching stop method can report the end once.
 */
package com.midarex.screenrecorder.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.YouTubeScopes;
import com.google.api.services.youtube.model.CdnSettings;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastContentDetails;
import com.google.api.services.youtube.model.LiveBroadcastSnippet;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.google.api.services.youtube.model.LiveChatMessage;
import com.google.api.services.youtube.model.LiveChatMessageListResponse;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamSnippet;
import com.google.api.services.youtube.model.MonitorStreamInfo;
import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.MyApplication;
import com.midarex.screenrecorder.callback.RtmpResultListener;
import com.midarex.screenrecorder.callback.YoutubeResultListener;
import com.midarex.screenrecorder.helper.LogHelper;
import com.midarex.screenrecorder.helper.PreferenceHelper;
import com.midarex.screenrecorder.model.LiveMessage;
import com.midarex.screenrecorder.model.LiveYoutubeModel.LiveYoutubeFinalModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The app's YouTube layer: the Google account, and the live broadcast with its stream and chat,
 * through the YouTube Data API v3 with the signed-in account's OAuth token. Each call runs on an
 * I/O thread and is delivered on the main thread.
 */
public class YoutubeAPI {
    /**
     * Built eagerly when the class loads; every caller shares this one instance, and with it the
     * model and the listeners below.
     */
    private static final YoutubeAPI instance = new YoutubeAPI();
    /**
     * Read by transition() each time a start or stop is asked for; until setLiveModel is called it
     * is null, and transitions then fail with an IOException.
     */
    public LiveYoutubeFinalModel liveModel;
    /**
     * Held from a start until its stop, and cleared by the stop so that a second stop notifies no
     * one.
     */
    public YoutubeResultListener youtubeListener, twitchListener;

    public static YoutubeAPI getInstance() {
        return instance;
    }

    public GoogleSignInAccount getSignedInAccount(Context context) {
        // Returns null when no account is signed in, which youtube() turns into an IOException.
        return GoogleSignIn.getLastSignedInAccount(context);
    }

    public Single<Boolean> signOut(FragmentActivity activity) {
        // Turns the Play services Task into a Single; the stored account email and user id are
        // removed only when sign-out succeeded, and otherwise the task's exception becomes the
        // error.
        return Single.create(emitter -> GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        PreferenceHelper.getInstance().removeYoutubeAccountEmail();
                        PreferenceHelper.getInstance().removeUserId();
                        emitter.onSuccess(true);
                    } else {
                        emitter.onError(task.getException());
                    }
                }));
    }

    public void setLiveModel(LiveYoutubeFinalModel liveModel) {
        this.liveModel = liveModel;
    }

    /**
     * Makes a broadcast and an RTMP stream and binds them. When the account has not yet allowed
     * this app to manage YouTube, Google's consent screen is started for request 2022.
     */
    public Single<LiveYoutubeFinalModel> createLiveBroadcast(Activity activity, String title, String privacyStatus, String description) {
        // Three calls in a fixed order: insert the broadcast, insert the stream, then bind them,
        // because binding needs both ids; the result holds the broadcast id, the stream name from
        // the ingestion info, and the chat id.
        return call(() -> {
            YouTube youtube = youtube(activity);
            LiveBroadcast broadcast = new LiveBroadcast()
                    .setSnippet(new LiveBroadcastSnippet().setTitle(title).setDescription(description)
                            .setScheduledStartTime(new DateTime(System.currentTimeMillis())))
                    .setStatus(new LiveBroadcastStatus().setPrivacyStatus(privacyStatus))
                    .setContentDetails(new LiveBroadcastContentDetails()
                            .setMonitorStream(new MonitorStreamInfo().setEnableMonitorStream(false)));
            // The returned broadcast replaces the local one because only YouTube's copy carries
            // the id and the live chat id.
            broadcast = youtube.liveBroadcasts().insert("snippet,status,contentDetails", broadcast).execute();
            LiveStream stream = new LiveStream().setSnippet(new LiveStreamSnippet().setTitle(title))
                    .setCdn(new CdnSettings().setIngestionType("rtmp").setResolution("variable").setFrameRate("variable"));
            stream = youtube.liveStreams().insert("snippet,cdn", stream).execute();
            // Binding makes video pushed under this stream's name feed this broadcast.
            youtube.liveBroadcasts().bind(broadcast.getId(), "id,contentDetails").setStreamId(stream.getId()).execute();
            return new LiveYoutubeFinalModel(broadcast.getId(), stream.getCdn().getIngestionInfo().getStreamName(),
                    broadcast.getSnippet().getLiveChatId());
        }).doOnError(e -> {
            // Runs on the main thread, because it comes after observeOn in call(), so the activity
            // can be started here; the error still reaches the subscriber.
            if (e instanceof UserRecoverableAuthIOException && ((UserRecoverableAuthIOException) e).getIntent() != null) {
                activity.startActivityForResult(((UserRecoverableAuthIOException) e).getIntent(), 2022);
            }
        });
    }

    /** Screen stream connected: the broadcast goes live, and the floating service is told. */
    public void startLiveEvent(Context context, YoutubeResultListener listener) {
        // Stored before the request so that stopYoutubeStream can reach this listener even while
        // going live is still pending.
        youtubeListener = listener;
        transition("live").subscribe(broadcast -> {
            listener.onStreamStarted();
            // Sent only after YouTube has accepted the transition.
            context.sendBroadcast(new Intent("RunningServiceCheck").putExtra("recording_operation", "start_youtube_recording"));
        }, e -> {
            LogHelper.logError("YoutubeAPI", "going live failed: " + e);
            // A failed transition is reported as a stop, so the caller leaves its live state.
            listener.onStreamStopped();
        });
    }

    /** Twitch needs no call to go live: the stream is kept for stopTwitchStream. */
    public void startTwitchEvent(Context context, YoutubeResultListener listener) {
        twitchListener = listener;
        context.sendBroadcast(new Intent("RunningServiceCheck").putExtra("recording_operation", "start_twitch_recording"));
    }

    /** Camera stream connected: the broadcast goes live. */
    public void startLiveBroadcast(Context context, RtmpResultListener listener) {
        // Failures are only logged; the listener hears only of success.
        transition("live").subscribe(broadcast -> listener.onConnectionStarted(),
                e -> LogHelper.logError("YoutubeAPI", "going live failed: " + e));
    }

    /** Ends the broadcast; YouTube then closes the RTMP session. */
    public void stopLiveBroadcast() {
        transition("complete").subscribe(broadcast -> LogHelper.logError("YoutubeAPI", "broadcast complete"),
                e -> LogHelper.logError("YoutubeAPI", "ending the broadcast failed: " + e));
    }

    /** Ends the broadcast, then tells the screen stream to stop, whether or not YouTube answered. */
    public void stopYoutubeStream() {
        // Taken and cleared before the request, so the listener is told only once even if stop is
        // called again while the first request is pending.
        YoutubeResultListener listener = youtubeListener;
        youtubeListener = null;
        // Both outcomes report the stop, so a failed request or a missing broadcast still ends the
        // local stream.
        transition("complete").subscribe(broadcast -> stopped(listener), e -> stopped(listener));
    }

    public void stopTwitchStream() {
        YoutubeResultListener listener = twitchListener;
        twitchListener = null;
        // No YouTube call is made, so the listener is told at once on the calling thread.
        stopped(listener);
    }

    public Single<LiveChatMessage> sendLiveChatMessage(Context context, LiveChatMessage message) {
        return call(() -> youtube(context).liveChatMessages().insert("snippet", message).execute());
    }

    /**
     * Messages since the last call (YouTube's page token is kept), the user's own marked as such;
     * YouTube's polling interval is kept for the next call.
     */
    public Single<ArrayList<LiveMessage>> getLiveChatMessages(Context context, String liveChatId) {
        return call(() -> {
            // The stored page token makes YouTube return only messages newer than the last poll;
            // when no token is stored, the request starts without one.
            LiveChatMessageListResponse response = youtube(context).liveChatMessages()
                    .list(liveChatId, "snippet,authorDetails")
                    .setPageToken(PreferenceHelper.getInstance().getNextPageToken()).execute();
            // Saved for the next poll of any chat, because the preferences hold a single token.
            PreferenceHelper.getInstance().setNextPageToken(response.getNextPageToken());
            // Updated only when YouTube sends an interval; otherwise the previous value stays.
            if (response.getPollingIntervalMillis() != null) {
                PreferenceHelper.getInstance().setPollingIntervalTime(response.getPollingIntervalMillis());
            }
            ArrayList<LiveMessage> messages = new ArrayList<>();
            for (LiveChatMessage item : response.getItems()) {
                LiveMessage message = new LiveMessage();
                message.setBody(item.getSnippet().getDisplayMessage());
                message.setAuthor(item.getAuthorDetails().getDisplayName());
                // TRUE.equals treats a missing flag as false, so only messages from the chat's
                // owner are marked as the user's own.
                message.setMy(Boolean.TRUE.equals(item.getAuthorDetails().getIsChatOwner()));
                message.setTime(String.valueOf(item.getSnippet().getPublishedAt()));
                messages.add(message);
            }
            return messages;
        });
    }

    private Single<LiveBroadcast> transition(String status) {
        // The model is read now, when transition() is called, so a later setLiveModel does not
        // change this request.
        LiveYoutubeFinalModel model = liveModel;
        return call(() -> {
            // Thrown inside the callable, so a missing model reaches the subscriber's error path
            // just like a network failure.
            if (model == null) throw new IOException("No live broadcast");
            // Uses the application context because the stop methods have no caller context; only
            // the status part is asked back.
            return youtube(MyApplication.getInstance()).liveBroadcasts().transition(status, model.getBroadcastID(), "status").execute();
        });
    }

    private void stopped(YoutubeResultListener listener) {
        if (listener != null) listener.onStreamStopped();
    }

    /** The YouTube service, authorised as the signed-in account: its token is asked for on the first call. */
    private YouTube youtube(Context context) throws IOException {
        // Both the sign-in and its Android account are needed, because the credential is tied to
        // that account.
        GoogleSignInAccount account = getSignedInAccount(context);
        if (account == null || account.getAccount() == null) throw new IOException("Not signed in to Google");
        // If the user has not granted the YOUTUBE scope, execute() throws
        // UserRecoverableAuthIOException, which carries the consent intent.
        GoogleAccountCredential credential = GoogleAccountCredential
                .usingOAuth2(context.getApplicationContext(), Collections.singleton(YouTubeScopes.YOUTUBE))
                .setSelectedAccount(account.getAccount());
        // A new client is built on every call, so each request uses whichever account is signed in
        // at that moment.
        return new YouTube.Builder(new NetHttpTransport(), JacksonFactory.getDefaultInstance(), credential)
                .setApplicationName(context.getString(R.string.app_name)).build();
    }

    private static <T> Single<T> call(Callable<T> work) {
        // subscribeOn keeps the blocking HTTP calls off the main thread, where Android refuses
        // network access; observeOn brings success and error back to the main thread for UI work.
        return Single.fromCallable(work).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
