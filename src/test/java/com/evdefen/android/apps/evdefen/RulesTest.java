package com.evdefen.android.apps.evdefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evdefen.android.apps.evdefen.client.AbstractClient;
import com.evdefen.android.apps.evdefen.client.JiraClient;
import com.evdefen.android.apps.evdefen.connect.NoSuchOperationException;
import com.evdefen.android.apps.evdefen.connect.RemoteException;
import com.evdefen.android.apps.evdefen.connect.SoapConnect;

import org.junit.Test;

import java.util.Calendar;

/** The rules the jobs rest on: re-login after a lost session, unknown ops, staleness. */
public class RulesTest extends AppTest {
    @Test
    public void lostSessionLogsInAgainOnce() throws Exception {
        startJira();
        EvdefenApp.sSharedPrefs.edit().putBoolean(Prefs.FIRST_RUN_V5, false).commit();
        Prefs.setVerifiedSettings("alice", "secret", jira.url());
        AbstractClient stale = Updater.getConnectedClient(jira.url(), "alice", "secret");
        // Overwriting the token gives the client a session the server will reject, without waiting
        // for a real one to expire.
        stale.mAuth = "expired";
        Updater.setClient(stale);
        // With the last argument true the download must recover from the rejected token and return
        // "2", the count of the two projects the sync test also finds in the seed.
        assertEquals("2", Updater.download(Updater.UpdaterType.CONTAINER_LIST, "projects", null, true));

        // Setting the stale client again brings back the rejected token; with the last argument
        // false the authentication failure must reach the caller as a RemoteException.
        Updater.setClient(stale);
        try {
            Updater.download(Updater.UpdaterType.CONTAINER_LIST, "filters", null, false);
            throw new AssertionError("a lost session without a retry went through");
        } catch (RemoteException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("RemoteAuthenticationException"));
        }
    }

    @Test
    public void opTheServerLacksIsRefusedThenRemembered() throws Exception {
        startJira();
        JiraClient client = new JiraClient(new SoapConnect(jira.url()));
        client.login("alice", "secret");
        // The loop runs twice and stops the server after the first pass, so the second refusal
        // cannot come from the server at all: the client must have remembered that the operation
        // is missing.
        for (int i = 0; i < 2; i++) {
            try {
                client.mConnect.doIt("getSecurityLevelz", new String[] { "token" }, new Object[] { client.mAuth });
                throw new AssertionError("an unknown op went through");
            } catch (NoSuchOperationException e) {
                assertTrue(e.getMessage().startsWith("getSecurityLevelz not supported"));
            }
            jira.stop();
        }
    }

    /**
     * The Date constructor counts years from 1900 and months from 0, so 110 and 6 are the year and
     * the month "Jul" written in the string, and the expected value is built in local time like
     * the result.
     */
    @Test
    public void lastDateRecoveryReadsTheYearAtTheEnd() {
        // Read as local time, the zone ignored.
        assertEquals(new java.util.Date(110, 6, 23, 14, 43, 17), StringUtils.recoverDate("Fri Jul 23 14:43:17 GMT+00:00 2010"));
    }

    @Test
    public void stalenessRules() {
        Calendar now = Calendar.getInstance();
        Calendar hourAgo = (Calendar) now.clone();
        // 61 minutes is past one update period of 60 but short of two, so the first assertion
        // requires the list to still count as fresh.
        hourAgo.add(Calendar.MINUTE, -61);
        // Issue lists go stale after twice the update frequency (60 minutes by default).
        assertFalse(Updater.isUpdateRequired(now, hourAgo, Updater.UpdaterType.ISSUE_LIST, "Jkey=ABC-1", false));
        // Another 60 minutes makes it 121 minutes old, past the 120-minute limit of twice the
        // default frequency, so an update is now required.
        hourAgo.add(Calendar.MINUTE, -60);
        assertTrue(Updater.isUpdateRequired(now, hourAgo, Updater.UpdaterType.ISSUE_LIST, "Jkey=ABC-1", false));
        // Local lists, users and quick lists never download; comments only when asked.
        assertFalse(Updater.isUpdateRequired(now, null, Updater.UpdaterType.ISSUE_LIST, "star", true));
        assertFalse(Updater.isUpdateRequired(now, null, Updater.UpdaterType.CONTAINER_LIST, "quickPABC", true));
        assertFalse(Updater.isUpdateRequired(now, null, Updater.UpdaterType.COMMENT_WORKLOG_LIST, "ABC-1", false));
        assertTrue(Updater.isUpdateRequired(now, null, Updater.UpdaterType.COMMENT_WORKLOG_LIST, "ABC-1", true));
        // Projects keep for eight weeks.
        Calendar weeksAgo = (Calendar) now.clone();
        // 50 days is under the eight weeks (56 days) that projects keep, yet filters of the same
        // age need an update, so each container list has its own limit.
        weeksAgo.add(Calendar.DAY_OF_YEAR, -50);
        assertFalse(Updater.isUpdateRequired(now, weeksAgo, Updater.UpdaterType.CONTAINER_LIST, "projects", false));
        assertTrue(Updater.isUpdateRequired(now, weeksAgo, Updater.UpdaterType.CONTAINER_LIST, "filters", false));
    }
}
