/*
 * Robolectric tests of HomeScreen, reached through the real login flow. Each test logs in against
 * the Harness's local queue server and picks a subpoint dialog item, then checks what the screen
 * shows, speaks and starts. Tests change server state through harness.server (its data object and
 * recordCall) and deliver pushes with Harness.push. Network replies are not ready when a call
 * returns, so each check first polls with Harness.waitFor until the screen has caught up.
 */
package com.dorvetor.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextClock;
import android.widget.TextView;

import com.dorvetor.display.Firebase.FireBaseInstance;
import com.dorvetor.display.Utils.Globals;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * INDONESIAN and ENGLISH are positions in the speaking-language spinner. ALL, PENDAFTARAN and
     * APOTEK are positions in the subpoint dialog, whose order LoginTest checks as All,
     * Pendaftaran, Apotek. The tests also pass PENDAFTARAN and APOTEK to recordCall as idsubpoint,
     * so they rely on each item's position matching its subpoint id.
     */
    private static final int INDONESIAN = 0, ENGLISH = 1, ALL = 0, PENDAFTARAN = 1, APOTEK = 2;
    /**
     * Gives each test a fresh server and points NetworkUtils.API_URL and Globals.APIURL at it, so
     * data edits never leak between tests.
     */
    @Rule
    public final Harness harness = new Harness();

    @Test
    public void showsThePointAndItsCurrentCall() throws Exception {
        HomeScreen home = Harness.home(INDONESIAN, ALL).get();
        // The logo is fetched from the URL the server builds from base() plus the point's logo
        // path, so its drawable arrives last and is waited for before the texts are checked.
        Harness.waitFor(() -> ((ImageView) home.findViewById(R.id.ivLogoHomeScreen)).getDrawable() != null);
        assertEquals("Klinik Sehat", Harness.text(home, R.id.tvPointNameHomeScreen));
        assertEquals("Jl. Merdeka 10, Jakarta Telp.021-5550101", Harness.text(home, R.id.tvPointAddressHomeScreen));
        assertEquals("www.kliniksehat.example", Harness.text(home, R.id.tvPointAddressWeb));
        assertEquals("DORVETOR.COM Ver. 1.4", Harness.text(home, R.id.txtVersi));
        assertTrue(Harness.text(home, R.id.tvTodayDate).startsWith("Today "));
        // The clock is expected on a fixed GMT+8 zone, whatever the test machine's zone is.
        assertEquals("GMT+8", ((TextClock) home.findViewById(R.id.tvTodayHomeScreen)).getTimeZone());
        // With ALL, the displayed call is the point's latest call overall: its code and number are
        // joined by a space, giving "A 7" from the data file.
        Harness.waitFor(() -> Harness.text(home, R.id.txtNomor).equals("A 7"));
        assertEquals("1", Harness.text(home, R.id.txtKonter));
        // The served version is the installed one: no update dialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void subpointWithoutCallsShowsZeros() throws Exception {
        // Apotek has no recorded calls, so the server finds no match and answers 404 with an empty
        // body; the screen then shows "00" for both number and counter.
        HomeScreen home = Harness.home(INDONESIAN, APOTEK).get();
        Harness.waitFor(() -> Harness.text(home, R.id.txtNomor).equals("00"));
        assertEquals("00", Harness.text(home, R.id.txtKonter));
    }

    @Test
    public void openedWithoutExtrasAlertsAndGoesOn() throws Exception {
        // No login runs here, so the point id is set by hand; HomeScreen must still load that
        // point after alerting that the extras are missing.
        Globals.IDPOINT = "1";
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(home.getString(R.string.an_error_occurred), message.getText().toString());
        Harness.waitFor(() -> Harness.text(home, R.id.tvPointNameHomeScreen).equals("Klinik Sehat"));
    }

    @Test
    public void anotherServedVersionAsksForTheUpdate() throws Exception {
        // The server sends data's "version" as "tampilan" for action versi1; 1.5 differs from the
        // installed 1.4, which triggers the update dialog.
        harness.server.data.addProperty("version", "1.5");
        HomeScreen home = Harness.home(INDONESIAN, ALL).get();
        Harness.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog must not be cancelable, so the only way out is the update button.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(home.getString(R.string.please_update_to_keep_using),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // The positive button must open the app's Play Store page by package name.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=com.dorvetor.display", store.getDataString());
    }

    @Test
    public void allSubpointsDisplayAnnouncesEachCallWhileResumed() throws Exception {
        // Registers id-ID with the shadow so the Indonesian voice counts as available; the ENGLISH
        // test below relies on the opposite case.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("id", "ID"));
        ActivityController<HomeScreen> controller = Harness.home(INDONESIAN, ALL);
        HomeScreen home = controller.get();
        Harness.waitFor(() -> Harness.text(home, R.id.txtNomor).equals("A 7"));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The test fires the init callback itself with SUCCESS so that speech is set up before the
        // pushed call arrives.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        // A call at another subpoint (Apotek, counter 2) must still be shown and spoken on an ALL
        // display.
        harness.server.recordCall("1", APOTEK, "B", "3", "2");
        Harness.push("1");
        Harness.waitFor(() -> Harness.text(home, R.id.txtNomor).equals("B 3"));
        assertEquals("2", Harness.text(home, R.id.txtKonter));
        // The messaging service logs the push data map under this tag, so "{idpoint=1}" proves the
        // push reached it.
        assertEquals("{idpoint=1}", ShadowLog.getLogsForTag("onBroadcastReceived").get(0).msg);
        assertEquals("Nomor antrean, , B 3 , , silakan menuju loket,  2", shadowOf(tts).getLastSpokenText());

        // Once paused, a push must cause no new request; the served count is the measure.
        controller.pause();
        int served = harness.server.served.size();
        harness.server.recordCall("1", APOTEK, "B", "4", "2");
        Harness.push("1");
        // Nothing visible changes when the screen is right, so the test waits out 500 ms and then
        // compares request counts.
        long later = System.currentTimeMillis() + 500;
        Harness.waitFor(() -> System.currentTimeMillis() > later);
        assertEquals(served, harness.server.served.size());
    }

    @Test
    public void subpointDisplayUpdatesSilentlyForItsOwnCallsOnly() throws Exception {
        // The Pendaftaran display starts on A 7, the latest Pendaftaran call in the data file.
        HomeScreen home = Harness.home(INDONESIAN, PENDAFTARAN).get();
        Harness.waitFor(() -> Harness.text(home, R.id.txtNomor).equals("A 7"));

        harness.server.recordCall("1", APOTEK, "B", "3", "2");
        Harness.push("1");
        // A call for Apotek must be skipped: the screen logs "not refreshing" and keeps A 7.
        Harness.waitFor(() -> ShadowLog.getLogsForTag("HomeScreen").stream().anyMatch(log -> log.msg.contains("not refreshing")));
        assertEquals("A 7", Harness.text(home, R.id.txtNomor));

        harness.server.recordCall("1", PENDAFTARAN, "A", "8", "1");
        Harness.push("1");
        Harness.waitFor(() -> Harness.text(home, R.id.txtNomor).equals("A 8"));
        // A single-subpoint display updates without speaking, so no text was ever spoken.
        assertNull(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void missingSpeakingLanguageOffersItsDownload() throws Exception {
        // en-US is never registered with the shadow, so init success finds the English voice
        // missing and shows the download offer.
        HomeScreen home = Harness.home(ENGLISH, ALL).get();
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(home).getNextStartedActivity().getAction());
    }

    @Test
    public void pointTopicIsSubscribedWhileShownAndTokenIsLogged() throws Exception {
        // The topic is the point id "1"; it must be subscribed while the screen lives and gone
        // once it is destroyed.
        ActivityController<HomeScreen> controller = Harness.home(INDONESIAN, ALL);
        Harness.waitFor(() -> FirebaseMessaging.getInstance().getSubscribedTopics().contains("1"));
        controller.pause().stop().destroy();
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("1"));

        // The token service must log the current instance token under this tag when the token
        // refreshes.
        Robolectric.setupService(FireBaseInstance.class).onTokenRefresh();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), ShadowLog.getLogsForTag("New Token : ").get(0).msg);
    }
}
