/*
 * Robolectric tests of the launcher Login screen against the Harness's local queue server. They
 * cover field validation before any request and the form saved for the next start. They also cover
 * the toast shown for each way a login can fail, and the subpoint dialog whose choice starts
 * HomeScreen with the chosen extras.
 */
package com.dorvetor.display;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.widget.Spinner;

import com.dorvetor.display.Utils.Globals;

import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Rule
    public final Harness harness = new Harness();

    @Test
    public void startActivatesRemoteConfigAndOpensLogin() throws Exception {
        // The manifest's launcher must be Login; the app start fetches and activates remote config
        // and logs the result under tag "App".
        assertTrue(Harness.launch() instanceof Login);
        Harness.waitFor(() -> ShadowLog.getLogsForTag("App").stream()
                .anyMatch(log -> log.msg.equals("remote config is fetched.")));
    }

    @Test
    public void loginSavesPointAndFormForTheNextStart() throws Exception {
        // Login counts as done once the subpoint dialog shows, and by then IDPOINT holds the
        // idpoint from the login reply.
        Harness.subpointDialog(Harness.logIn("klinik@example.com", "rahasia", 1));
        assertEquals("1", Globals.IDPOINT);

        // A second launch in the same test must restore email, password and spinner position from
        // the saved preferences.
        Login next = (Login) Harness.launch();
        assertEquals("klinik@example.com", field(next, R.id.txtEmailLogin).getEditText().getText().toString());
        assertEquals("rahasia", field(next, R.id.txtPasswordLogin).getEditText().getText().toString());
        assertEquals(1, ((Spinner) next.findViewById(R.id.spSpeakingLanguage)).getSelectedItemPosition());
    }

    @Test
    public void invalidFieldsAreMarkedWithoutARequest() throws Exception {
        Login empty = Harness.logIn("", "", 0);
        // The email error only has to contain the message, while the password error must match it
        // exactly.
        assertTrue(String.valueOf(field(empty, R.id.txtEmailLogin).getEditText().getError()).contains("Please fill in this field"));
        assertEquals("Please fill in this field", String.valueOf(field(empty, R.id.txtPasswordLogin).getEditText().getError()));

        Login malformed = Harness.logIn("klinik.example.com", "rahasia", 0);
        assertEquals("Invalid email address", String.valueOf(field(malformed, R.id.txtEmailLogin).getEditText().getError()));
        // Neither the empty nor the malformed attempt may reach the server.
        assertTrue(harness.server.served.isEmpty());
    }

    @Test
    public void failedLoginsShowTheirMessage() throws Exception {
        // Traced through the server: a wrong password gives 404, and an inactive account gives
        // 302.
        expectToast("klinik@example.com", "salah", R.string.login_mismatch);
        expectToast("bank@example.com", "rahasia", R.string.account_not_active);
        // Without "active", the server's getAsBoolean throws and it answers 500. After stop(),
        // nothing answers at all, which must show the connection error.
        harness.server.data.getAsJsonArray("points").get(0).getAsJsonObject().remove("active");
        expectToast("klinik@example.com", "rahasia", R.string.an_error_occurred);
        harness.server.stop();
        expectToast("klinik@example.com", "rahasia", R.string.error_connection);
    }

    @Test
    public void choosingASubpointOpensHomeScreenForIt() throws Exception {
        Login login = Harness.logIn("klinik@example.com", "rahasia", 0);
        // The dialog lists "All" followed by the point's subpoint names.
        assertArrayEquals(new CharSequence[]{"All", "Pendaftaran", "Apotek"}, shadowOf(Harness.subpointDialog(login)).getItems());

        shadowOf(Harness.subpointDialog(login)).clickOnItem(2);
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(HomeScreen.class.getName(), intent.getComponent().getClassName());
        // Language position 0 must turn into type 0 and locale id-ID, and item 2 into display 2.
        assertEquals(0, intent.getIntExtra("type", -1));
        assertEquals(new Locale("id", "ID"), intent.getSerializableExtra("locale"));
        assertEquals(2, intent.getIntExtra("display", -1));
    }

    private void expectToast(String email, String password, int message) throws Exception {
        Login login = Harness.logIn(email, password, 0);
        // Polls until the latest toast shows the expected string, since the reply comes back
        // asynchronously.
        Harness.waitFor(() -> login.getString(message).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static TextInputLayout field(Login login, int id) {
        return login.findViewById(id);
    }
}
