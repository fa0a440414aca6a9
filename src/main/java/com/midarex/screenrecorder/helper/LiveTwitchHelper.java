/*
 * Process-wide singleton that wraps three TwitchAPI requests: game search, current user and
 * starting a live stream. Each method calls the listener's onStart synchronously before
 * subscribing, then reports either the success or the failure callback once the Single finishes.
 * It also holds state shared across callers: the last loaded user and the game the user picked.
 */
package com.midarex.screenrecorder.helper;

import com.midarex.screenrecorder.model.LiveTwitchModels.Game;
import com.midarex.screenrecorder.model.LiveTwitchModels.LiveTwitchFinalModel;
import com.midarex.screenrecorder.model.LiveTwitchModels.LiveTwitchGameListOutputModel;
import com.midarex.screenrecorder.model.LiveTwitchModels.LiveTwitchUserOutputModel;
import com.midarex.screenrecorder.server.TwitchAPI;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableSingleObserver;

import java.util.List;

public class LiveTwitchHelper {
    /**
     * Set when loadUserData succeeds and cleared when it fails. It is null before the first load.
     */
    public LiveTwitchUserOutputModel userModel;
    /**
     * Changed only through setSelectedGame. startLive takes the game as a separate String and does
     * not read this field.
     */
    public Game selectedGame;
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    public static final LiveTwitchHelper ourInstance = new LiveTwitchHelper();

    public static LiveTwitchHelper getInstance() {
        return ourInstance;
    }

    public void loadGames(String query, OnGameListListener listener) {
        listener.onStart();
        TwitchAPI.getInstance().getGames(query).subscribe(new SingleObserver<LiveTwitchGameListOutputModel>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onSuccess(LiveTwitchGameListOutputModel gameList) {
                // The list from getGames() is handed over as is.
                listener.onGamesLoaded(gameList.getGames());
            }

            @Override
            public void onError(Throwable e) {
                listener.onGamesFailed();
            }
        });
    }

    public void setSelectedGame(Game selectedGame) {
        this.selectedGame = selectedGame;
    }

    public Game getSelectedGame() {
        return selectedGame;
    }

    public void loadUserData(OnTwitchUserDataListener listener) {
        listener.onStart();
        TwitchAPI.getInstance().getUser().subscribe(new DisposableSingleObserver<LiveTwitchUserOutputModel>() {
            @Override
            public void onSuccess(LiveTwitchUserOutputModel userOutputModel) {
                // Stored before notifying, so the listener can already read userModel inside
                // onUserLoaded.
                userModel = userOutputModel;
                listener.onUserLoaded(userOutputModel);
            }

            @Override
            public void onError(Throwable e) {
                // The listener runs before the field is cleared, so inside onUserFailed userModel
                // still holds any previously loaded user.
                listener.onUserFailed();
                userModel = null;
            }
        });
    }

    /**
     * game is passed to TwitchAPI.startLive as given. On failure the stack trace is printed and
     * then onLiveFailed is called.
     */
    public void startLive(String title, String game, OnTwitchLiveStartListener listener) {
        // onStart fires before the request is subscribed, so UI such as a progress state is shown
        // even if the call fails immediately.
        listener.onStart();
        TwitchAPI.getInstance().startLive(title, game).subscribe(new DisposableSingleObserver<LiveTwitchFinalModel>() {
            @Override
            public void onSuccess(LiveTwitchFinalModel liveTwitchFinalModel) {

                listener.onLiveStarted(liveTwitchFinalModel);
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                listener.onLiveFailed();
            }
        });
    }

    /**
     * All three listeners follow one pattern: onStart, then one success or one failure callback.
     */
    public interface OnGameListListener {
        void onStart();

        void onGamesLoaded(List<Game> list);

        void onGamesFailed();
    }

    public interface OnTwitchUserDataListener {
        void onStart();

        void onUserLoaded(LiveTwitchUserOutputModel user);

        void onUserFailed();
    }

    public interface OnTwitchLiveStartListener {
        void onStart();

        void onLiveStarted(LiveTwitchFinalModel stream);

        void onLiveFailed();
    }
}
