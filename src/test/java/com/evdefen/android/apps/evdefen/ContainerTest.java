/*
 * Drives BugContainerActivity through its three kinds of container: filters, projects and users.
 * Each test first runs startJira and loginAndSync. It then opens a container with an intent
 * carrying "id" and "name", waits for expected rows and clicks one. Next it follows the started
 * activity to a BugListActivity or a nested container, whose intent extras and issue keys are
 * checked. The keys helper waits for the "As of " row before reading items, so a list's keys are
 * read only once that row has appeared.
 */
package com.evdefen.android.apps.evdefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evdefen.android.apps.evdefen.activity.BugContainerActivity;
import com.evdefen.android.apps.evdefen.activity.BugListActivity;
import com.evdefen.android.apps.evdefen.list.IssueItem;
import com.evdefen.android.apps.evdefen.list.UserItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** J7: filters, projects and users, their quick lists, and a user's colour. */
public class ContainerTest extends AppTest {
    /**
     * setup() runs the full lifecycle, so the container comes back already created, started and
     * resumed with the given "id" and "name" extras.
     */
    private static BugContainerActivity open(String id, String name) {
        Intent intent = new Intent().putExtra("id", id).putExtra("name", name);
        return Robolectric.buildActivity(BugContainerActivity.class, intent).setup().get();
    }

    /**
     * Joins the keys of IssueItem rows in list order with single spaces and skips rows of other
     * types. For example, three issue rows give "ABC-3 ABC-1 ABC-5". The trailing space is trimmed
     * off.
     */
    private static String keys(BugListActivity list) throws InterruptedException {
        waitForRow(list, "As of ");
        StringBuilder keys = new StringBuilder();
        for (Object item : items(list)) {
            if (item instanceof IssueItem) {
                keys.append(((IssueItem) item).getKey()).append(' ');
            }
        }
        return keys.toString().trim();
    }

    @Test
    public void filterOpensItsIssues() throws Exception {
        startJira();
        loginAndSync();
        BugContainerActivity filters = open("filters", "Filters");
        waitForRow(filters, "My open issues");
        clickRow(filters, "Alpha bugs", false);
        BugListActivity list = next(filters, BugListActivity.class);
        assertEquals("F10301", list.getIntent().getStringExtra("id"));
        assertEquals("ABC-3 ABC-1 ABC-5", keys(list));

        // Switches the connected client to another account, then menu item 4 reloads the filters.
        // The assertions expect that account's list to hold only the single "Empty list!" row.
        Updater.setClient(Updater.getConnectedClient(jira.url(), "bob", "builder"));
        shadowOf(filters).clickMenuItem(4);
        waitForRow(filters, "Empty list!");
        assertEquals(1, items(filters).size());
    }

    @Test
    public void projectDownloadsItsDetailsAndAsksForAComponent() throws Exception {
        startJira();
        loginAndSync();
        BugContainerActivity projects = open("projects", "Projects");
        waitForRow(projects, "Zulu Project");
        clickRow(projects, "Alpha Project", false);
        BugContainerActivity project = next(projects, BugContainerActivity.class);
        // The project's components, versions and bug types are read from storage only after the
        // populated flag is set, so the test polls that flag rather than reading them right after
        // the click.
        waitFor("the project details", () -> Prefs.isProjectPopulated("PABC"));
        assertEquals("[10100: Backend, 10101: Frontend]", EvdefenApp.sStorage.retrieveComponents("PABC").toString());
        assertEquals("[10200: 1.0, 10201: 2.0]", EvdefenApp.sStorage.retrieveVersions("PABC").toString());
        assertEquals("[1: Bug, 2: Task, 3: Improvement, 5: Sub-task]", EvdefenApp.sStorage.retrieveBugTypes("PABC").toString());
        assertTrue(StringUtils.hasIcon("projectPABC", true));

        waitForRow(project, "Recently Updated");
        // Clicking "Component" shows a chooser dialog instead of opening a list. Picking index 0
        // (10100: Backend) gives a list whose id query embeds component=10100 and whose name joins
        // the project key and component name with " > ".
        clickRow(project, "Component", false);
        AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = pick.getListView();
        assertEquals("10100: Backend", choices.getAdapter().getItem(0));
        choices.performItemClick(null, 0, 0);
        BugListActivity list = next(project, BugListActivity.class);
        assertEquals("Pproject=\"ABC\" and component=10100 and resolution=unresolved order by updated desc",
                list.getIntent().getStringExtra("id"));
        assertEquals("ABC > Backend", list.getIntent().getStringExtra("name"));
        assertEquals("ABC-1 ABC-4", keys(list));
    }

    @Test
    public void userOpensQuickListsAndTakesAColour() throws Exception {
        startJira();
        loginAndSync();
        BugContainerActivity users = open("users", "Users");
        clickRow(users, "Bob Baker", false);
        BugContainerActivity bob = next(users, BugContainerActivity.class);
        waitForRow(bob, "Reported");
        clickRow(bob, "Assigned", false);
        BugListActivity list = next(bob, BugListActivity.class);
        assertEquals("Uassignee=bob and resolution=unresolved order by updated desc", list.getIntent().getStringExtra("id"));
        assertEquals("XYZ-1 ABC-4", keys(list));

        // Passing true to clickRow on a user row brings up a ColorPickerDialog instead of opening
        // that user. The users container stays usable after the nested container was started.
        clickRow(users, "Carol Cole", true);
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker instanceof ColorPickerDialog);
        // Clicks the third child of the first swatch row. The change shows up later, so the test
        // polls until carol's row carries colour "ff8800".
        ViewGroup swatches = (ViewGroup) picker.findViewById(android.R.id.content);
        ((ViewGroup) swatches.getChildAt(0)).getChildAt(2).performClick();
        waitFor("carol's new colour", () -> items(users).stream()
                .anyMatch(row -> "carol".equals(((UserItem) row).getId()) && "ff8800".equals(((UserItem) row).mData.get("color"))));
    }
}
