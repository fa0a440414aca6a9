/*
 * Wraps Twitch's v5 endpoints as RxJava Singles. Each public method builds a Retrofit call inside
 * a Callable, and body() runs it synchronously, turning a failed or empty response into an
 * HttpException. call() moves that work to an I/O thread and delivers the result on the main
 * thread. One OkHttp interceptor adds the v5 Accept header, the client id and the stored OAuth
 * token to every request.
 */
package com.midarex.screenrecorder.server;

import com.midarex.screenrecorder.helper.PreferenceHelper;
import com.midarex.screenrecorder.model.LiveTwitchModels.LiveTwitchChannelOutputModel;
import com.midarex.screenrecorder.model.LiveTwitchModels.LiveTwitchFinalModel;
import com.midarex.screenrecorder.model.LiveTwitchModels.LiveTwitchGameListOutputModel;
import com.midarex.screenrecorder.model.LiveTwitchModels.LiveTwitchUserOutputModel;

import java.util.concurrent.Callable;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Twitch's API (v5) with the access token that the Twitch login stored. Each call runs on an I/O
 * thread and is delivered on the main thread.
 */
public class TwitchAPI {
    /** The app's Twitch client id (registered with Twitch together with the login's redirect). */
    public static final String CLIENT_ID = "YOUR_TWITCH_CLIENT_ID";
    public static TwitchAPI instance;
    public final Service service;

    interface Service {
        @GET("search/games")
        Call<LiveTwitchGameListOutputModel> searchGames(@Query("query") String query);

        @GET("user")
        Call<LiveTwitchUserOutputModel> user();

        @GET("channel")
        Call<LiveTwitchChannelOutputModel> channel();

        @FormUrlEncoded
        @PUT("channels/{id}")
        Call<LiveTwitchChannelOutputModel> updateChannel(@Path("id") String id, @Field("channel[status]") String status, @Field("channel[game]") String game);
    }

    /**
     * Synchronized so that two threads calling at once still share one instance; the constructor
     * is public, so other instances can still be made.
     */
    public static synchronized TwitchAPI getInstance() {
        if (instance == null) {
            instance = new TwitchAPI();
        }
        return instance;
    }

    public TwitchAPI() {
        // The lambda runs on every request, so the token is read from PreferenceHelper each time;
        // a token saved after this client was built is still sent.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                .header("Accept", "application/vnd.twitchtv.v5+json")
                .header("Client-ID", CLIENT_ID)
                .header("Authorization", "OAuth " + PreferenceHelper.getInstance().getAccessTokenTwitch())
                .build())).build();
        // The system property "twitch.baseUrl" points it at a stand-in server for runs on this
        // machine.
        service = new Retrofit.Builder()
                .baseUrl(System.getProperty("twitch.baseUrl", "https://api.twitch.tv/kraken/"))
                .addConverterFactory(GsonConverterFactory.create())
                .client(client).build().create(Service.class);
    }

    public Single<LiveTwitchGameListOutputModel> getGames(String query) {
        // The Call is created inside the Callable, so each subscription builds and runs a fresh
        // request; a Retrofit Call can be executed only once.
        return call(() -> body(service.searchGames(query)));
    }

    public Single<LiveTwitchUserOutputModel> getUser() {
        return call(() -> body(service.user()));
    }

    /** Sets the channel's title and game, and hands back the channel with its stream key. */
    public Single<LiveTwitchFinalModel> startLive(String title, String game) {
        return call(() -> {
            // The channel must be read first: its id addresses the update, and its stream key is
            // what the returned model carries.
            LiveTwitchChannelOutputModel channel = body(service.channel());
            // The update's body is only checked for success and then dropped. A failure here
            // errors the Single, so no stream key reaches the caller.
            body(service.updateChannel(channel.getId(), title, game));
            return new LiveTwitchFinalModel(channel);
        });
    }

    private static <T> T body(Call<T> call) throws Exception {
        Response<T> response = call.execute();
        // A non-2xx status and an empty body both become an HttpException, which the Single
        // delivers through onError.
        if (!response.isSuccessful() || response.body() == null) throw new HttpException(response);
        return response.body();
    }

    private static <T> Single<T> call(Callable<T> work) {
        // fromCallable defers the work until subscribe, so nothing runs if the Single is never
        // subscribed.
        return Single.fromCallable(work).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
