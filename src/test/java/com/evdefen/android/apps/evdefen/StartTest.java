package com.evdefen.android.apps.evdefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.evdefen.android.apps.evdefen.activity.EvdefenActivity;
import com.evdefen.android.apps.evdefen.activity.LoginActivity;
import com.evdefen.android.apps.jira.lite.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** J1: the first start welcomes, informs and asks for the login; a verified start shows home. */
public class StartTest extends AppTest {
    @Test
    public void freshInstallWelcomesThenAsksForLogin() {
        EvdefenActivity home = Robolectric.buildActivity(EvdefenActivity.class).setup().get();
        AlertDialog welcome = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(home.getString(R.string.welcome_details), shadowOf(welcome).getMessage().toString());

        welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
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
        ListView list = home.findViewById(R.id.list);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof com.evdefen.android.apps.evdefen.list.HomeItem) {
                rows.append(((com.evdefen.android.apps.evdefen.list.HomeItem) item).getName()).append('|');
            }
        }
        assertTrue(rows.toString(), rows.toString().contains("Create Issue|"));
        assertTrue(rows.toString(), rows.toString().contains("Projects|"));
        assertEquals(null, shadowOf(home).getNextStartedActivity() == null ? null
                : shadowOf(home).getNextStartedActivity().getComponent().getClassName().equals(LoginActivity.class.getName()) ? "login" : null);
    }
}
