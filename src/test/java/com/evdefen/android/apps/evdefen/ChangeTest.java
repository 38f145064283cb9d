/*
 * Drives the edit screens end to end against a server started by startJira, after loginAndSync: a
 * comment and a quick worklog from the issue view, edits, new issues and sub-tasks, workflow
 * progress, and worklogs in each estimate mode. Each test acts through the screens and then reads
 * the result back from the server, through server(), and from local storage or the screen's list.
 * Two tests need no server: one checks the full-update prompt when nothing is cached, the other
 * checks the tracking notifications.
 */
package com.evdefen.android.apps.evdefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.evdefen.android.apps.evdefen.activity.BugActivity;
import com.evdefen.android.apps.evdefen.activity.EditableIssueActivity;
import com.evdefen.android.apps.evdefen.activity.EvdefenActivity;
import com.evdefen.android.apps.evdefen.activity.ProgressIssueActivity;
import com.evdefen.android.apps.evdefen.activity.WorklogActivity;
import com.evdefen.android.apps.evdefen.client.AbstractClient;
import com.evdefen.android.apps.evdefen.list.CommentItem;
import com.evdefen.android.apps.evdefen.model.Bug;
import com.evdefen.android.apps.evdefen.model.Comment;
import com.evdefen.android.apps.jira.lite.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** J9, J11, J12, J13 and J14: changes made from the app reach the stand-in and come back. */
public class ChangeTest extends AppTest {
    /** The app's own client, to see what the stand-in holds. */
    private AbstractClient server() throws Exception {
        // Logs in with the same user, password and URL as loginAndSync, so it sees what the app
        // changed.
        return Updater.getConnectedClient(jira.url(), "alice", "secret");
    }

