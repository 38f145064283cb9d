/*
 * Gives every test the same start and a set of helpers. Before each test, freshInstall closes and
 * reopens storage and resets static caches and flags by reflection; after each test, stopJira
 * stops any server that startJira made. The helpers drive screens the way a user would: waitFor
 * and settle pump the main looper while background work finishes, items and text read list rows,
 * and waitForRow, clickRow and next act on them. loginAndSync logs in and waits out a full sync.
 */
package com.evdefen.android.apps.evdefen;

import com.evdefen.android.apps.evdefen.activity.LoginActivity;
import com.evdefen.android.apps.evdefen.service.SyncService;
import com.evdefen.android.apps.evdefen.storage.SqliteStorage;

import jirastandin.JiraStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.evdefen.android.apps.evdefen.ga.GenericAdapter.Attribute;
import com.evdefen.android.apps.evdefen.ga.GenericItem;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the app's tests: each starts as a fresh install, since the app keeps state in statics. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** The JIRA stand-in of tests that start one. */
    protected JiraStandIn jira;

    protected JiraStandIn startJira() throws Exception {
        // Kept in jira so that stopJira can stop it after the test.
        jira = new JiraStandIn(0);
        return jira;
    }

    @After
    public void stopJira() {
        // Tests that never call startJira leave jira null and skip the stop.
        if (jira != null) {
            jira.stop();
        }
    }

    /** Runs the main looper, where the app's background tasks report, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is 20 seconds from the first check; a condition that is already true
        // returns without idling.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // Fails the test, naming what it waited for, once the deadline has passed.
            assertTrue("Timed out waiting for " + what, System.currentTimeMillis() < end);
            // Runs the tasks that background work posted to the main thread, then sleeps 10 ms so
            // that the work can advance.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Lets the tasks the screen started in the background report. */
    public static void settle() throws InterruptedException {
        // There is no condition to check: 25 rounds of idling with 20 ms sleeps, about half a
        // second in all.
        for (int i = 0; i < 25; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The rows of a screen's list, without its header and footer views. */
    public static java.util.List<Object> items(android.app.Activity activity) {
        android.widget.ListView list = activity.findViewById(com.evdefen.android.apps.jira.lite.R.id.list);
        java.util.List<Object> items = new java.util.ArrayList<>();
        // Adapter positions include headers and footers, e.g. 1 header, 2 footers and 7 entries
        // leave positions 1 to 4.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            items.add(list.getAdapter().getItem(i));
        }
        return items;
    }

    /** The texts a row shows, joined by "|". */
    public static String text(Object item) {
        StringBuilder sb = new StringBuilder();
        // Each view's TEXT and TEXT_AND_TYPEFACE values are appended in map order, each followed
        // by "|", so a row showing only "Done" gives "Done|".
        for (Map<Attribute, Object> view : ((GenericItem) item).getMapData().values()) {
            for (Attribute shown : new Attribute[] { Attribute.TEXT, Attribute.TEXT_AND_TYPEFACE }) {
                if (view.get(shown) != null) {
                    sb.append(view.get(shown)).append('|');
                }
            }
        }
        return sb.toString();
    }

    /** Runs the screen's tasks until one of its rows shows the text; returns that row. */
    public static Object waitForRow(android.app.Activity activity, String shown) throws InterruptedException {
        // A one-slot array carries the row out of the lambda, because locals the lambda captures
        // must be effectively final.
        Object[] found = new Object[1];
        waitFor("a row with " + shown, () -> {
            for (Object item : items(activity)) {
                if (text(item).contains(shown)) {
                    found[0] = item;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Clicks the list row that shows the text. */
    public static void clickRow(android.app.Activity activity, String shown, boolean longPress) throws InterruptedException {
        Object row = waitForRow(activity, shown);
        android.widget.ListView list = activity.findViewById(com.evdefen.android.apps.jira.lite.R.id.list);
        // The ListView's positions count the headers, which items leaves out, so they are added
        // back; the same number also serves as the row id.
        int position = items(activity).indexOf(row) + list.getHeaderViewsCount();
        if (longPress) {
            // A long press calls the registered listener directly, with a null view.
            list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        } else {
            list.performItemClick(null, position, position);
        }
    }

    /** Starts the activity the given one asked for, as the system would. */
    public static <T extends android.app.Activity> T next(android.app.Activity from, Class<T> type) {
        // Takes the intent off the queue, so a second call looks at the next one.
        android.content.Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails when the from screen started some other activity.
        org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs the lifecycle through create, start and resume, with the started intent.
        return org.robolectric.Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Logs in as alice without the login screen and runs a whole sync against the stand-in. */
    protected void loginAndSync() throws Exception {
        EvdefenApp.sSharedPrefs.edit().putBoolean(Prefs.FIRST_RUN_V5, false).commit();
        Prefs.setVerifiedSettings("alice", "secret", jira.url());
        // The first login starts the sync.
        android.content.Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The sync service is built by hand from the intent and given one start command, since no
        // system runs services here.
        org.robolectric.Robolectric.buildService(SyncService.class, sync).create().startCommand(0, 1);
        // Returns only once SyncService reports that no sync is running.
        waitFor("the sync", () -> !SyncService.isRunning());
    }
    @Before
    public void freshInstall() throws Exception {
        ((SqliteStorage) EvdefenApp.sStorage).mDatabase.close();
        set(SqliteStorage.class, "sSingleton", null);
        // The old database is closed before the singleton field is cleared, and getInstance is
        // called again only afterwards; its result becomes sStorage, as in EvdefenApp.onCreate.
        EvdefenApp.sStorage = SqliteStorage.getInstance(RuntimeEnvironment.getApplication().getFilesDir());
        set(Updater.class, "sClient", null);
        set(StringUtils.class, "sTimeZone", null);
        ((Set<?>) get(com.evdefen.android.apps.evdefen.connect.SoapConnect.class, "sUnsupported")).clear();
        // Static caches and flags outlive a test within one process, so they are cleared above by
        // reflection and reset here.
        LoginActivity.RUN_ONCE = false;
        SyncService.RUNNING = false;
    }

    static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        // setAccessible opens private fields; the null target works only because the fields are
        // static.
        field.setAccessible(true);
        field.set(null, value);
    }

    static Object get(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
