package com.evdefen.android.apps.evdefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ListView;

import com.evdefen.android.apps.evdefen.activity.BugContainerActivity;
import com.evdefen.android.apps.evdefen.activity.DashboardConfigActivity;
import com.evdefen.android.apps.evdefen.activity.EvdefenActivity;
import com.evdefen.android.apps.evdefen.activity.LoginActivity;
import com.evdefen.android.apps.evdefen.activity.SettingsActivity;
import com.evdefen.android.apps.evdefen.list.HomeItem;
import com.evdefen.android.apps.evdefen.service.SyncService;
import com.evdefen.android.apps.jira.lite.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J15 and J16: managing dashboard entries, and the settings screen. */
public class SettingsTest extends AppTest {
    /**
     * Id of the dashboard entry behind the "Assigned" row: a leading letter and then the query,
     * the same string SyncTest expects as that list's id.
     */
    private static final String ASSIGNED = "Uassignee=alice and resolution=unresolved order by updated desc";

    @Test
    public void dashboardEntryCanBeRemovedButNotEdited() throws Exception {
        startJira();
        loginAndSync();
        EvdefenActivity home = Robolectric.buildActivity(EvdefenActivity.class).setup().get();
        clickRow(home, "Assigned", true);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Edit", choice.getListView().getAdapter().getItem(0));
        // Item 0 is Edit: the configuration screen is started with the entry's id, then shows the
        // preview-over toast and finishes at once.
        choice.getListView().performItemClick(null, 0, 0);
        DashboardConfigActivity config = next(home, DashboardConfigActivity.class);
        assertEquals(ASSIGNED, config.getIntent().getStringExtra("id"));
        assertEquals("Sorry, preview is over. Please buy the full version to continue using this functionality.",
                ShadowToast.getTextOfLatestToast());
        assertTrue(config.isFinishing());

        // Item 1 of the same menu removes the entry; the checks cover both storage and the rows
        // the home screen now lists.
        clickRow(home, "Assigned", true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertFalse(EvdefenApp.sStorage.isDashboardEntry(ASSIGNED));
        for (Object row : items(home)) {
            assertFalse(row instanceof HomeItem && ASSIGNED.equals(((HomeItem) row).getId()));
        }

        // The filters list is opened directly with the "id" and "name" extras the screen reads;
        // clicking a filter there must start the configuration screen carrying that filter's name.
        BugContainerActivity filters = Robolectric.buildActivity(BugContainerActivity.class,
                new Intent().putExtra("id", "filters").putExtra("name", "Filters")).setup().get();
        clickRow(filters, "Alpha bugs", true);
        Intent manage = shadowOf(filters).getNextStartedActivity();
        assertEquals(DashboardConfigActivity.class.getName(), manage.getComponent().getClassName());
        assertEquals("Alpha bugs", manage.getStringExtra("name"));
    }

    /**
     * Clicks a settings row through the ListView as a user would, finding the adapter position
     * whose item is that very Preference object by identity; a key that is not in the shown list
     * fails the test instead of doing nothing.
     */
    private static Preference click(SettingsActivity settings, String key) {
        Preference preference = settings.findPreference(key);
        ListView list = settings.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, i);
                return preference;
            }
        }
        throw new AssertionError(key + " is not shown");
    }

    @Test
    public void settingsAreSavedWhereTheCodeReadsThem() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // A fresh settings screen, with no login, must show these two preferences disabled.
        assertFalse(settings.findPreference(Prefs.MAX_DOWNLOAD_LIMIT).isEnabled());
        assertFalse(settings.findPreference(Prefs.ENABLE_SIGNATURE).isEnabled());
        assertEquals("Evdefen Lite v1.0", settings.findPreference("version").getSummary().toString());

        ((ListPreference) settings.findPreference(Prefs.UPDATE_FREQUENCY)).setValue("180");
        // The new frequency of 180 is written through the preference itself, so rescheduling has
        // to read it back; 179 rather than 180 minutes leaves a minute of slack in the lower bound
        // on the alarm.
        long before = System.currentTimeMillis();
        SyncService.reschedule(true);
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        assertTrue(shadowOf(alarms).getNextScheduledAlarm().triggerAtTime >= before + 179 * 60000);

        ((CheckBoxPreference) settings.findPreference(Prefs.ENABLE_NOTIFICATIONS)).setChecked(false);
        // The read uses true as its default, so a value that was never saved fails the check just
        // like a true one.
        assertFalse(EvdefenApp.sSharedPrefs.getBoolean(Prefs.ENABLE_NOTIFICATIONS, true));

        click(settings, "about");
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.about_details), shadowOf(about).getMessage().toString());
        about.dismiss();

        // The login row must start LoginActivity rather than open a dialog.
        click(settings, "login");
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void syncWithNotificationsOffPostsNone() throws Exception {
        startJira();
        EvdefenApp.sSharedPrefs.edit().putBoolean(Prefs.ENABLE_NOTIFICATIONS, false).commit();
        loginAndSync();
        // A positive unread count shows the sync did find news, so the empty notification list
        // proves they were held back by the setting, not that there was nothing to report.
        assertTrue(EvdefenApp.sStorage.getUnreadCount().first > 0);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }
}
