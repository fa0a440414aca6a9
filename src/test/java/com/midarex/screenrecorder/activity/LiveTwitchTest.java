/*
 * Walks the Twitch live flow end to end: WebView sign-in, profile load, game search and choice,
 * the stream to an ingest socket, and the settings screen. setUp points the app's Twitch URLs and
 * the RTMP port at loopback through system properties and clears cached singletons, and tearDown
 * removes them again. Sign-in is driven by fetching the login page over HTTP and handing the
 * redirect it returns to the activity's WebViewClient, which stores the token. Network work runs
 * off the main thread, so the tests poll with waitFor until the expected state or toast appears.
 */
package com.midarex.screenrecorder.activity;

import static com.midarex.screenrecorder.fragment.VideoSettingTest.toast;
import static com.midarex.screenrecorder.fragment.VideoSettingTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;
import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.TestDevice;
import com.midarex.screenrecorder.activity.live_twitch.LiveTwitchGameListActivity;
import com.midarex.screenrecorder.activity.live_twitch.LiveTwitchLoginActivity;
import com.midarex.screenrecorder.activity.live_twitch.LiveTwitchSettingsActivity;
import com.midarex.screenrecorder.activity.live_twitch.LiveTwitchStartActivity;
import com.midarex.screenrecorder.activity.live_youtube.ActivityDisplayRtmp;
import com.midarex.screenrecorder.api.YoutubeAPI;
import com.midarex.screenrecorder.helper.LiveTwitchHelper;
import com.midarex.screenrecorder.helper.PreferenceHelper;
import com.midarex.screenrecorder.model.LiveTwitchModels.Game;
import com.midarex.screenrecorder.server.TwitchAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import standin.StandInServer;

