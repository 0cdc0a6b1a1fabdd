/*
 * Each optional stage runs only when its property is set and returns early otherwise. A run
 * without -Demail therefore only prints the launcher screen. The stages chain on the logged-in
 * Login, so choose and call need email first.
 */
package com.dorvetor.display;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.speech.tts.TextToSpeech;

import com.dorvetor.display.Utils.Globals;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as a launcher does, with the queue-service stand-in running, and prints what shows.
 * Optional steps, as a user takes them: -Demail= -Dpassword= [-Dlanguage=0|1|2] logs in,
 * -Dchoose=N picks item N of the subpoint dialog, -Dcall=SUBPOINT,CODE,NUMBER,COUNTER records a new
 * call at the point's counter and pushes it. The README has the command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Rule
    public final Harness harness = new Harness();

    @Test
    public void start() throws Exception {
        Activity screen = Harness.launch();
        System.out.println("Showing: " + screen.getClass().getSimpleName());
        if (System.getProperty("email") == null) {
            return;
        }
        // A missing password becomes empty and a missing language becomes position 0.
        Login login = Harness.logIn(System.getProperty("email"), System.getProperty("password", ""), Integer.getInteger("language", 0));
        String choose = login.getString(R.string.choose_what_to_display);
        // Waits for whichever comes first, a toast from a failed login or the subpoint dialog; a
        // toast ends the run after printing it.
        Harness.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                || choose.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        AlertDialog dialog = Harness.subpointDialog(login);
        System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " " + Arrays.toString(shadowOf(dialog).getItems()));
        if (System.getProperty("choose") == null) {
            return;
        }
        // Registers both voices so that either Indonesian or US English speech can go ahead.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("id", "ID"));
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        HomeScreen home = Harness.choose(login, Integer.getInteger("choose")).get();
        // The init callback is fired by hand with SUCCESS, so the speech setup runs before the
        // page is read.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Prints only once both the point name and the call number have arrived.
        Harness.waitFor(() -> !Harness.text(home, R.id.tvPointNameHomeScreen).isEmpty() && !Harness.text(home, R.id.txtNomor).isEmpty());
        show(home);
        if (System.getProperty("call") != null) {
            // Expects four parts, SUBPOINT,CODE,NUMBER,COUNTER; SUBPOINT must parse as an int id.
            String[] call = System.getProperty("call").split(",");
            harness.server.recordCall(Globals.IDPOINT, Integer.parseInt(call[0]), call[1], call[2], call[3]);
            Harness.push(Globals.IDPOINT);
            // Waits a fixed 1.5 s instead of a condition: a display for another subpoint does not
            // change, so there may be nothing to wait for.
            long shown = System.currentTimeMillis() + 1500;
            Harness.waitFor(() -> System.currentTimeMillis() > shown);
            show(home);
            // Prints null when nothing was spoken, for example on a single-subpoint display.
            System.out.println("Spoken: " + shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        }
    }

    private static void show(HomeScreen home) {
        System.out.println("Showing: HomeScreen | " + Harness.text(home, R.id.tvPointNameHomeScreen)
                + " | " + Harness.text(home, R.id.tvPointAddressHomeScreen) + " | " + Harness.text(home, R.id.tvPointAddressWeb)
                + " | " + Harness.text(home, R.id.txtVersi) + " | counter " + Harness.text(home, R.id.txtKonter)
                + " | number " + Harness.text(home, R.id.txtNomor));
    }
}
