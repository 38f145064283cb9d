package com.evdefen.android.apps.evdefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.evdefen.android.apps.evdefen.activity.LoginActivity;
import com.evdefen.android.apps.jira.lite.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** J2: the login screen finds the dashboard, logs in over SOAP and stores the verified settings. */
public class LoginTest extends AppTest {
    private LoginActivity login(String server, String username, String password) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.server)).setText(server);
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.ok).performClick();
        // Either condition ends the wait: the activity finishing means the login went through, and
        // an enabled cancel button is taken as the end of a refused attempt, so a failed login
        // does not stall until the wait gives up; the caller then asserts which of the two
        // happened.
        waitFor("the login", () -> login.isFinishing() || login.findViewById(R.id.cancel).isEnabled());
        return login;
    }

    @Test
    public void rightPasswordStoresVerifiedSettings() throws Exception {
        startJira();
        // The name is typed with a capital and a trailing space, while the assertions below expect
        // "alice", so the screen must trim and lowercase it before saving it and the stored user.
        LoginActivity login = login(jira.url(), "Alice ", "secret");
        assertTrue(login.isFinishing());
        assertTrue(EvdefenApp.sSharedPrefs.getBoolean(Prefs.VERIFIED_SETTINGS, false));
        assertEquals("alice", Prefs.getUsername());
        assertEquals(jira.url(), Prefs.getServer());
        assertEquals("[Me ( alice )]", EvdefenApp.sStorage.retrieveUsers().toString());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        startJira();
        LoginActivity login = login(jira.url(), "alice", "wrong");
        assertFalse(login.isFinishing());
        assertEquals("Failed: Invalid username or password!", ShadowToast.getTextOfLatestToast());
        assertFalse(EvdefenApp.sSharedPrefs.getBoolean(Prefs.VERIFIED_SETTINGS, false));
    }

    @Test
    public void urlWithoutDashboardStoresNothing() throws Exception {
        startJira();
        // A path under the server where no dashboard is found must make the login fail before any
        // setting is written, which is why the stored server is still the empty default.
        LoginActivity login = login(jira.url() + "wiki/", "alice", "secret");
        assertFalse(login.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Failed: "));
        assertEquals("", Prefs.getServer());
    }

    @Test
    public void cancelWhileUnverifiedExplains() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.cancel).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Settings > Login details"));
        assertTrue(login.isFinishing());
    }
}