    /** Runs the screen's tasks until the server's refusal shows, and checks its reason. */
    private static void waitForRefusal(String reason) throws InterruptedException {
        // String.valueOf turns a missing toast into "null", so the wait goes on instead of
        // throwing.
        waitFor("the refusal", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Failed: "));
        // The toast text is the assertion message, so a failure shows what was actually said.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(reason));
    }

    private static void select(Spinner spinner, String shown) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // The first item whose text contains the given text wins, and the match is
            // case-sensitive, so "Task" doesn't pick "Sub-task".
            if (spinner.getAdapter().getItem(i).toString().contains(shown)) {
                spinner.setSelection(i);
                // Idling lets the spinner's selection listener run before the test goes on.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(shown + " is not offered");
    }

    @Test
    public void commentAndQuickWorklogFromTheIssueView() throws Exception {
        startJira();
        loginAndSync();
        BugActivity bug = IssueViewTest.open("ABC-2", 3);
        android.widget.ListView list = bug.findViewById(R.id.list);
        // The footer is the adapter's last entry; getView builds a fresh one holding the comment
        // box and the post button.
        android.view.View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        EditText body = footer.findViewById(R.id.body);
        Button post = footer.findViewById(R.id.done);

        // An empty body is refused on the device, with a toast and no server call.
        post.performClick();
        assertEquals("Sorry, comment/description can't be empty.", ShadowToast.getTextOfLatestToast());

        body.setText("Second draft is ready.");
        post.performClick();
        // The list grows from 3 to 4 rows once the posted comment comes back.
        waitFor("the comment", () -> items(bug).size() == 4);
        ArrayList<Comment> comments = server().getComments("ABC-2");
        // The server keeps the text followed by a blank line and the app's signature.
        assertEquals("Second draft is ready.\n\n-- Posted from Evdefen for Android", comments.get(comments.size() - 1).mBody);
        assertTrue(text(items(bug).get(3)).startsWith("Second draft is ready.|"));
        // Row 0's extra text sums up the issue: time spent, sub-tasks and linked issues.
        String addendum = ((CommentItem) items(bug).get(0)).mExtra;
        for (String part : new String[] { "Time Spent - 1d (", "Sub-task(s): ABC-6", "Linked Issue(s): ABC-1" }) {
            assertTrue(addendum, addendum.contains(part));
        }

        // A new footer is fetched because the list was rebuilt after the comment; setting its seek
        // bar to 3 turns the button into "Log 1h of work".
        android.view.View newFooter = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        ((SeekBar) newFooter.findViewById(R.id.spent)).setProgress(3);
        assertEquals("Log 1h of work", ((Button) newFooter.findViewById(R.id.done)).getText().toString());
        ((EditText) newFooter.findViewById(R.id.body)).setText("Proofreading");
        newFooter.findViewById(R.id.done).performClick();
        waitFor("the worklog", () -> items(bug).size() == 5);
        // Worklog 1 is the new entry; entry 0 already existed.
        assertEquals("1h", server().getWorklogs("ABC-2").get(1).mSpent);
        addendum = ((CommentItem) items(bug).get(0)).mExtra;
        // The total spent grows from 1d to 1d 1h, and the links are still listed.
        assertTrue(addendum, addendum.contains("Time Spent - 1d 1h (") && addendum.contains("Linked Issue(s): ABC-1"));
    }

    @Test
    public void editSendsTheChangedFields() throws Exception {
        startJira();
        loginAndSync();
        BugActivity bug = IssueViewTest.open("ABC-4", 1);
        // Menu item 3 opens the editor.
        shadowOf(bug).clickMenuItem(3);
        EditableIssueActivity edit = next(bug, EditableIssueActivity.class);
        // The form needs the project's details before its spinners fill; settle then lets them
        // show.
        waitFor("the project details", () -> Prefs.isProjectPopulated("PABC"));
        settle();
        assertEquals("Faster search", ((EditText) edit.findViewById(R.id.summary)).getText().toString());
        ((EditText) edit.findViewById(R.id.summary)).setText("Much faster search");
        // Priority, assignee and the due button's text, which is read as year/month/day, are all
        // sent.
        select(edit.findViewById(R.id.priority), "Blocker");
        select(edit.findViewById(R.id.assignee), "carol");
        ((Button) edit.findViewById(R.id.due)).setText("2027/1/15");
        waitFor("the components", () -> edit.findViewById(R.id.components).getVisibility() == android.view.View.VISIBLE);
        edit.findViewById(R.id.components).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 is ticked alongside the component already chosen; OK then writes both onto the
        // button.
        shadowOf(pick.getListView()).performItemClick(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("10100: Backend; 10101: Frontend; ", ((Button) edit.findViewById(R.id.components)).getText().toString());
        ((EditText) edit.findViewById(R.id.comment)).setText("Raised after the review.");
        edit.findViewById(R.id.ok).performClick();
        // The screen finishes once the update has been accepted.
        waitFor("the update", edit::isFinishing);

        Bug changed = server().getIssue("ABC-4");
        assertEquals("Much faster search", changed.mSummary);
        // The server holds the priority id, "1", while local storage below keeps its name.
        assertEquals("1", changed.mPriority);
        assertEquals("carol", changed.mAssignee);
        assertTrue(changed.mComponents, changed.mComponents.contains("Frontend"));
        // The day typed on the due button reaches the server unchanged.
        assertEquals(15, changed.mDueDate.get(java.util.Calendar.DAY_OF_MONTH));
        ArrayList<Comment> comments = server().getComments("ABC-4");
        assertTrue(comments.get(0).mBody.startsWith("Raised after the review."));
        BugActivity.FullBug stored = EvdefenApp.sStorage.retrieveFullBug("ABC-4");
        assertEquals("Much faster search", stored.mSummary);
        assertEquals("Blocker", stored.mPriority);

        // A second edit with an empty summary must be refused as a whole.
        shadowOf(bug).clickMenuItem(3);
        EditableIssueActivity refused = next(bug, EditableIssueActivity.class);
        settle();
        ((EditText) refused.findViewById(R.id.environment)).setText("Any browser");
        ((EditText) refused.findViewById(R.id.description)).setText("Search is slow.");
        ((EditText) refused.findViewById(R.id.summary)).setText("");
        refused.findViewById(R.id.ok).performClick();
        waitForRefusal("You must specify a summary");
        // The refused update changed nothing: the environment and description typed along with the
        // empty summary stay as they were.
        Bug unchanged = server().getIssue("ABC-4");
        assertEquals("Much faster search", unchanged.mSummary);
        assertEquals(changed.mEnvironment, unchanged.mEnvironment);
        assertEquals(changed.mDescription, unchanged.mDescription);
    }

    private EditableIssueActivity create() throws Exception {
        EvdefenActivity home = Robolectric.buildActivity(EvdefenActivity.class).setup().get();
        clickRow(home, "Create Issue", false);
        return next(home, EditableIssueActivity.class);
    }

    @Test
    public void createIssueAndSubtask() throws Exception {
        startJira();
        loginAndSync();
        EditableIssueActivity form = create();
        // OK before the project's issue types are on the screen: the server refuses the empty type.
        long end = System.currentTimeMillis() + 20000;
        while (EvdefenApp.sStorage.retrieveBugTypes("PABC").isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10); // the download of the project's details, which the screen hears later
        }
        ((EditText) form.findViewById(R.id.summary)).setText("Too early");
        form.findViewById(R.id.ok).performClick();
        Thread.sleep(500);
        waitForRefusal("issue type");
        // Changing the project reloads its types, so the test waits for both the details and the
        // spinner.
        select(form.findViewById(R.id.project), "Zulu Project");
        waitFor("the project details", () -> Prefs.isProjectPopulated("PXYZ"));
        waitFor("the types", () -> ((Spinner) form.findViewById(R.id.type)).getAdapter() != null);
        select(form.findViewById(R.id.type), "Task");
        // A type that isn't a sub-task hides the parent picker.
        assertEquals(android.view.View.GONE, form.findViewById(R.id.parent).getVisibility());
        ((EditText) form.findViewById(R.id.summary)).setText("Translate the manual");
        select(form.findViewById(R.id.priority), "Minor");
        form.findViewById(R.id.ok).performClick();
        // After creating, the form starts the new issue's view, and the key comes from that
        // intent.
        BugActivity created = waitForStart(form);
        assertEquals("XYZ-4", created.mBugKey);
        Bug issue = server().getIssue("XYZ-4");
        assertEquals("Translate the manual", issue.mSummary);
        // No assignee was picked on the form, so the expected one comes from the server's side;
        // the reporter is the logged-in user.
        assertEquals("bob", issue.mAssignee);
        assertEquals("alice", issue.mReporter);

        EditableIssueActivity sub = create();
        select(sub.findViewById(R.id.project), "Alpha Project");
        waitFor("the project details", () -> Prefs.isProjectPopulated("PABC"));
        waitFor("the types", () -> ((Spinner) sub.findViewById(R.id.type)).getAdapter() != null);
        select(sub.findViewById(R.id.type), "Sub-task");
        // A sub-task type shows the parent picker, which must be set.
        assertEquals(android.view.View.VISIBLE, sub.findViewById(R.id.parent).getVisibility());
        select(sub.findViewById(R.id.parent), "ABC-2");
        ((EditText) sub.findViewById(R.id.summary)).setText("Vérifier les liens");
        select(sub.findViewById(R.id.priority), "Major");
        sub.findViewById(R.id.ok).performClick();
        BugActivity subtask = waitForStart(sub);
        assertEquals("ABC-8", subtask.mBugKey);
        // The accented summary comes back from the server unchanged.
        assertEquals("Vérifier les liens", server().getIssue("ABC-8").mSummary);
        waitFor("the sub-task", () -> ((TextView) subtask.findViewById(R.id.key)).getText().length() > 0);
        // Refreshing the parent stores its sub-tasks, and the pair's second value then gives the
        // new sub-task's parent.
        Updater.refreshIssue("ABC-2", false, true);
        assertEquals("ABC-2", StringUtils.getRemainingAndParentAndSubtasks("ABC-8").second);
    }

    private static BugActivity waitForStart(android.app.Activity form) throws InterruptedException {
        Intent[] started = new Intent[1];
        // The intent is taken off the queue inside the condition, so it is saved in a one-slot
        // array to be used afterwards.
        waitFor("the new issue", () -> (started[0] = shadowOf(form).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(BugActivity.class, started[0]).setup().get();
    }

    @Test
    public void createWithNothingCachedAsksForAFullUpdate() {
        // No login and no server: with nothing cached, opening the create form asks for a full
        // update at once.
        EvdefenApp.sSharedPrefs.edit().putBoolean(Prefs.FIRST_RUN_V5, false).commit();
        org.robolectric.android.controller.ActivityController<EditableIssueActivity> form =
                Robolectric.buildActivity(EditableIssueActivity.class, new Intent().putExtra("id", "create")).setup();
        assertEquals("Requires a full update - proceed now?",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // Turning the device saves the form, whose spinners have nothing to show.
        android.os.Bundle saved = new android.os.Bundle();
        form.pause().saveInstanceState(saved);
        // With no projects, the saved project is the empty string.
        assertEquals("", saved.getString("project"));
    }

    @Test
    public void progressOffersTheWorkflowButDoneIsRefused() throws Exception {
        startJira();
        loginAndSync();
        BugActivity bug = IssueViewTest.open("ABC-1", 4);
        // Menu item 7 opens the workflow screen, which fetches the issue's transitions.
        shadowOf(bug).clickMenuItem(7);
        ProgressIssueActivity progress = next(bug, ProgressIssueActivity.class);
        waitFor("the transitions", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Start Progress", choose.getListView().getAdapter().getItem(0));
        assertEquals("Resolve Issue", choose.getListView().getAdapter().getItem(1));
        // Picking Resolve Issue shows the resolution field and enables Done.
        choose.getListView().performItemClick(null, 1, 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(android.view.View.VISIBLE, progress.findViewById(R.id.resolution).getVisibility());
        assertTrue(progress.findViewById(R.id.done).isEnabled());

        progress.findViewById(R.id.done).performClick();
        // Done is refused on the device with the preview message and closes the screen; the
        // server's status stays "1".
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sorry, preview period is over."));
        assertTrue(progress.isFinishing());
        assertEquals("1", server().getIssue("ABC-1").mStatus);
    }

    private WorklogActivity worklogScreen() {
        return Robolectric.buildActivity(WorklogActivity.class, new Intent().putExtra("key", "ABC-1")).setup().get();
    }

    @Test
    public void worklogScreenPostsEachEstimateMode() throws Exception {
        startJira();
        loginAndSync();
        // The remaining estimate expected after each mode, in spinner order: mode 1 leaves the 2h
        // 30m of mode 0, mode 2 gives the 3h typed as the estimate, and mode 3 takes that 3h away,
        // leaving 0m.
        String[] remaining = { "2h 30m", "2h 30m", "3h", "0m" };
        for (int mode = 0; mode < 4; mode++) {
            WorklogActivity log = worklogScreen();
            ((EditText) log.findViewById(R.id.spent)).setText("1h 30m");
            ((EditText) log.findViewById(R.id.comment)).setText("Mode " + mode);
            ((Spinner) log.findViewById(R.id.which)).setSelection(mode);
            ((EditText) log.findViewById(R.id.estimate)).setText("3h");
            log.findViewById(R.id.ok).performClick();
            waitFor("the worklog", log::isFinishing);
            // The remaining estimate is read from local storage, after the post has come back.
            String tracking = EvdefenApp.sStorage.retrieveRemainingAndParentAndSubtasksAndLinks("ABC-1").first;
            assertTrue(tracking, tracking.contains("Remaining Estimate - " + remaining[mode] + " ("));
        }
        // Mode 2 with an empty estimate is refused.
        WorklogActivity bad = worklogScreen();
        ((EditText) bad.findViewById(R.id.spent)).setText("1h");
        ((EditText) bad.findViewById(R.id.comment)).setText("No estimate");
        ((Spinner) bad.findViewById(R.id.which)).setSelection(2);
        ((EditText) bad.findViewById(R.id.estimate)).setText("");
        bad.findViewById(R.id.ok).performClick();
        waitForRefusal("Invalid new remaining estimate");
        // Five worklogs: the one the issue already had plus the four posted above, so the refused
        // one wasn't added.
        assertEquals(5, server().getWorklogs("ABC-1").size());

        WorklogActivity empty = worklogScreen();
        ((EditText) empty.findViewById(R.id.spent)).setText("");
        // An empty time spent is caught on the device before any request is made.
        empty.findViewById(R.id.ok).performClick();
        assertEquals("Time spent can't be empty!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackingPostsAndRemovesAnOngoingNotification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        WorklogActivity start = worklogScreen();
        assertEquals(WorklogActivity.START_TRACKING, ((Button) start.findViewById(R.id.track)).getText().toString());
        // Starting tracking stores a preference keyed by the issue and posts an ongoing
        // notification, then closes the screen.
        start.findViewById(R.id.track).performClick();
        assertTrue(start.isFinishing());
        assertTrue(EvdefenApp.sSharedPrefs.contains("worklog-ABC-1"));
        assertTrue((shadowOf(nm).getAllNotifications().get(0).flags & android.app.Notification.FLAG_ONGOING_EVENT) != 0);
        Robolectric.buildActivity(WorklogActivity.class, new Intent().putExtra("key", "ABC-2")).setup().get()
                .findViewById(R.id.track).performClick();
        // Each notification is titled with its issue key, which matches the key in its content
        // intent; the ticker text names the notification if the check fails.
        for (android.app.Notification shown : shadowOf(nm).getAllNotifications()) {
            assertEquals(shown.tickerText.toString(), shown.extras.getString(android.app.Notification.EXTRA_TITLE),
                    shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("key"));
        }

        // Opened again for ABC-1, the button now offers to stop.
        WorklogActivity stop = worklogScreen();
        assertEquals(WorklogActivity.STOP_TRACKING, ((Button) stop.findViewById(R.id.track)).getText().toString());
        stop.findViewById(R.id.track).performClick();
        assertFalse(EvdefenApp.sSharedPrefs.contains("worklog-ABC-1"));
        // Only ABC-2's notification is left.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }
}