/**
 * Going live on Twitch, against the Twitch stand-in on loopback: login, profile, game search,
 * the stream to the ingest (a listener on loopback), and the settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp")
public class LiveTwitchTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Local HTTP server on loopback that answers the auth and API calls; its twitchTokens and
     * twitchChannel record what it issued and what it was told.
     */
    private StandInServer twitch;
    /**
     * Listener that the stream test accepts the app's RTMP connection on; its port reaches the app
     * through rtmp.defaultPort.
     */
    private ServerSocket ingest;

    @Before
    public void setUp() throws Exception {
        TestDevice.freshPreferences();
        // LiveTwitchHelper is a singleton that outlives each test, so a game picked in an earlier
        // test is cleared.
        LiveTwitchHelper.getInstance().setSelectedGame(null);
        // Port 0 lets the system pick a free port, which is then read back to build the URLs.
        twitch = new StandInServer(0);
        System.setProperty("twitch.authUrl", "http://127.0.0.1:" + twitch.port() + "/oauth2/authorize");
        System.setProperty("twitch.baseUrl", "http://127.0.0.1:" + twitch.port() + "/kraken/");
        // Cleared so a client cached by an earlier test, built against another port, is not
        // reused.
        TwitchAPI.instance = null;
        // Backlog of one on the loopback address only; the test accepts exactly one connection.
        ingest = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        System.setProperty("rtmp.defaultPort", String.valueOf(ingest.getLocalPort()));
    }

    /**
     * The properties are global to the JVM, so they are cleared to keep them out of later test
     * classes.
     */
    @After
    public void tearDown() throws Exception {
        twitch.stop();
        ingest.close();
        System.clearProperty("twitch.authUrl");
        System.clearProperty("twitch.baseUrl");
        System.clearProperty("rtmp.defaultPort");
    }

    /** What the WebView does: open the sign-in page, which sends it back to the redirect address. */
    private static String signInRedirect(String page) throws Exception {
        // Redirects are not followed, so the 302 stays visible and its Location, the redirect
        // address carrying the result, can be handed on as the WebView would see it.
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    /**
     * Same sign-in steps as the login test; afterwards the token is in preferences for the screens
     * built next.
     */
    private void loggedIn() throws Exception {
        LiveTwitchLoginActivity login = Robolectric.buildActivity(LiveTwitchLoginActivity.class).setup().get();
        // Robolectric's WebView loads nothing, so the URL it was asked to load is fetched here
        // directly.
        String redirect = signInRedirect(shadowOf(login.webView).getLastLoadedUrl());
        assertTrue(shadowOf(login.webView).getWebViewClient().shouldOverrideUrlLoading(login.webView, redirect));
        assertEquals(LiveTwitchStartActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginStoresTheTokenAndOpensTheStreamScreen() throws Exception {
        LiveTwitchLoginActivity login = Robolectric.buildActivity(LiveTwitchLoginActivity.class).setup().get();
        String page = shadowOf(login.webView).getLastLoadedUrl();
        // The login page the activity loads must carry TwitchAPI.CLIENT_ID as its client_id query
        // value.
        assertTrue(page.contains("client_id=" + TwitchAPI.CLIENT_ID));
        String redirect = signInRedirect(page);
        // True means the client handled the redirect itself: it stores the token and starts the
        // stream screen.
        assertTrue(shadowOf(login.webView).getWebViewClient().shouldOverrideUrlLoading(login.webView, redirect));

        // The token stored is the first one the server issued.
        assertEquals(twitch.twitchTokens.get(0), PreferenceHelper.getInstance().getAccessTokenTwitch());
        assertEquals(LiveTwitchStartActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());

        // Signed in: the next login goes straight on.
        login = Robolectric.buildActivity(LiveTwitchLoginActivity.class).setup().get();
        // With a token already stored, onCreate moves straight on to the stream screen without
        // loading the sign-in page.
        assertEquals(LiveTwitchStartActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRefusedLoginStoresNothing() {
        LiveTwitchLoginActivity login = Robolectric.buildActivity(LiveTwitchLoginActivity.class).setup().get();
        // An ordinary Twitch page returns false and is left to the WebView.
        assertFalse(shadowOf(login.webView).getWebViewClient().shouldOverrideUrlLoading(login.webView, "https://www.twitch.tv/login"));
        // An error redirect is handled: the toast joins login_failed with error_description, whose
        // plus signs are decoded to spaces, and the activity finishes having started nothing.
        shadowOf(login.webView).getWebViewClient().shouldOverrideUrlLoading(login.webView,
                "http://localhost/?error=access_denied&error_description=The+user+denied+you+access");
        assertEquals(app.getString(R.string.login_failed) + " The user denied you access", toast());
        assertEquals("", PreferenceHelper.getInstance().getAccessTokenTwitch());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(login.isFinishing());
    }

    private LiveTwitchStartActivity streamScreen() throws Exception {
        loggedIn();
        LiveTwitchStartActivity start = Robolectric.buildActivity(LiveTwitchStartActivity.class).setup().get();
        // The profile is fetched off the main thread, so this polls until the user info is stored
        // before returning.
        waitFor(() -> PreferenceHelper.getInstance().getUserInfoTwitch() != null);
        return start;
    }

    @Test
    public void theStreamScreenLoadsTheProfile() throws Exception {
        streamScreen();
        // The profile name the server returns is kept both in preferences and on
        // LiveTwitchHelper's userModel.
        assertEquals("standin_streamer", PreferenceHelper.getInstance().getUserInfoTwitch().getName());
        assertEquals("standin_streamer", LiveTwitchHelper.getInstance().userModel.getName());
    }

    @Test
    public void aGameIsSearchedAndPicked() throws Exception {
        LiveTwitchStartActivity start = streamScreen();
        // With no game chosen, tapping the game text opens the game list for a result.
        start.gameTypeText.performClick();
        Intent pickGame = shadowOf(start).getNextStartedActivityForResult().intent;
        LiveTwitchGameListActivity games = Robolectric.buildActivity(LiveTwitchGameListActivity.class, pickGame).setup().get();
        games.searchEditText.setText("ch");
        games.searchButton.performClick();
        // Search runs in the background; "ch" matches two games, and the server's order puts "Just
        // Chatting" first.
        waitFor(() -> games.games.size() == 2);
        assertEquals("Just Chatting", games.games.get(0).getName());
        // A RecyclerView creates no rows until it is measured and laid out; laying it out at
        // 1080x1920, the configured screen, makes row 1 exist so it can be tapped.
        games.recyclerView.measure(0, 0);
        games.recyclerView.layout(0, 0, 1080, 1920);
        games.recyclerView.getChildAt(1).performClick();
        assertTrue(games.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(games).getResultCode());

        // The pick is delivered back through the result intent; idle runs the posted UI update
        // that sets the text to the chosen game.
        shadowOf(start).receiveResult(pickGame, Activity.RESULT_OK, shadowOf(games).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Chess", start.gameTypeText.getText().toString());
        // Tapping the chosen game clears it.
        start.gameTypeText.performClick();
        assertNull(start.selectedGame);
        assertEquals(app.getString(R.string.id_tap_to_select_txt), start.gameTypeText.getText().toString());
    }

    @Test
    public void aStreamNeedsATitleAndAGameThenReachesTheIngestUntilStopped() throws Exception {
        LiveTwitchStartActivity start = streamScreen();
        start.startButton.performClick();
        // An empty title sets an error on the field and starts nothing.
        assertEquals(app.getString(R.string.enter_stream_title), start.titleEdit.getError().toString());
        start.titleEdit.setText("Chess night");
        start.startButton.performClick();
        assertEquals("Choose category where you would like to stream.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(start).getNextStartedActivity());
        // Reset so the later toast polls cannot match this earlier toast.
        ShadowToast.reset();

        LiveTwitchGameListActivity games = Robolectric.buildActivity(LiveTwitchGameListActivity.class).setup().get();
        games.searchEditText.setText("chess");
        games.searchButton.performClick();
        waitFor(() -> games.games.size() == 1);
        // Picks the game directly on the list screen, which sets its result intent without a
        // layout pass.
        games.pick(games.games.get(0));
        start.onActivityResult(7801, Activity.RESULT_OK, shadowOf(games).getResultIntent());
        start.startButton.performClick();
        // Starting updates the channel on the server off the main thread and then finishes, so the
        // test waits for the finish.
        waitFor(start::isFinishing);
        // The server records the title as the channel status and the chosen game's name as its
        // game.
        assertEquals("Chess night", twitch.twitchChannel.get("status"));
        assertEquals("Chess", twitch.twitchChannel.get("game"));
        Intent stream = shadowOf(start).getNextStartedActivity();
        // The url extra is the ingest path followed by the stream key the server handed out.
        assertEquals("rtmp://live-sin.twitch.tv/app/" + twitch.twitchChannel.get("stream_key"), stream.getStringExtra("url"));
        assertEquals("Twitch", stream.getStringExtra("Stream_type"));

        // rtmpDisplay is static; it is cleared so the instance checked at the end is the one this
        // screen creates.
        ActivityDisplayRtmp.rtmpDisplay = null;
        ActivityDisplayRtmp display = Robolectric.buildActivity(ActivityDisplayRtmp.class, stream).setup().get();
        // The first activity started for a result is the capture consent; answering OK with an
        // empty intent lets the stream begin.
        shadowOf(display).receiveResult(shadowOf(display).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        // accept blocks until the app connects; try-with-resources closes the test's end when the
        // block exits.
        try (Socket client = ingest.accept()) {
            waitFor(() -> app.getString(R.string.live_streaming_twitch_started).equals(toast()));
            // Once streaming starts, the screen sends the user to the home screen.
            assertTrue(shadowOf(display).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
            // The floating service's stop button.
            YoutubeAPI.getInstance().stopTwitchStream();
            // A read of -1 shows the app closed its side after the stop call.
            assertEquals(-1, client.getInputStream().read());
        }
        assertFalse(ActivityDisplayRtmp.rtmpDisplay.isStreaming());
    }

    @Test
    public void aStreamThatTwitchRefusesIsNotStarted() throws Exception {
        LiveTwitchStartActivity start = streamScreen();
        // With no valid tokens left, the server refuses the channel update.
        twitch.twitchTokens.clear();
        start.titleEdit.setText("Chess night");
        // Gson builds a Game with only its name set, skipping the list screen.
        start.selectedGame = new Gson().fromJson("{\"name\":\"Chess\"}", Game.class);
        start.startButton.performClick();
        // The button stays disabled while the request runs and is enabled again when it fails; the
        // screen neither finishes nor starts the stream.
        assertFalse(start.startButton.isEnabled());
        waitFor(start.startButton::isEnabled);
        assertFalse(start.isFinishing());
        assertNull(shadowOf(start).getNextStartedActivity());
    }

    @Test
    public void settingsChangeTheResolutionShareTheChannelAndLogOut() throws Exception {
        LiveTwitchStartActivity start = streamScreen();
        // The settings menu item starts LiveTwitchSettingsActivity; that intent is used to build
        // it.
        shadowOf(start).clickMenuItem(R.id.action_settings);
        LiveTwitchSettingsActivity settings = Robolectric.buildActivity(LiveTwitchSettingsActivity.class,
                shadowOf(start).getNextStartedActivity()).setup().get();
        assertEquals("standin_streamer", settings.nameText.getText().toString());

        settings.findViewById(R.id.id_live_twitch_resolution_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is shown through a fragment transaction, so idle has to run before it can be
        // found by the "resolution" tag.
        DialogFragment dialog = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("resolution");
        ListView list = dialog.getView().findViewById(R.id.list_items);
        // The adapter's row 4 is built directly rather than laid out, then clicked to select it.
        RadioButton row480 = (RadioButton) list.getAdapter().getView(4, null, list);
        assertEquals("854x480(30fps)", row480.getText().toString());
        row480.performClick();
        dialog.getView().findViewById(R.id.txt_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("854x480(30fps)", settings.resolutionText.getText().toString());
        // OK saves the row's resolution text and also stores its bitrate, "2500000", under
        // example_list_bitrate_twitch.
        assertEquals("2500000", android.preference.PreferenceManager.getDefaultSharedPreferences(app)
                .getString("example_list_bitrate_twitch", null));
        // Opened again and cancelled, it keeps the saved choice.
        settings.findViewById(R.id.id_live_twitch_resolution_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("resolution");
        dialog.getView().findViewById(R.id.txt_cancel).performClick();
        // Cancel leaves the saved choice unchanged.
        assertEquals("854x480(30fps)", PreferenceHelper.getInstance().getExampleListResolution(1074));

        settings.findViewById(R.id.id_live_twitch_share_stream).performClick();
        // Sharing goes through a chooser, so the send intent is read from EXTRA_INTENT; its text
        // holds the channel address with the profile name.
        Intent send = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://www.twitch.tv/standin_streamer"));

        // Logging out clears the token and the stored user info, then finishes.
        settings.findViewById(R.id.id_live_twitch_logout).performClick();
        assertEquals("", PreferenceHelper.getInstance().getAccessTokenTwitch());
        assertNull(PreferenceHelper.getInstance().getUserInfoTwitch());
        assertTrue(settings.isFinishing());
    }
}
