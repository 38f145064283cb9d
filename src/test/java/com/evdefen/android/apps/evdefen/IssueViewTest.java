/*
 * Opens BugActivity for issues on the test server and checks what the issue view shows and does.
 * The open helper waits until the key header is filled and the list holds an exact row count, so
 * each test reads a loaded view. In that view, row 0's mExtra carries the description addendum and
 * later rows are comments and worklogs. Other tests follow a comment's issue link through the
 * content provider back to BugActivity and use the star, unread and refresh menu items. They also
 * download attachments into sAttachmentDirPrefix and check that a stored name with "../" segments
 * is refused.
 */
package com.evdefen.android.apps.evdefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.evdefen.android.apps.evdefen.activity.BugActivity;
import com.evdefen.android.apps.evdefen.list.CommentItem;
import com.evdefen.android.apps.evdefen.list.WorklogItem;
import com.evdefen.android.apps.jira.lite.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** J8 and J10: the issue view, its menu, links in comments, and attachments. */
public class IssueViewTest extends AppTest {
    /** Opens the issue view and waits for its header and the given number of rows. */
    static BugActivity open(String key, int rows) throws Exception {
        BugActivity bug = Robolectric.buildActivity(BugActivity.class, new Intent().putExtra("key", key)).setup().get();
        // Waiting on both the key text and an exact row count keeps a test from reading the view
        // part-way through loading. A different final count never satisfies the wait.
        waitFor("the issue", () -> ((TextView) bug.findViewById(R.id.key)).getText().length() > 0 && items(bug).size() == rows);
        return bug;
    }

    private static String shown(BugActivity bug, int id) {
        return ((TextView) bug.findViewById(id)).getText().toString();
    }

    @Test
    public void issueShowsHeaderAddendumAndTheMergedHistory() throws Exception {
        startJira();
        loginAndSync();
        BugActivity bug = open("ABC-1", 4);
        assertEquals("Login fails with a long password", shown(bug, R.id.summary));
        assertEquals("Critical", shown(bug, R.id.priority));
        assertEquals("Open", shown(bug, R.id.resolution));
        assertEquals("Me", shown(bug, R.id.assigned));

        List<Object> rows = items(bug);
        // Row 0 is a CommentItem whose mExtra holds the description together with the issue's
        // fields. Each expected piece is checked by containment, with the whole text as the
        // failure message.
        String description = ((CommentItem) rows.get(0)).mExtra;
        for (String part : new String[] { "Votes: 3", "Environment: Firefox on Linux", "Component(s): Backend",
                "Due Date: ", "Affects Version(s): 1.0", "Fix Version(s): 2.0", "Attachment(s): error-page.txt",
                "Original Estimate - 1d", "Time Spent - 4h (50%)", "Linked Issue(s): ABC-2" }) {
            assertTrue(description, description.contains(part));
        }
        // After the description, the merged rows follow in this order: comment, worklog, comment.
        assertTrue(text(rows.get(1)).startsWith("I can reproduce this"));
        assertTrue(rows.get(2) instanceof WorklogItem);
        assertTrue(text(rows.get(3)).startsWith("Looks like the same cause as ABC-3."));

        // Sub-task and parent each name the other in their addendum: ABC-6 shows "Parent Issue:
        // ABC-2" and ABC-2 shows "Sub-task(s): ABC-6".
        String subtask = ((CommentItem) items(open("ABC-6", 1)).get(0)).mExtra;
        assertTrue(subtask, subtask.contains("Parent Issue: ABC-2"));
        String parent = ((CommentItem) items(open("ABC-2", 3)).get(0)).mExtra;
        assertTrue(parent, parent.contains("Sub-task(s): ABC-6"));
        // An estimate with nothing remaining and nothing logged: two empty bars.
        BugActivity fresh = open("XYZ-3", 1);
        // The test waits until storage no longer lists XYZ-3 among the stale bugs, then calls
        // settle, and only then reads the addendum.
        waitFor("the comments", () -> !EvdefenApp.sStorage.retrieveStaleBugs().contains("XYZ-3"));
        settle();
        String untracked = ((CommentItem) items(fresh).get(0)).mExtra;
        // With nothing spent and nothing remaining, both lines are expected to show 0m and 0%.
        assertTrue(untracked, untracked.contains("Time Spent - 0m (0%)\nRemaining Estimate - 0m (0%)"));
    }

