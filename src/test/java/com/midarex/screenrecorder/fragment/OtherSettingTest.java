/*
 * Tests the other-settings tab of the settings screen: rating, share, privacy and help, the
 * feedback dialog, and the about, FAQ and website screens. Before each test, a StandInServer
 * starts on a free loopback port, its address goes into the mailgun.baseUrl system property, and
 * the static RetrofitClient instance is reset. The feedback requests are then sent to that server,
 * which records each message for checking. The After step stops the server and clears the
 * property, so the next test starts clean.
 */
package com.midarex.screenrecorder.fragment;

import static com.midarex.screenrecorder.fragment.VideoSettingTest.toast;
import static com.midarex.screenrecorder.fragment.VideoSettingTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gujjuscreenrecorder.R;
import com.midarex.screenrecorder.TestDevice;
import com.midarex.screenrecorder.activity.ActivityAboutUs;
import com.midarex.screenrecorder.activity.ActivityFAQ;
import com.midarex.screenrecorder.activity.ActivityHelp;
import com.midarex.screenrecorder.activity.ActivityPrivacyPolicy;
import com.midarex.screenrecorder.activity.ActivitySetting;
import com.midarex.screenrecorder.activity.ActivityWebsite;
import com.midarex.screenrecorder.alertdialog.CustomDialogFeedback;
import com.midarex.screenrecorder.mailgun.RetrofitClient;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Map;

import standin.StandInServer;

