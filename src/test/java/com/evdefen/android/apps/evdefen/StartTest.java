/*
 * Checks the two ways the home activity can start. On a fresh install it shows the welcome text,
 * then after confirmation the info text, and launches the login screen; when the preferences hold
 * a verified login and the first-run flag is off, it lists home rows including Create Issue and
 * Projects and starts no other activity.
 */
package com.evdefen.android.apps.evdefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.evdefen.android.apps.evdefen.activity.EvdefenActivity;
import com.evdefen.android.apps.evdefen.activity.LoginActivity;
import com.evdefen.android.apps.evdefen.list.HomeItem;
import com.evdefen.android.apps.jira.lite.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** J1: the first start welcomes, informs and asks for the login; a verified start shows home. */
public class StartTest extends AppTest {
    @Test
    public void freshInstallWelcomesThenAsksForLogin() {
        EvdefenActivity home = Robolectric.buildActivity(EvdefenActivity.class).setup().get();
        // The welcome comes first; the Lite upgrade prompt may follow it.
        AlertDialog welcome = (AlertDialog) ShadowAlertDialog.getShownDialogs().get(0);
        assertEquals(home.getString(R.string.welcome_details), shadowOf(welcome).getMessage().toString());

        welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click posts its work to the main looper; idling the looper runs it, so the info
        // dialog has been shown before it is read.
        ShadowLooper.idleMainLooper();
        AlertDialog info = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(home.getString(R.string.info_details), shadowOf(info).getMessage().toString());
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void verifiedStartShowsHomeList() {
        EvdefenApp.sSharedPrefs.edit().putBoolean(Prefs.FIRST_RUN_V5, false).commit();
        Prefs.setVerifiedSettings("alice", "secret", "http://127.0.0.1:1/");
        EvdefenActivity home = Robolectric.buildActivity(EvdefenActivity.class).setup().get();
        StringBuilder rows = new StringBuilder();
        for (Object item : items(home)) {
            if (item instanceof HomeItem) {
                rows.append(((HomeItem) item).getName()).append('|');
            }
        }
        assertTrue(rows.toString(), rows.toString().contains("Create Issue|"));
        assertTrue(rows.toString(), rows.toString().contains("Projects|"));
        // A null next activity shows that home sent the user neither to the login nor anywhere
        // else.
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }
}