    @Test
    public void issueKeyInACommentOpensThatIssue() throws Exception {
        startJira();
        loginAndSync();
        BugActivity bug = open("ABC-1", 4);
        ListView list = bug.findViewById(R.id.list);
        // Builds the view for row 3, the last comment, so its body text can be searched for
        // URLSpans. Only the mention of ABC-3 is expected to become a link.
        TextView body = list.getAdapter().getView(3, null, list).findViewById(R.id.body);
        URLSpan[] links = ((Spanned) body.getText()).getSpans(0, body.getText().length(), URLSpan.class);
        assertEquals(1, links.length);
        Uri uri = Uri.parse(links[0].getURL());
        assertEquals("content://com.evdefen.android.apps.jira.lite.provider/issue/ABC-3", uri.toString());
        // The link is a content URI on the app's provider, and the provider reports ISSUE_TYPE for
        // it.
        assertEquals(EvdefenProvider.ISSUE_TYPE, RuntimeEnvironment.getApplication().getContentResolver().getType(uri));

        links[0].onClick(body);
        Intent view = shadowOf(bug).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The started intent is checked only for its action. The test builds a VIEW intent with
        // the link's data and ISSUE_TYPE, then checks that the package manager resolves it to
        // BugActivity.
        Intent resolved = new Intent(Intent.ACTION_VIEW).setDataAndType(view.getData(), EvdefenProvider.ISSUE_TYPE);
        assertEquals(BugActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(resolved, 0).activityInfo.name);
        BugActivity linked = Robolectric.buildActivity(BugActivity.class, resolved).setup().get();
        waitFor("the linked issue", () -> ((TextView) linked.findViewById(R.id.key)).getText().length() > 0);
        assertEquals("Crash when saving an empty form", shown(linked, R.id.summary));
    }

    @Test
    public void menuStarsMarksUnreadAndRefreshes() throws Exception {
        startJira();
        loginAndSync();
        BugActivity bug = open("ABC-4", 1);
        // Menu item 1 stars the issue, which makes the second value of getUnreadCount equal 1.
        shadowOf(bug).clickMenuItem(1);
        assertEquals(1, (int) EvdefenApp.sStorage.getUnreadCount().second);
        ListView list = bug.findViewById(R.id.list);
        // The current adapter is kept so the wait can tell the view rebuilt by refresh (item 4)
        // from the old one.
        Object shown = list.getAdapter();
        shadowOf(bug).clickMenuItem(4);
        assertEquals("Refreshing, please wait...", ShadowToast.getTextOfLatestToast());
        waitFor("the refreshed view", () -> list.getAdapter() != shown && items(bug).size() == 1);
        int unread = EvdefenApp.sStorage.getUnreadCount().first;
        // Item 2 raises the first unread count by exactly one and finishes the activity.
        shadowOf(bug).clickMenuItem(2);
        assertEquals(unread + 1, (int) EvdefenApp.sStorage.getUnreadCount().first);
        assertTrue(bug.isFinishing());
    }

    @Test
    public void attachmentDownloadsIntoItsFolderAndOpens() throws Exception {
        startJira();
        loginAndSync();
        // The confirmation text names the file and its size. The file lands in
        // sAttachmentDirPrefix as key, "-", then attachment name, and the VIEW intent points at
        // that file with the MIME type "text/plain".
        Intent viewed = download(open("ABC-1", 4), "Download error-page.txt - 2KB?");
        File file = new File(EvdefenApp.sAttachmentDirPrefix + "ABC-1-error-page.txt");
        assertEquals(Uri.fromFile(file), viewed.getData());
        assertEquals("text/plain", viewed.getType());
        assertTrue(new String(Files.readAllBytes(file.toPath())).startsWith("Error 500 on login of ABC-1"));
        // A sidecar file named by the canonical path plus ".mime" holds the MIME type as plain
        // text.
        assertEquals("text/plain", new String(Files.readAllBytes(new File(file.getCanonicalPath() + ".mime").toPath())));

        viewed = download(open("XYZ-1", 1), "Download ok.txt - 1KB?");
        // The dialog said 1KB, yet the stored ok.txt is exactly 2 bytes long.
        assertEquals(2, new File(EvdefenApp.sAttachmentDirPrefix + "XYZ-1-ok.txt").length());
        assertEquals("text/plain", viewed.getType());
    }

    /** Picks the issue's only attachment from the menu, confirms the download and returns the VIEW intent. */
    private static Intent download(BugActivity bug, String message) throws Exception {
        // Item 10 brings up the confirmation dialog; the test polls until the latest dialog shows
        // exactly the expected message before pressing its positive button.
        shadowOf(bug).clickMenuItem(10);
        waitFor(message, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && message.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The one-slot array lets the lambda hand back the started intent, since a lambda may only
        // capture effectively final locals. The test polls because the intent is started only some
        // time after the confirmation.
        Intent[] viewed = new Intent[1];
        waitFor("the viewer", () -> (viewed[0] = shadowOf(bug).getNextStartedActivity()) != null);
        return viewed[0];
    }

    @Test
    public void attachmentNameLeavingTheFolderIsRefused() throws Exception {
        startJira();
        loginAndSync();
        ((com.evdefen.android.apps.evdefen.storage.SqliteStorage) EvdefenApp.sStorage).mDatabase.execSQL(
                "UPDATE bugs SET attachments = ? WHERE key = ?", new Object[] { "x/../../../escape.txt", "ABC-1" });
        BugActivity bug = open("ABC-1", 4);
        shadowOf(bug).clickMenuItem(10);
        // The menu click yields a "Failed: invalid attachment name" toast, and no file exists at
        // the path that name resolves to.
        assertEquals("Failed: invalid attachment name: x/../../../escape.txt", ShadowToast.getTextOfLatestToast());
        assertTrue(!new File(EvdefenApp.sAttachmentDirPrefix, "x/../../../escape.txt").exists());
    }
}