/** The other settings page, with feedback sent to the Mailgun stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class OtherSettingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Hosting activity, whose started intents the tests read.
     */
    private ActivitySetting settings;
    private FragmentOtherSetting page;
    /**
     * Records each feedback message received as a map of form fields.
     */
    private StandInServer mail;

    @Before
    public void openOtherSettings() throws Exception {
        TestDevice.freshPreferences();
        // Port 0 lets the system pick a free port, read back through port().
        mail = new StandInServer(0);
        System.setProperty("mailgun.baseUrl", "http://127.0.0.1:" + mail.port() + "/v3/YOUR_MAILGUN_DOMAIN/");
        // Resetting the static instance lets the base url set above take effect for the next
        // request.
        RetrofitClient.instance = null;

        settings = Robolectric.buildActivity(ActivitySetting.class).setup().get();
        // Tab 1 holds the other-settings fragment; idling commits it before the lookup.
        settings.tabLayout.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        page = (FragmentOtherSetting) settings.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FragmentOtherSetting).findFirst().get();
        assertEquals(View.GONE, page.aboutText.getVisibility());
    }

    @After
    public void stopServer() {
        mail.stop();
        System.clearProperty("mailgun.baseUrl");
    }

    /**
     * Next activity the settings screen started, or null if none.
     */
    private Intent started() {
        return shadowOf(settings).getNextStartedActivity();
    }

    /**
     * Taps rate-us and returns the rating dialog's content. It is a LinearLayout whose children
     * are the rating choices, addressed by index.
     */
    private LinearLayout openRating() {
        page.rateUsText.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return (LinearLayout) shadowOf(dialog).getView();
    }

    @Test
    public void aHighRatingOpensTheStorePageALowOneDoesNot() {
        // Child 1 closes the dialog and opens nothing. Child 4 opens the store page through a
        // market view intent.
        openRating().getChildAt(1).performClick();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(started());

        openRating().getChildAt(4).performClick();
        Intent store = started();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.gujjuscreenrecorder", store.getDataString());
    }

    @Test
    public void shareSendsTheStoreLinkThroughAChooser() {
        page.shareText.performClick();
        // Sharing goes through a chooser; the actual send intent is nested in its EXTRA_INTENT.
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(app.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)
                .contains("https://play.google.com/store/apps/details?id=com.gujjuscreenrecorder"));
    }

    @Test
    public void privacyPolicyPageAndHelpThatJustCloses() {
        page.privacyText.performClick();
        ActivityPrivacyPolicy privacy = Robolectric.buildActivity(ActivityPrivacyPolicy.class, started()).setup().get();
        WebView web = privacy.findViewById(R.id.webview);
        assertEquals("https://app.example/pages/privacy_policy.html", shadowOf(web).getLastLoadedUrl());

        page.helpText.performClick();
        Intent intent = started();
        // Help's done button only finishes the screen and starts nothing.
        ActivityHelp help = Robolectric.buildActivity(ActivityHelp.class, intent).setup().get();
        help.findViewById(R.id.btn_help_done).performClick();
        assertTrue(help.isFinishing());
        assertNull(shadowOf(help).getNextStartedActivity());
    }

    /**
     * The feedback dialog appears after a short delay; advancing the looper 230 ms lets it show
     * before the lookup by tag.
     */
    private CustomDialogFeedback openFeedback() {
        page.feedbackText.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(230));
        return (CustomDialogFeedback) settings.getSupportFragmentManager().findFragmentByTag("Feedback");
    }

    /**
     * Fills both fields and presses submit; callers check the toast that follows.
     */
    private void submit(CustomDialogFeedback dialog, String message, String email) {
        dialog.messageField.setText(message);
        dialog.emailField.setText(email);
        dialog.getView().findViewById(R.id.btn_submit).performClick();
    }

    @Test
    public void feedbackRefusesAnEmptyMessageABadEmailAndNoNetwork() {
        CustomDialogFeedback dialog = openFeedback();
        // The checks run in order: an empty message fails first, then an empty email, then
        // "user@mail", which has no dot after the @. Each failure shows its own toast and sends
        // nothing.
        submit(dialog, "", "user@mail.example");
        assertEquals(app.getString(R.string.id_enter_valid_msg_error), toast());
        submit(dialog, "Great app", "");
        assertEquals(app.getString(R.string.enter_email), toast());
        submit(dialog, "Great app", "user@mail");
        assertEquals(app.getString(R.string.enter_email), toast());

        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, a valid form is still refused. The dialog stays open and the
        // server receives nothing.
        shadowOf(network).setActiveNetworkInfo(null);
        submit(dialog, "Great app", "user@mail.example");
        assertEquals(app.getString(R.string.no_internet_connection), toast());
        assertTrue(dialog.isAdded());
        assertTrue(mail.messages.isEmpty());
    }

    @Test
    public void feedbackIsDeliveredToTheMailService() throws Exception {
        CustomDialogFeedback dialog = openFeedback();
        ((android.widget.Spinner) dialog.getView().findViewById(R.id.spinner_feedback_titles)).setSelection(1);
        submit(dialog, "Great app", "user@mail.example");
        String thanks = app.getString(R.string.feedback_submitt_successfully);
        // The send runs asynchronously, so the test waits for the success toast before checking
        // the dialog and the server.
        waitFor(() -> thanks.equals(toast()));
        assertFalse(dialog.isAdded());

        assertEquals(1, mail.messages.size());
        Map<String, String> sent = mail.messages.get(0);
        assertEquals("user@mail.example", sent.get("from"));
        assertEquals("support@app.example", sent.get("to"));
        assertEquals("ScreenRecord Feedback", sent.get("subject"));
        assertEquals("Great app\n\nBug report", sent.get("text"));
        // The domain the server records matches the path segment after /v3/ in the base url.
        assertEquals("YOUR_MAILGUN_DOMAIN", sent.get("domain"));
    }

    @Test
    public void feedbackThatCannotReachTheServiceIsReported() throws Exception {
        // The server is stopped, and a bound socket with backlog 1 that never accepts takes its
        // place. A connection can queue there, but no reply ever comes, so the request hangs.
        mail.stop();
        // Closed while the request waits: the failure that follows has nothing left to report to.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("mailgun.baseUrl", "http://127.0.0.1:" + silent.getLocalPort() + "/v3/YOUR_MAILGUN_DOMAIN/");
            RetrofitClient.instance = null;
            CustomDialogFeedback closed = openFeedback();
            submit(closed, "Great app", "user@mail.example");
            // The dialog is closed while the request hangs. When the try block closes the socket,
            // the call fails with no dialog left to report to.
            closed.getView().findViewById(R.id.img_close_dialog).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Waits until the client's dispatcher has no running calls, then idles the looper so any
        // callback they posted runs. Only then can the absence of a toast be trusted.
        Dispatcher calls = ((OkHttpClient) RetrofitClient.getInstance().retrofit.callFactory()).dispatcher();
        waitFor(() -> calls.runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(toast());

        // The base url still names the closed port, so this send fails outright, shows the failure
        // toast and dismisses the dialog.
        CustomDialogFeedback dialog = openFeedback();
        submit(dialog, "Great app", "user@mail.example");
        String failed = app.getString(R.string.failed_to_submit_feedback);
        waitFor(() -> failed.equals(toast()));
        assertFalse(dialog.isAdded());
    }

    @Test
    public void aboutFaqAndWebsiteOpenWhenStarted() {
        ActivityAboutUs about = Robolectric.buildActivity(ActivityAboutUs.class).setup().get();
        // The version label is expected to read 1.0, and the web icon opens the site URL as a view
        // intent.
        assertEquals("1.0", ((TextView) about.findViewById(R.id.txt_versionno)).getText().toString());
        about.findViewById(R.id.img_web).performClick();
        assertEquals("https://recorder.example/", shadowOf(about).getNextStartedActivity().getDataString());

        ActivityFAQ faq = Robolectric.buildActivity(ActivityFAQ.class).setup().get();
        assertEquals(app.getString(R.string.faq), faq.titleView.getText().toString());
        assertEquals("https://app.example/pages/faq.html", shadowOf(faq.webView).getLastLoadedUrl());

        ActivityWebsite website = Robolectric.buildActivity(ActivityWebsite.class).setup().get();
        assertEquals(app.getString(R.string.website), website.titleView.getText().toString());
        assertEquals("https://www.app-website.example/", shadowOf(website.webView).getLastLoadedUrl());
    }
}
