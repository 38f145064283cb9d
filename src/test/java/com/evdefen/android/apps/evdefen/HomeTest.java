/*
 * Exercises EvdefenActivity, the home screen, after a login and sync. One test checks the rows
 * built from the synced dashboard, including a disabled "Unread" row and an "Assigned" row with
 * total 4. It also checks what each menu item starts or shows. The other test types into the body
 * field and presses one of three search buttons through the search helper. The id search opens a
 * BugListActivity for a "J"-prefixed key query, while the text and JQL searches both get the
 * REFUSAL toast.
 */
package com.evdefen.android.apps.evdefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.evdefen.android.apps.evdefen.activity.BugContainerActivity;
import com.evdefen.android.apps.evdefen.activity.BugListActivity;
import com.evdefen.android.apps.evdefen.activity.EvdefenActivity;
import com.evdefen.android.apps.evdefen.activity.SettingsActivity;
import com.evdefen.android.apps.evdefen.list.HomeItem;
import com.evdefen.android.apps.evdefen.list.IssueItem;
import com.evdefen.android.apps.jira.lite.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J4 and J5: the home list, its menu, and the search box. */
public class HomeTest extends AppTest {
    /**
     * Compared verbatim against the latest toast after each refused search, so it must match the
     * shown text exactly.
     */
    static final String REFUSAL = "Sorry, the preview period has ended. Please buy the full version to continue using this feature.";

    @Test
    public void homeListsTheSyncedDashboardAndOpensItsRows() throws Exception {
        startJira();
        loginAndSync();
        EvdefenActivity home = Robolectric.buildActivity(EvdefenActivity.class).setup().get();

        // The Unread row is present but disabled, and its name carries a "Disabled: " prefix.
        HomeItem unread = (HomeItem) waitForRow(home, "Unread");
        assertEquals("Disabled: Unread", unread.getName());
        assertFalse(unread.isEnabled());
        waitForRow(home, "Create Issue");
        HomeItem assigned = (HomeItem) waitForRow(home, "Assigned");
        assertEquals("4", assigned.mData.get("total"));
        waitForRow(home, "Users");

        clickRow(home, "Filters", false);
        Intent filters = shadowOf(home).getNextStartedActivity();
        assertEquals(BugContainerActivity.class.getName(), filters.getComponent().getClassName());
        assertEquals("filters", filters.getStringExtra("id"));

        // Each menu id is checked only by its visible effect. Item 4 shows the refreshing toast
        // and starts a service with "manual" set to true. Item 8 shows the info dialog, item 12
        // starts a SEND intent and item 6 opens SettingsActivity.
        shadowOf(home).clickMenuItem(4);
        assertEquals(home.getString(R.string.refreshing), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getBooleanExtra("manual", false));
        shadowOf(home).clickMenuItem(8);
        assertEquals(home.getString(R.string.info_details), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        shadowOf(home).clickMenuItem(12);
        assertEquals(Intent.ACTION_SEND, shadowOf(home).getNextStartedActivity().getAction());
        shadowOf(home).clickMenuItem(6);
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Builds a fresh home activity for every search, so each call starts with only the given text
     * in the field. It returns the activity so the caller can follow whatever it started.
     */
    private static EvdefenActivity search(String text, int button) {
        EvdefenActivity home = Robolectric.buildActivity(EvdefenActivity.class).setup().get();
        ((EditText) home.findViewById(R.id.body)).setText(text);
        home.findViewById(button).performClick();
        return home;
    }

    @Test
    public void searchByIdOpensTheIssueAndOtherSearchesAreRefused() throws Exception {
        startJira();
        loginAndSync();
        // The padded input " ABC-3 " must come out as "Jkey=ABC-3", so surrounding spaces are
        // dropped before the query is built.
        EvdefenActivity home = search(" ABC-3 ", R.id.id);
        BugListActivity list = next(home, BugListActivity.class);
        assertEquals("Jkey=ABC-3", list.getIntent().getStringExtra("id"));
        assertEquals("ABC-3", ((IssueItem) waitForRow(list, "Crash when saving")).getKey());

        search("crash", R.id.text);
        assertEquals(REFUSAL, ShadowToast.getTextOfLatestToast());
        search("project = ABC", R.id.jql);
        assertEquals(REFUSAL, ShadowToast.getTextOfLatestToast());

        // An empty id still opens a list, but its download ends in an "Update failed" row and no
        // IssueItem ever appears.
        BugListActivity empty = next(search("", R.id.id), BugListActivity.class);
        waitForRow(empty, "Update failed");
        for (Object item : items(empty)) {
            assertFalse(item instanceof IssueItem);
        }
    }
}
