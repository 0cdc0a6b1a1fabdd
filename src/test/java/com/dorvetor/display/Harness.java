package com.dorvetor.display;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorvetor.display.Firebase.FirebaseMessagingSrvc;
import com.dorvetor.display.Networking.NetworkUtils;
import com.dorvetor.display.Utils.Globals;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import queueservice.QueueServer;

/** Runs the app under Robolectric against the queue-service stand-in on 127.0.0.1, fresh for each test. */
class Harness extends ExternalResource {
    QueueServer server;

    @Override
    protected void before() throws IOException {
        server = new QueueServer(QueueServer.DATA);
        NetworkUtils.API_URL = server.base() + "APIs/";
        Globals.APIURL = server.base() + "android";
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Opens the manifest's launcher activity, as a launcher does. */
    static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Fills in the launcher's Login, picks the speaking language and presses the button. */
    static Login logIn(String email, String password, int language) throws Exception {
        Login login = (Login) launch();
        ((TextInputLayout) login.findViewById(R.id.txtEmailLogin)).getEditText().setText(email);
        ((TextInputLayout) login.findViewById(R.id.txtPasswordLogin)).getEditText().setText(password);
        ((Spinner) login.findViewById(R.id.spSpeakingLanguage)).setSelection(language);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        login.findViewById(R.id.btnLoginLogin).performClick();
        return login;
    }

    static AlertDialog subpointDialog(Login login) throws InterruptedException {
        String title = login.getString(R.string.choose_what_to_display);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Logs in with the data file's active account, picks an item of the subpoint dialog, and opens HomeScreen. */
    static ActivityController<HomeScreen> home(int language, int item) throws Exception {
        return choose(logIn("klinik@example.com", "rahasia", language), item);
    }

    /** Picks an item of Login's subpoint dialog and opens the HomeScreen that Login starts. */
    static ActivityController<HomeScreen> choose(Login login, int item) throws InterruptedException {
        shadowOf(subpointDialog(login)).clickOnItem(item);
        return Robolectric.buildActivity(HomeScreen.class, shadowOf(login).getNextStartedActivity()).setup();
    }

    /** Hands a push message to the app's messaging service, as Firebase does. */
    static void push(String idpoint) {
        Robolectric.setupService(FirebaseMessagingSrvc.class)
                .onMessageReceived(new RemoteMessage(Collections.singletonMap("idpoint", idpoint)));
    }

    /** Runs the main looper, its clock going with real time, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
