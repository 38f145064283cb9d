package com.evdefen.android.apps.evdefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.evdefen.android.apps.evdefen.activity.EvdefenActivity;
import com.evdefen.android.apps.evdefen.client.JiraClient;
import com.evdefen.android.apps.evdefen.connect.RemoteException;
import com.evdefen.android.apps.evdefen.connect.XmlConnect;
import com.evdefen.android.apps.evdefen.list.HomeItem;
import com.evdefen.android.apps.evdefen.service.BootListener;
import com.evdefen.android.apps.evdefen.service.SyncService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;


/** J3, J17 and J18: sync against the stand-in, the boot restart, and the XML-RPC login. */
public class SyncTest extends AppTest {
    private static AlarmManager alarms() {
        return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void syncFillsStorageTellsTheScreenNotifiesAndReschedules() throws Exception {
        startJira();
        // The home activity is created before the sync so the test can later check that an open
        // screen heard the sync and reloaded.
        EvdefenActivity home = Robolectric.buildActivity(EvdefenActivity.class).setup().get();
        long before = System.currentTimeMillis();
        loginAndSync();

        assertNotNull(Prefs.getLastUpdated());
        assertEquals("[1: Blocker, 2: Critical, 3: Major, 4: Minor, 5: Trivial]", EvdefenApp.sStorage.retrievePriorities().toString());
        assertEquals("[F10300: My open issues, F10301: Alpha bugs]", EvdefenApp.sStorage.retrieveFilters().toString());
        assertEquals("[Alpha Project ( ABC ), Zulu Project ( XYZ )]", EvdefenApp.sStorage.retrieveProjects().toString());
        assertTrue(EvdefenApp.sStorage.retrieveUsers().contains("Bob Baker ( bob )"));
        assertEquals(1, EvdefenApp.sStorage.getCustomFields().size());
        // The dashboard list of alice's open issues, with the server's total beside it.
        String assigned = "Uassignee=alice and resolution=unresolved order by updated desc";
        // The server's total is stored apart from the rows, so both the total and the number of
        // stored rows are checked.
        assertEquals(4, EvdefenApp.sStorage.getListTotal(assigned));
        assertEquals(4, EvdefenApp.sStorage.retrieveIssueItems(assigned).size());
        // Comments, worklogs, links and time tracking of the stale issues.
        Quad<String, String, String, String> abc1 = EvdefenApp.sStorage.retrieveRemainingAndParentAndSubtasksAndLinks("ABC-1");
        assertEquals("Original Estimate - 1d\nTime Spent - 4h (50%)\nRemaining Estimate - 4h (50%)", abc1.first);
        assertEquals("ABC-2", abc1.fourth);
        assertEquals(3, EvdefenApp.sStorage.retrieveCommentAndWorklogItems("ABC-1", -1).size());
        // The second field of the result for ABC-6 must be ABC-2, the same key the fourth field of
        // ABC-1 holds.
        assertEquals("ABC-2", EvdefenApp.sStorage.retrieveRemainingAndParentAndSubtasksAndLinks("ABC-6").second);

        // The open screen heard the progress and reloaded its list.
        boolean listed = false;
        for (Object item : items(home)) {
            listed |= item instanceof HomeItem && ((HomeItem) item).getId().equals(assigned);
        }
        assertTrue(listed);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the first notification posted is read, and its ticker must give the unread count.
        assertEquals("6 unread issues", shadowOf(nm).getAllNotifications().get(0).tickerText.toString());
        ShadowAlarmManager.ScheduledAlarm next = shadowOf(alarms()).getNextScheduledAlarm();
        // With the default frequency of 60 minutes, the next run must be at least 59 minutes away,
        // a minute of slack below the full period.
        assertTrue(next.triggerAtTime >= before + 59 * 60000);
    }

    @Test
    public void syncAgainstAServerThatIsDownFailsAndRetriesSooner() throws Exception {
        startJira().stop();
        Robolectric.buildActivity(EvdefenActivity.class).setup();
        long before = System.currentTimeMillis();
        loginAndSync();

        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Update failed"));
        assertEquals(null, Prefs.getLastUpdated());
        ShadowAlarmManager.ScheduledAlarm next = shadowOf(alarms()).getNextScheduledAlarm();
        // A failed sync records no last-update time and must schedule its retry under 31 minutes
        // away, sooner than the usual 60.
        assertTrue(next.triggerAtTime < before + 31 * 60000);
    }

    @Test
    public void aListThatFailsAfterOthersSucceededIsSkipped() throws Exception {
        startJira();
        EvdefenApp.sStorage.populateDashboard("alice");
        // Four extra dashboard entries are added; the last, a query on nosuchfield, is the list
        // expected to fail after the three before it succeed, and the sync must still record its
        // time and keep the projects.
        for (String id : new String[] { "Jkey=ABC-1", "Jkey=ABC-2", "Jkey=XYZ-1", "Jnosuchfield=1" }) {
            EvdefenApp.sStorage.updateDashboardEntry(id, id, id, "filter");
        }
        loginAndSync();
        assertNotNull(Prefs.getLastUpdated());
        assertEquals("[Alpha Project ( ABC ), Zulu Project ( XYZ )]", EvdefenApp.sStorage.retrieveProjects().toString());
    }

    @Test
    public void bootRestartsTheSync() {
        // The receiver is called directly with the boot intent; getBooleanExtra defaults to true
        // here, so a started service without the manual extra fails the check as well as one with
        // manual set true.
        new BootListener().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
        assertFalse(started.getBooleanExtra("manual", true));
    }

    @Test
    public void xmlRpcLogsInAndRefusesAWrongPassword() throws Exception {
        startJira();
        JiraClient client = new JiraClient(new XmlConnect(jira.url()));
        assertTrue(client.login("alice", "secret"));
        // Only the token's length is fixed, 10 characters, so that is all the check reads.
        assertEquals(10, client.mAuth.length());
        try {
            // A new client is used so the wrong password is tried on its own login rather than
            // over the session just opened.
            new JiraClient(new XmlConnect(jira.url())).login("alice", "wrong");
            throw new AssertionError("logged in with a wrong password");
        } catch (RemoteException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("RemoteAuthenticationException"));
        }
    }
}
