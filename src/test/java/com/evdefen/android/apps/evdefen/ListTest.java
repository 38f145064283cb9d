/*
 * Opens BugListActivity for a "recently updated" query on project ABC and checks its rows, header
 * and menu. The RECENT id serves as the intent extra, the storage key and part of the last-updated
 * preference key. One test checks the download limit: 5 of 7 issues are stored, with a footer row
 * offering the rest that the Lite build refuses. The other test stars a row, marks the list read,
 * shows the query, forces a refresh and opens DashboardConfigActivity for this list.
 */
package com.evdefen.android.apps.evdefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evdefen.android.apps.evdefen.activity.BugListActivity;
import com.evdefen.android.apps.evdefen.activity.DashboardConfigActivity;
import com.evdefen.android.apps.evdefen.list.IssueItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** J6: an issue list downloads, shows its rows and header, and its menu works. */
public class ListTest extends AppTest {
    /**
     * The same string keys the intent, retrieveIssueItems and the last-updated preference, so all
     * three lookups must use it unchanged.
     */
    private static final String RECENT = "Pproject=ABC order by updated desc";

    private static BugListActivity open(String id) {
        Intent intent = new Intent().putExtra("id", id).putExtra("name", "ABC > Recently Updated");
        return Robolectric.buildActivity(BugListActivity.class, intent).setup().get();
    }

    @Test
    public void listShowsRowsHeaderAndDivider() throws Exception {
        startJira();
        loginAndSync();
        BugListActivity list = open(RECENT);
        waitForRow(list, "As of ");
        // Lite downloads 5 of the project's 7 issues, newest first.
        IssueItem first = (IssueItem) items(list).get(0);
        assertEquals("ABC-1", first.getKey());
        // A row's text holds the summary followed by a "|" separator.
        assertTrue(text(first), text(first).contains("Login fails with a long password|"));
        assertEquals(5, EvdefenApp.sStorage.retrieveIssueItems(RECENT).size());
        // The footer row states stored/total and the remainder, here 7 - 5 = 2.
        waitForRow(list, "Showing 5/7; click to load 2 more");

        clickRow(list, "Showing 5/7", false);
        assertEquals("Sorry, this feature is only available in the full version.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listMenuAndLongPress() throws Exception {
        startJira();
        loginAndSync();
        BugListActivity list = open(RECENT);
        waitForRow(list, "As of ");

        // Passing true stars the row: the second count becomes 1 and the "star" list holds ABC-2.
        clickRow(list, "Write the release notes", true);
        assertEquals(1, (int) EvdefenApp.sStorage.getUnreadCount().second);
        assertEquals("ABC-2", ((IssueItem) EvdefenApp.sStorage.retrieveIssueItems("star").get(0)).getKey());

        int unreadBefore = EvdefenApp.sStorage.getUnreadCount().first;
        // Item 0 lowers the unread count and clears mUnread on the first row.
        shadowOf(list).clickMenuItem(0);
        assertTrue(EvdefenApp.sStorage.getUnreadCount().first < unreadBefore);
        assertTrue(!((IssueItem) items(list).get(0)).mUnread);

        shadowOf(list).clickMenuItem(8);
        // Item 8 toasts the query without its leading "P".
        assertEquals("project=ABC order by updated desc", ShadowToast.getTextOfLatestToast());

        // A forced refresh downloads data older than a second, and stores a new update time.
        String updatedKey = Prefs.LAST_UPDATED_PREFIX + Updater.UpdaterType.ISSUE_LIST + RECENT;
        String updated = EvdefenApp.sSharedPrefs.getString(updatedKey, null);
        // The pause is longer than one second, so the forced refresh (item 4) is expected to store
        // a time different from the one read above. The wait polls until the preference changes.
        Thread.sleep(1100);
        shadowOf(list).clickMenuItem(4);
        waitFor("the forced download", () -> !updated.equals(EvdefenApp.sSharedPrefs.getString(updatedKey, null)));
        waitForRow(list, "As of ");

        shadowOf(list).clickMenuItem(9);
        // Item 9 opens DashboardConfigActivity with this list's id and a "project" icon.
        Intent manage = shadowOf(list).getNextStartedActivity();
        assertEquals(DashboardConfigActivity.class.getName(), manage.getComponent().getClassName());
        assertEquals(RECENT, manage.getStringExtra("id"));
        assertEquals("project", manage.getStringExtra("icon"));
    }
}
