/*
 * Keeps a local SQLite cache of issue-tracker data and turns it into the rows the app's screens
 * show. The data covers issues, the lists that contain them, comments, worklogs, users, projects,
 * filters, lookup tables and dashboard entries. The private constructor deletes older database
 * files, opens evdefen.10 under a databases folder and creates any missing tables. The save
 * methods (saveList, addList, saveBugs, saveUsers and the lookup savers) write the client's
 * results into these tables. The retrieve methods join the tables into list items, counts and
 * detail records. List ids begin with a type character ('P', 'F' or 'U') that the LIKE patterns
 * and charAt checks depend on, and every method works on the one shared mDatabase handle.
 */
package com.evdefen.android.apps.evdefen.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.evdefen.android.apps.evdefen.EvdefenApp;
import com.evdefen.android.apps.evdefen.FlurryEvent;
import com.evdefen.android.apps.evdefen.JqlQuery;
import com.evdefen.android.apps.evdefen.Prefs;
import com.evdefen.android.apps.evdefen.Quad;
import com.evdefen.android.apps.evdefen.StringUtils;
import com.evdefen.android.apps.evdefen.Triple;
import com.evdefen.android.apps.evdefen.Updater;
import com.evdefen.android.apps.evdefen.activity.BugActivity;
import com.evdefen.android.apps.evdefen.activity.BugContainerActivity;
import com.evdefen.android.apps.evdefen.activity.BugListActivity;
import com.evdefen.android.apps.evdefen.activity.EditableIssueActivity;
import com.evdefen.android.apps.evdefen.client.AbstractClient;
import com.evdefen.android.apps.evdefen.connect.RemoteException;
import com.evdefen.android.apps.evdefen.ga.GenericItem;
import com.evdefen.android.apps.evdefen.ga.Pair;
import com.evdefen.android.apps.evdefen.list.CommentItem;
import com.evdefen.android.apps.evdefen.list.DividerItem;
import com.evdefen.android.apps.evdefen.list.HomeItem;
import com.evdefen.android.apps.evdefen.list.IssueItem;
import com.evdefen.android.apps.evdefen.list.ProjectItem;
import com.evdefen.android.apps.evdefen.list.UserItem;
import com.evdefen.android.apps.evdefen.list.WorklogItem;
import com.evdefen.android.apps.evdefen.model.Bug;
import com.evdefen.android.apps.evdefen.model.Comment;
import com.evdefen.android.apps.evdefen.model.CustomField;
import com.evdefen.android.apps.evdefen.model.Filter;
import com.evdefen.android.apps.evdefen.model.NamedObject;
import com.evdefen.android.apps.evdefen.model.Priority;
import com.evdefen.android.apps.evdefen.model.Project;
import com.evdefen.android.apps.evdefen.model.Resolution;
import com.evdefen.android.apps.evdefen.model.Status;
import com.evdefen.android.apps.evdefen.model.Type;
import com.evdefen.android.apps.evdefen.model.Worklog;
import com.evdefen.android.apps.jira.lite.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

public class SqliteStorage extends AbstractStorage
{
    /**
     * Public like the other table names passed to saveProjectStuff. The components, versions and
     * security tables share the project, id, name shape, so one method can replace any of them.
     */
    public static final String TABLE_COMPONENTS = "components";

    public static final String TABLE_PROJECT_TYPES = "project_types";

    /**
     * The constant's name differs from the SQL table name "security"; queries must use the
     * constant, not a guessed table name.
     */
    public static final String TABLE_SECURITY_LEVELS = "security";

    public static final String TABLE_WORKLOGS = "worklogs";

    public static final String TABLE_VERSIONS = "versions";

    private static final String TABLE_FILTERS = "filters";

    private static final String TABLE_PRIORITIES = "priorities";

    /**
     * Global issue types keyed by id. Per-project types live in project_types, which is keyed by
     * name and project instead.
     */
    private static final String TABLE_TYPES = "bug_types";

    private static final String TABLE_CUSTOM_FIELDS = "customFields";

    private static final String TABLE_PROJECTS = "projects";

    private static final String TABLE_USERS = "users";

    private static final String TABLE_RESOLUTIONS = "resolutions";

    private static final String TABLE_STATUSES = "statuses";

    private static final String TABLE_BUGS = "bugs";

    /**
     * One row per list id holding the list's total as given to saveList; getListTotal reports -1
     * for ids with no row here.
     */
    private static final String TABLE_LIST_COUNTS = "list_counts";

    /**
     * Maps a list id to the issue keys it contains, with sort giving each key's position in the
     * list; retrieveIssueItems orders by that column.
     */
    private static final String TABLE_LIST_ISSUES = "list_bugs";

    private static final String TABLE_COMMENTS = "comments";

    private static final String TABLE_DASHBOARD = "dashboard";

    private static final String COLUMN_ID = "id";

    private static final String COLUMN_NAME = "name";

    private static final String COLUMN_ICON = "icon";

    private static final String COLUMN_SORT = "sort";

    private static final String COLUMN_LEAD = "lead";

    private static final String COLUMN_KEY = "key";

    private static final String COLUMN_UNREAD = "unread";

    private static final String COLUMN_STALE = "stale";

    private static final String COLUMN_STAR = "star";

    private static final String COLUMN_LINKS = "links";

    /**
     * Raw id kept beside the display key for issues and projects, and read back by getRawId.
     */
    private static final String COLUMN_RAW_ID = "rawId";

    private static final String COLUMN_RESOLUTION = "resolution";

    private static final String COLUMN_STATUS = "status";

    private static final String COLUMN_REPORTER = "reporter";

    private static final String COLUMN_PROJECT = "project";

    private static final String COLUMN_ASSIGNEE = "assignee";

    private static final String COLUMN_CREATED = "created";

    private static final String COLUMN_UPDATED = "updated";

    private static final String COLUMN_SUMMARY = "summary";

    private static final String COLUMN_PRIORITY = "priority";

    private static final String COLUMN_TYPE = "type";

    private static final String COLUMN_DESCRIPTION = "description";

    private static final String COLUMN_DUEDATE = "duedate";

    private static final String COLUMN_ATTACHMENTS = "attachments";

    private static final String COLUMN_VOTES = "votes";

    private static final String COLUMN_CUSTOM_FIELD_VALUES = "customFieldValues";

    /**
     * Same text as TABLE_COMPONENTS; in the bugs table it is a TEXT column, while the components
     * table is separate.
     */
    private static final String COLUMN_COMPONENTS = "components";

    private static final String COLUMN_ENVIRONMENT = "environment";

    private static final String COLUMN_AFFECTS_VERSIONS = "affectsVersions";

    private static final String COLUMN_FIX_VERSIONS = "fixVersions";

    private static final String COLUMN_COLOR = "color";

    private static final String COLUMN_PARENT = "parent";

    private static final String COLUMN_SUBTASKS = "subtasks";

    private static final String COLUMN_REMAINING = "remaining";

    private static final String COLUMN_BUG = "bug";

    private static final String COLUMN_AUTHOR = "author";

    private static final String COLUMN_UPDATE_AUTHOR = "update_author";

    private static final String COLUMN_TOTAL = "total";

    private static final String COLUMN_BODY = "body";

    /**
     * Java name and column name differ: the column in the worklogs table is start_date.
     */
    private static final String COLUMN_STARTED = "start_date";

    private static final String COLUMN_SPENT = "spent";

    private static final String COLUMN_SECONDS = "seconds";

    /**
     * Folder under the root passed to getInstance where all database files live.
     */
    private static final String SUB_DIRECTORY = "databases";

    /**
     * File names that the constructor deletes on every start, so only the file named by NEW_NAME
     * is kept.
     */
    private static final String OLD_NAMES[] = new String[] { "evdefen.db", "evdefen.1",
            "evdefen.2", "evdefen.3", "evdefen.4", "evdefen.5", "evdefen.6", "evdefen.7", "evdefen.8",
            "evdefen.9" };

    private static final String NEW_NAME = "evdefen.10";

    /**
     * Created on the first getInstance call and then reused for the life of the process.
     */
    private static SqliteStorage sSingleton;

    /**
     * Shared database handle opened in the constructor. Every query and write in this class goes
     * through it.
     */
    public SQLiteDatabase mDatabase;

    /**
     * Lazily builds the single instance. The root given on later calls is ignored, because the
     * first root already fixed the database location.
     */
    public static SqliteStorage getInstance(File root)
    {
        if (sSingleton == null)
        {
            sSingleton = new SqliteStorage(root);
        }

        return sSingleton;
    }

    /**
     * Opening order: remove older database files, make sure the folder and the file exist, open
     * the file, then create the tables. Any failure on the way becomes a RuntimeException, so no
     * half-built instance is returned.
     */
    private SqliteStorage(File root)
    {
        File dir = new File(root, SUB_DIRECTORY);
        // Each earlier file name is checked and deleted when present. Data in those files is
        // dropped rather than carried over, and the cache refills from the server.
        for (String name : OLD_NAMES)
        {
            File old = new File(dir, name);
            if (old.exists())
            {
                old.delete();
            }
        }

        File dbFile = new File(dir, NEW_NAME);

        // The folder is created only when the database file is missing, so that createNewFile has
        // a parent directory to write into.
        if (!dbFile.exists())
        {
            dir.mkdirs(); // ensure
            try
            {
                dbFile.createNewFile();
            }
            catch (IOException e)
            {
                throw new RuntimeException("Database file creation failed!");
            }
        }

        // A null cursor factory selects the default cursor type. The check below makes sure both
        // the handle and the file exist before tables are created.
        mDatabase = SQLiteDatabase.openOrCreateDatabase(dbFile, null);

        if (mDatabase == null || !dbFile.exists())
        {
            throw new RuntimeException("Database creation failed!");
        }

        // Safe to run on every start: each statement uses IF NOT EXISTS, so existing tables and
        // their rows stay as they are.
        createTables(mDatabase);
    }

    /**
     * Defines the schema. Nearly every column is TEXT, including dates, which StringUtils converts
     * to and from Calendar. Primary keys make a plain insert of a duplicate row fail instead of
     * adding a second copy.
     */
    private void createTables(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE IF NOT EXISTS filters (" + "id TEXT, " + "name TEXT, "
                + "total TEXT, " + "PRIMARY KEY (id));");

        db.execSQL("CREATE TABLE IF NOT EXISTS priorities (" + "id TEXT, " + "name TEXT, "
                + "PRIMARY KEY (id));");

        db.execSQL("CREATE TABLE IF NOT EXISTS bug_types (" + "id TEXT, " + "name TEXT, "
                + "PRIMARY KEY (id));");

        // Unlike the other lookup tables, the key here is (name, project): the same type name can
        // appear once per project.
        db.execSQL("CREATE TABLE IF NOT EXISTS project_types (" + "id TEXT, " + "name TEXT, "
                + "project TEXT, " + "PRIMARY KEY (name,project));");

        db.execSQL("CREATE TABLE IF NOT EXISTS customFields (" + "id TEXT, " + "name TEXT, "
                + "PRIMARY KEY (id));");

        db.execSQL("CREATE TABLE IF NOT EXISTS projects (" + "rawId TEXT, " + "id TEXT, "
                + "name TEXT, " + "lead TEXT, " + "PRIMARY KEY (id));");

        db.execSQL("CREATE TABLE IF NOT EXISTS users (" + "id TEXT, " + "name TEXT, "
                + "color TEXT, " + "PRIMARY KEY (id));");

        db.execSQL("CREATE TABLE IF NOT EXISTS resolutions (" + "id TEXT, " + "name TEXT, "
                + "PRIMARY KEY (id));");

        db.execSQL("CREATE TABLE IF NOT EXISTS statuses (" + "id TEXT, " + "name TEXT, "
                + "PRIMARY KEY (id));");

        // Versions, components and security levels are keyed by (id, project), so the same id may
        // appear under several projects.
        db.execSQL("CREATE TABLE IF NOT EXISTS versions (" + "project TEXT, " + "id TEXT, "
                + "name TEXT, " + "PRIMARY KEY (id,project));");

        db.execSQL("CREATE TABLE IF NOT EXISTS components (" + "project TEXT, " + "id TEXT, "
                + "name TEXT, " + "PRIMARY KEY (id,project));");

        db.execSQL("CREATE TABLE IF NOT EXISTS security (" + "project TEXT, " + "id TEXT, "
                + "name TEXT, " + "PRIMARY KEY (id,project));");

        // Key (id, key) lets an issue appear once per list. Inserting the same key into the same
        // list again fails and keeps the first position.
        db.execSQL("CREATE TABLE IF NOT EXISTS list_bugs (" + "id TEXT, " + "key TEXT, "
                + "sort INTEGER, " + "PRIMARY KEY (id,key));");

        db.execSQL("CREATE TABLE IF NOT EXISTS list_counts (" + "id TEXT, " + "total INTEGER, "
                + "PRIMARY KEY (id));");

        // One row per issue key. The unread, stale and star flags are stored as 0 or 1 and are
        // compared with = 1 in the queries; votes is the only numeric field.
        db.execSQL("CREATE TABLE IF NOT EXISTS bugs (" + "rawId TEXT, " + "key TEXT, "
                + "parent TEXT, " + "subtasks TEXT, " + "remaining TEXT, " + "resolution TEXT, "
                + "status TEXT, " + "reporter TEXT, " + "assignee TEXT, " + "project TEXT, "
                + "created TEXT, " + "updated TEXT, " + "priority TEXT, " + "summary TEXT, "
                + "description TEXT, " + "type TEXT, " + "duedate TEXT, " + "attachments TEXT, "
                + "votes INTEGER, " + "environment TEXT, " + "components TEXT, "
                + "customFieldValues TEXT, " + "affectsVersions TEXT, " + "fixVersions TEXT, "
                + "unread BOOLEAN, " + "stale BOOLEAN, " + "links TEXT, " + "star BOOLEAN, "
                + "PRIMARY KEY (key));");

        // Worklogs per issue, keyed by (id, bug). seconds is read with getLong and summed in
        // retrieveCommentAndWorklogItems.
        db.execSQL("CREATE TABLE IF NOT EXISTS worklogs (" + "id TEXT, " + "bug TEXT, "
                + "author TEXT, " + "updated TEXT, " + "body TEXT, " + "spent TEXT, "
                + "seconds LONG, " + "start_date TEXT, " + "PRIMARY KEY (id,bug));");

        // Comments per issue, keyed by (id, bug); update_author is joined to users.id to show the
        // author's name.
        db.execSQL("CREATE TABLE IF NOT EXISTS comments (" + "id TEXT, " + "update_author TEXT, "
                + "created TEXT, " + "bug TEXT, " + "updated TEXT, " + "body TEXT, "
                + "PRIMARY KEY (id,bug));");

        // Dashboard entries. id holds the full query text of a list, and sort decides the order in
        // which retrieveDashboardQueries returns them.
        db.execSQL("CREATE TABLE IF NOT EXISTS dashboard (" + "id TEXT, " + "name TEXT, "
                + "icon TEXT, " + "sort INTEGER, " + "PRIMARY KEY (id));");
    }

    /**
     * Stores the signed-in user under the name "Me" with a fixed color string. insertOrThrow fails
     * on a repeated id and the error is only logged, so later calls keep the existing row,
     * including any color set since with setColor.
     */
    @Override
    public void onMyUsername(String username)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, username);
        values.put(COLUMN_NAME, "Me");
        values.put(COLUMN_COLOR, "dd0000");

        try
        {
            mDatabase.insertOrThrow(TABLE_USERS, null, values);
        }
        catch (SQLException e)
        {
            Log.d("Evdefen-log", "onMyUsername: " + e.getMessage());
        }
    }

    /**
     * Counts dashboard rows. The count(*) query always returns one row, so 0 means an empty table,
     * not a failed read.
     */
    public int getDashboardItemCount()
    {
        Cursor c = mDatabase.rawQuery(
                "SELECT count(*) from " + SqliteStorage.TABLE_DASHBOARD, null);

        int result = 0;
        if (c.moveToNext())
        {
            result = c.getInt(0);
        }

        c.close();

        return result;
    }

    /**
     * Seeds the dashboard only while it is empty. Once any entry exists, even after the user
     * deleted others, nothing is added back.
     */
    @Override
    public void populateDashboard(String username)
    {
        int size = getDashboardItemCount();
        
        if (size != 0)
        {
            Log.v("Evdefen-log", "Dashboard Entries: " + size);
            return;
        }

        Log.i("Evdefen-log", "Populating Dashboard");

        int i = 0;
        // Only positions 0, 1 and 4 of JqlQuery.mUser become entries, each with its loop index as
        // sort. With five or more queries the dashboard gets three rows in the order 0, 1, 4.
        for (JqlQuery q : JqlQuery.mUser)
        {
            if (i == 0 || i == 1 || i == 4)
            {
                ContentValues values = new ContentValues();
                // The row id is the query text built for this username, so later lookups by list
                // id match these rows exactly.
                values.put(COLUMN_ID, q.getQuery(username));
                values.put(COLUMN_NAME, q.mText);
                values.put(COLUMN_ICON, StringUtils.getIconName(q.mIcon));
                values.put(COLUMN_SORT, i);
                mDatabase.insert(TABLE_DASHBOARD, null, values);
            }

            i++;
        }
    }

    /**
     * String.valueOf turns a null id into the text "null", so the bound argument is never a Java
     * null.
     */
    @Override
    public void deleteDashboardEntry(String id)
    {
        mDatabase.delete(TABLE_DASHBOARD, "id=?", new String[] { String.valueOf(id) });
    }

    /**
     * True when a row with this id exists; only the presence of a first row is checked, not its
     * values.
     */
    @Override
    public boolean isDashboardEntry(String id)
    {
        Cursor c = mDatabase.rawQuery("SELECT sort from " + TABLE_DASHBOARD + " WHERE id = ?",
                new String[] { String.valueOf(id) });

        boolean found = false;

        if (c.moveToNext())
        {
            found = true;
        }
        c.close();

        return found;
    }

    /**
     * Renames an entry, or adds one for a list not yet on the dashboard. Both ids must have at
     * least one character, because substring(1) is taken of each.
     */
    @Override
    public void updateDashboardEntry(String prevId, String newId, String name, String icon)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, name);
        values.put(COLUMN_ICON, icon);

        // Ids that match after the leading type character keep the old id. Example: prevId "Fabc"
        // and newId "Pabc" both give "abc", so the row stays under "Fabc".
        if (prevId.substring(1).equals(newId.substring(1)))
        {
            newId = prevId;
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", prevId);
        // Existing entry: name, icon and id change in place and its sort position is kept.
        if (isDashboardEntry(prevId))
        {
            params.put("which", "update");
            values.put(COLUMN_ID, newId);
            mDatabase.update(TABLE_DASHBOARD, values, "id=?", new String[] { prevId });
        }
        else
        {
            params.put("which", "add");
            params.put("add", newId);
            deleteDashboardEntry(prevId);

            // A new entry goes after the current highest sort. Example: highest sort 4 gives 5; an
            // empty table keeps the default 100 and gives 101.
            int sort = 100;
            Cursor c = mDatabase.rawQuery("SELECT sort from " + TABLE_DASHBOARD
                    + " ORDER BY sort DESC LIMIT 1", null);

            if (c.moveToNext())
            {
                sort = c.getInt(0);
            }
            c.close();

            values.put("id", newId);
            values.put("sort", sort + 1);

            mDatabase.insert(TABLE_DASHBOARD, null, values);
        }

        // params records which branch ran ("update" or "add") together with the ids; it is sent as
        // the event onDashboardUpdate.
        FlurryEvent.onEvent("onDashboardUpdate", params);
    }

    private void flushTables(SQLiteDatabase db)
    {
        db.execSQL("DROB TABLES IF EXISTS " + TABLE_FILTERS);
        db.execSQL("DROB TABLES IF EXISTS " + TABLE_RESOLUTIONS);
        db.execSQL("DROB TABLES IF EXISTS " + TABLE_STATUSES);
        db.execSQL("DROB TABLES IF EXISTS " + TABLE_COMPONENTS);
        db.execSQL("DROB TABLES IF EXISTS " + TABLE_SECURITY_LEVELS);
        db.execSQL("DROB TABLES IF EXISTS " + TABLE_VERSIONS);
        db.execSQL("DROB TABLES IF EXISTS " + TABLE_PRIORITIES);
        db.execSQL("DROB TABLES IF EXISTS " + TABLE_TYPES);
        db.execSQL("DROB TABLES IF EXISTS " + TABLE_PROJECT_TYPES);
        db.execSQL("DROB TABLES IF EXISTS " + TABLE_CUSTOM_FIELDS);
        db.execSQL("DROB TABLES IF EXISTS " + TABLE_PROJECTS);
        db.execSQL("DROB TABLES IF EXISTS " + TABLE_USERS);
        db.execSQL("DROB TABLES IF EXISTS " + TABLE_LIST_ISSUES);
        db.execSQL("DROB TABLES IF EXISTS " + TABLE_DASHBOARD);
        db.execSQL("DROB TABLES IF EXISTS " + TABLE_BUGS);
        createTables(db);
    }

    /**
     * Builds the rows of one issue list. The ids "unread", "all" and "star" read the bugs table
     * directly, newest update first; any other id is a stored list read through list_bugs in its
     * saved sort order.
     */
    @Override
    public ArrayList<GenericItem> retrieveIssueItems(String id)
    {
        // Column order matters: the IssueItem call below reads positions 0 to 10 in exactly this
        // order (key, summary, updated, unread, priority, status, type, project, attachments,
        // star, assignee color).
        String query = "SELECT b.key, b.summary, b.updated, b.unread, " + "b.priority, "
                + "b.status, " + "b.type, " + "b.project, " + "b.attachments, " + "b.star, "
                + "u.color";
        String[] args = null;

        if (id.equals("unread"))
        {
            query += "" + " from " + TABLE_BUGS + " b" + " left outer join " + TABLE_USERS
                    + " u on b." + COLUMN_ASSIGNEE + " = u." + COLUMN_ID + " where b." + COLUMN_UNREAD
                    + " = 1" + " ORDER BY b." + COLUMN_UPDATED + " DESC";
        }
        else if (id.equals("all"))
        {
            query += "" + " from " + TABLE_BUGS + " b" + " left outer join " + TABLE_USERS
                    + " u on b." + COLUMN_ASSIGNEE + " = u." + COLUMN_ID
                    + " ORDER BY b." + COLUMN_UPDATED + " DESC";
        }
        else if (id.equals("star"))
        {
            query += "" + " from " + TABLE_BUGS + " b" + " left outer join " + TABLE_USERS
                    + " u on b." + COLUMN_ASSIGNEE + " = u." + COLUMN_ID + " where b." + COLUMN_STAR
                    + " = 1" + " ORDER BY b." + COLUMN_UPDATED + " DESC";
        }
        else
        {
            // The left join on bugs keeps every list row even when its issue row is missing; such
            // rows come back with null issue columns.
            query += "" + " from " + TABLE_LIST_ISSUES + " fb "
                    + " left outer join " + TABLE_BUGS + " b on fb." + COLUMN_KEY + " = b." + COLUMN_KEY
                    + " left outer join " + TABLE_USERS + " u on b." + COLUMN_ASSIGNEE + " = u." + COLUMN_ID
                    + " where fb." + COLUMN_ID + " = ?" + " ORDER BY fb." + COLUMN_SORT
                    + " ASC";
            args = new String[] { id };
        }

        Cursor c = mDatabase.rawQuery(query, args);

        ArrayList<GenericItem> items = new ArrayList<GenericItem>();

        while (c.moveToNext())
        {
            // An issue counts as having attachments when the stored attachments text is non-empty;
            // the flags are true only for the stored value 1.
            items.add(new IssueItem(c.getString(1), c.getString(0), StringUtils.fromSqlString(c
                    .getString(2)), c.getInt(3) == 1, c.getString(4), c.getString(5), c.getString(6),
                    c.getString(7), !TextUtils.isEmpty(c.getString(8)), c.getInt(9) == 1, c
                            .getString(10)));
        }

        c.close();

        return items;
    }

    /**
     * Reads four counts in one pass over the bugs table. Example: a row with unread 1 and star 1
     * adds (1+1)/2 = 1 to the starred-unread sum, while unread 1 and star 0 adds (1+0)/2 = 0 under
     * integer division.
     */
    @Override
    public Quad<Integer, Integer, Integer, Integer> getUnreadCount()
    {
        Integer star = 0;
        Integer unread = 0;
        Integer starunread = 0;
        Integer all = 0;

        Cursor c = mDatabase.rawQuery("SELECT sum(" + COLUMN_STAR + "), sum(" + COLUMN_UNREAD
                + "), sum((" + COLUMN_UNREAD + " + " + COLUMN_STAR + ")/2), count(*) from "
                + TABLE_BUGS, null);
        if (c.moveToNext())
        {
            star = c.getInt(0);
            unread = c.getInt(1);
            starunread = c.getInt(2);
            all = c.getInt(3);
        }
        c.close();

        // Returned in the order unread, star, starred-unread, total, not in the order the locals
        // were declared; retrieveHomeItems reads first to fourth in that order.
        return new Quad<Integer, Integer, Integer, Integer>(unread, star, starunread, all);
    }

    public ArrayList<String> getIdColonName(String tableName)
    {
        return getIdColonName(tableName, null);
    }

    /**
     * Gives "id: name" strings sorted by id as text, so "10" sorts before "2". The table name is
     * placed into the SQL directly, while the project is a bound argument; with a null project all
     * rows are returned.
     */
    public ArrayList<String> getIdColonName(String tableName, String project)
    {
        Cursor c = mDatabase.rawQuery("SELECT id, name from " + tableName
                + (project == null? "" : " WHERE project=?") + " ORDER BY "
                + COLUMN_ID, project == null ? null : new String[] { project });

        ArrayList<String> entries = new ArrayList<String>();

        while (c.moveToNext())
        {
            entries.add(c.getString(0) + ": " + c.getString(1));
        }

        c.close();

        return entries;
    }

    /**
     * Keys flagged stale: saveIssue sets the flag when it inserts an issue or saveBugs finds a
     * newer version, and saveCommentsAndWorklogsAndLinks clears it after the details are stored.
     */
    @Override
    public ArrayList<String> retrieveStaleBugs()
    {
        Cursor c = mDatabase.rawQuery("SELECT DISTINCT " + COLUMN_KEY + " from " + TABLE_BUGS
                + " WHERE " + COLUMN_STALE + " = 1", null);

        ArrayList<String> ids = new ArrayList<String>();

        while (c.moveToNext())
        {
            ids.add(c.getString(0));
        }

        c.close();

        return ids;
    }

    @Override
    public ArrayList<String> retrieveFilters()
    {
        return getIdColonName(TABLE_FILTERS);
    }

    @Override
    public ArrayList<String> retrievePriorities()
    {
        return getIdColonName(TABLE_PRIORITIES);
    }

    /**
     * "KEY: summary" strings for every cached issue, sorted by key as text.
     */
    @Override
    public ArrayList<String> retrieveIssues()
    {
        Cursor c = mDatabase.rawQuery("SELECT " + COLUMN_KEY + ", " + COLUMN_SUMMARY + " from "
                + TABLE_BUGS + " ORDER BY " + COLUMN_KEY, null);

        ArrayList<String> issues = new ArrayList<String>();

        while (c.moveToNext())
        {
            issues.add(c.getString(0) + ": " + c.getString(1));
        }

        c.close();

        return issues;
    }

    @Override
    public ArrayList<String> retrieveProjects()
    {
        return getNameBracketId(TABLE_PROJECTS, true);
    }

    @Override
    public ArrayList<String> retrieveBugTypes()
    {
        return getIdColonName(TABLE_TYPES);
    }

    @Override
    public ArrayList<String> retrieveUsers()
    {
        return getNameBracketId(TABLE_USERS, false);
    }

    /**
     * Gives "name ( id )" strings sorted by name. With projectIds the first character of the id is
     * dropped, the same prefix that retrieveProjectItems removes with substr(f.id,2). Example: id
     * "xABC", name "Alpha" gives "Alpha ( ABC )".
     */
    public ArrayList<String> getNameBracketId(String tableName, boolean projectIds)
    {
        Cursor c = mDatabase.rawQuery("SELECT " + COLUMN_ID + ", " + COLUMN_NAME + " from "
                + tableName + " ORDER BY " + COLUMN_NAME, null);

        ArrayList<String> entries = new ArrayList<String>();

        while (c.moveToNext())
        {
            entries.add(c.getString(1) + " ( "
                    + (projectIds ? c.getString(0).substring(1) : c.getString(0)) + " )");
        }

        c.close();

        return entries;
    }

    @Override
    public ArrayList<String> retrieveResolutions()
    {
        return getIdColonName(TABLE_RESOLUTIONS);
    }

    @Override
    public ArrayList<String> retrieveStatuses()
    {
        return getIdColonName(TABLE_STATUSES);
    }

    @Override
    public ArrayList<String> retrieveBugTypes(String project)
    {
        return getIdColonName(TABLE_PROJECT_TYPES, project);
    }

    @Override
    public ArrayList<String> retrieveComponents(String project)
    {
        return getIdColonName(TABLE_COMPONENTS, project);
    }

    @Override
    public ArrayList<String> retrieveVersions(String project)
    {
        return getIdColonName(TABLE_VERSIONS, project);
    }

    /**
     * Builds the sub-menu for one project or user. It merges the fixed query templates
     * (JqlQuery.mProject or mUser) with the stored counts of lists already downloaded for that
     * project or user.
     */
    @Override
    public ArrayList<GenericItem> retrieveQuickItems(String clicked)
    {
        String sql = null;
        JqlQuery[] queries = null;
        // A leading 'P' marks a project; anything else is treated as a username.
        if (clicked.startsWith("P"))
        {
            // project
            String project = clicked.substring(1);
            queries = JqlQuery.mProject;
            // Project lists are found by id prefix: 'Pproject=' followed by the project. Each
            // group yields the unread sum, the dashboard name (non-null only when that list is on
            // the dashboard) and the stored total.
            sql = "SELECT fb.id, " + "sum(b." + COLUMN_UNREAD + ") as unread , " + "d." + COLUMN_NAME + ", "
                    + "lc.total" + " from " + TABLE_LIST_ISSUES + " fb" + " left outer join "
                    + TABLE_LIST_COUNTS + " lc" + " on fb.id = lc.id" + " left outer join "
                    + TABLE_BUGS + " b" + " on fb." + COLUMN_KEY + " = b." + COLUMN_KEY
                    + " left outer join " + TABLE_DASHBOARD + " d" + " on fb.id = d.id"
                    + " where fb." + COLUMN_ID + " LIKE 'Pproject=' || ? || '%'" + " group by fb."
                    + COLUMN_ID;
            // Replaces clicked with the bare project, so both the bound SQL argument below and
            // q.getQuery(clicked) use the value without its 'P'.
            clicked = project;
        }
        else
        {
            // user
            queries = JqlQuery.mUser;
            sql = "SELECT fb.id, " + "sum(b." + COLUMN_UNREAD + ") as unread , " + "d." + COLUMN_NAME + ", "
                    + "lc.total" + " from " + TABLE_LIST_ISSUES + " fb" + " left outer join "
                    + TABLE_LIST_COUNTS + " lc" + " on fb.id = lc.id" + " left outer join "
                    + TABLE_BUGS + " b" + " on fb." + COLUMN_KEY + " = b." + COLUMN_KEY
                    + " left outer join " + TABLE_DASHBOARD + " d" + " on fb.id = d.id"
                    + " where fb." + COLUMN_ID + " LIKE 'U%' || ? || '%'" + " group by fb." + COLUMN_ID;
        }


        ArrayList<GenericItem> items = new ArrayList<GenericItem>();

        // Keyed by full list id. A template's counts are found only when its generated query text
        // equals a stored list id exactly.
        HashMap<String, Triple<Integer, String, Integer>> unreads = new HashMap<String, Triple<Integer, String, Integer>>();
        Cursor c = mDatabase.rawQuery(sql, new String[] { clicked });
        while (c.moveToNext())
        {
            unreads.put(c.getString(0), new Triple<Integer, String, Integer>(c.getInt(1), c
                    .getString(2), c.getInt(3)));
        }
        c.close();

        for (JqlQuery q : queries)
        {
            // NoQuery entries are section headings and become dividers without any lookup.
            if (q instanceof JqlQuery.NoQuery)
            {
                String title = q.mText;
                items.add(new DividerItem(title));
            }
            else
            {
                String query = q.getQuery(clicked);
                // -1 for unread and total marks a list that has never been stored, so no counts
                // are shown for it.
                int unread = -1;
                String value = null;
                int total = -1;

                Triple<Integer, String, Integer> current = unreads.get(query);
                if (current != null)
                {
                    unread = current.first;
                    value = current.second;
                    total = current.third;
                }

                // The last argument is null for advanced queries; otherwise it is true when the
                // list is not on the dashboard (no dashboard name found).
                items.add(new HomeItem(q.isEnabled(), q.mText, q.mIcon, BugListActivity.class, query, unread, total, q.isAdvanced? null : TextUtils.isEmpty(value)));
            }
        }

        return items;
    }

    /**
     * Page size for downloading a list. The LITE flavor always gets 5. Otherwise a list with no
     * stored rows gets 10 and any stored list gets the MAX_DOWNLOAD_LIMIT preference. Example: 0
     * rows gives 10; 25 rows with the preference "50" gives 50.
     */
    @Override
    public int getListDownloadCount(String id)
    {
        int result = 5;
        if (EvdefenApp.sFlavor == EvdefenApp.Flavor.LITE)
        {
            return result;
        }

        Cursor c = mDatabase.rawQuery("SELECT count(*) from " + TABLE_LIST_ISSUES + " where " + COLUMN_ID
                + "=?", new String[] { String.valueOf(id) });

        result = 10;

        if (c.moveToNext())
        {
            // The preference is a string parsed with Integer.parseInt, so a non-numeric value
            // throws NumberFormatException.
            int max = Integer.parseInt(EvdefenApp.sSharedPrefs.getString(Prefs.MAX_DOWNLOAD_LIMIT, Prefs.MAX_DOWNLOAD_LIMIT_DEF));

            int count = c.getInt(0);

            result = (count == 0) ? result : max;
        }
        c.close();


        return result;
    }

    /**
     * Stored total of a list as saved by saveList, or -1 when the list has no count row.
     */
    @Override
    public int getListTotal(String id)
    {
        Cursor c = mDatabase.rawQuery("SELECT " + COLUMN_TOTAL + " from " + TABLE_LIST_COUNTS
                + " where " + COLUMN_ID + "=?", new String[] { String.valueOf(id) });

        int count = -1;

        if (c.moveToNext())
        {
            count = c.getInt(0);
        }

        c.close();

        return count;
    }

    /**
     * Builds the home screen. Special lists come first (Unread or All, then Starred), then Create
     * Issue, the dashboard lists with their counts, and the filter, project and user sections with
     * summed unread counts.
     */
    @Override
    public ArrayList<GenericItem> retrieveHomeItems()
    {
        // One row per stored list id, with the unread sum of its issues and the list's total.
        String query = "SELECT fb.id, " + "sum(b." + COLUMN_UNREAD + ") as unread , " + "lc.total" + " from "
                + TABLE_LIST_ISSUES + " fb" + " left outer join " + TABLE_LIST_COUNTS + " lc"
                + " on fb.id = lc.id" + " left outer join " + TABLE_BUGS + " b" + " on fb."
                + COLUMN_KEY + " = b." + COLUMN_KEY + " group by fb." + COLUMN_ID;

        Cursor c = mDatabase.rawQuery(query, null);

        HashMap<String, Pair<Integer, Integer>> unreads = new HashMap<String, Pair<Integer, Integer>>();
        Integer pUnread = null;
        Integer fUnread = null;
        Integer uUnread = null;
        while (c.moveToNext())
        {
            String id = c.getString(0);

            // The first character picks the section, and an id of one character or less carries no
            // query, so such rows are skipped.
            if (id.length() <= 1)
            {
                // Should never happen
                Log.w("Evdefen-log", "Id with length <= 1 should have never happened!");
                continue;
            }

            int unread = c.getInt(1);
            int total = c.getInt(2);

            char type = id.charAt(0);

            // Counts for every list, used below to annotate the dashboard entries by their exact
            // query text.
            unreads.put(id, new Pair<Integer, Integer>(unread, total));

            if (type == 'P')
            {
                // Each section sum stays null until a list of that type is seen, so a section with
                // no stored lists shows no count rather than zero.
                pUnread = pUnread == null ? unread : unread + pUnread;
            }
            else if (type == 'F')
            {
                fUnread = fUnread == null ? unread : unread + fUnread;
            }
            else if (type == 'U')
            {
                uUnread = uUnread == null ? unread : unread + uUnread;
            }
        }
        c.close();

        ArrayList<GenericItem> items = new ArrayList<GenericItem>();

        Quad<Integer, Integer, Integer, Integer> counts = getUnreadCount();

        int unreadC = counts.first;
        int starC = counts.second;
        int starUnreadC = counts.third;
        int allC = counts.fourth;

        // Unread takes precedence: with unread issues the Unread tile is shown, otherwise All is
        // shown, and only when the cache holds any issue at all.
        if (unreadC > 0)
        {
            items.add(new HomeItem(!EvdefenApp.sIsPreviewOver, "Unread", R.drawable.unread,
                    BugListActivity.class, "unread", unreadC, -1, null));
        }
        else if (allC > 0)
        {
            items.add(new HomeItem(!EvdefenApp.sIsPreviewOver, "All", R.drawable.all,
                    BugListActivity.class, "all", 0, allC, null));
        }

        if (starC > 0)
        {
            items.add(new HomeItem(!EvdefenApp.sIsPreviewOver, "Starred", R.drawable.star_big,
                    BugListActivity.class, "star", starUnreadC, starC, null));
        }

        // Add a create issue button!
        items.add(new HomeItem(true, "Create Issue", R.drawable.create,
                EditableIssueActivity.class, "create", null, -1, null));

        items.add(new DividerItem("Dashboard - automatically synced"));

        // A null username stops retrieveDashboardQueries from seeding an empty dashboard here.
        for (JqlQuery q : retrieveDashboardQueries(null))
        {
            query = q.getQuery();
            // A dashboard query with no stored list has no counts: unread stays null and total -1.
            Pair<Integer, Integer> listCounts = unreads.get(query);
            // null counts if none was set
            items.add(new HomeItem(q.isEnabled(), q.mText, q.mIcon,
                    BugListActivity.class, query, listCounts == null ? null
                            : listCounts.first, listCounts == null ? -1 : listCounts.second, false));
        }

        items.add(new DividerItem("On Demand only"));

        items.add(new HomeItem(true, "Filters", R.drawable.filter, BugContainerActivity.class,
                "filters", fUnread, -1, null));

        items.add(new HomeItem(true, "Projects", R.drawable.project, BugContainerActivity.class,
                "projects", pUnread, -1, null));

        items.add(new HomeItem(true, "Users", R.drawable.user, BugContainerActivity.class,
                "users", uUnread, -1, null));

        return items;
    }

    /**
     * Builds the JqlQuery for one dashboard row, with the icon name turned back into a resource by
     * StringUtils.getIcon. Returns null when no row has this id; ids are unique, so at most one
     * row is read.
     */
    @Override
    public JqlQuery retrieveDashboardQuery(String id)
    {
        Cursor c = mDatabase.rawQuery("SELECT id, " + COLUMN_NAME + ", " + COLUMN_ICON + " from "
                + TABLE_DASHBOARD + " d where id=?", new String[] { String.valueOf(id) });

        JqlQuery query = null;

        while (c.moveToNext())
        {
            query = new JqlQuery(c.getString(1), StringUtils.getIcon(c.getString(2)), c
                    .getString(0), false, Math.random() < 0.7);
        }

        c.close();

        return query;
    }

    /**
     * Returns the dashboard entries in sort order. An empty table with a non-empty username is
     * seeded first and then read again with a null username, which keeps the second call from
     * seeding again.
     */
    @Override
    public JqlQuery[] retrieveDashboardQueries(String username)
    {
        Cursor c = mDatabase.rawQuery("SELECT id, " + COLUMN_NAME + ", " + COLUMN_ICON + " from "
                + TABLE_DASHBOARD + " order by " + COLUMN_SORT, null);

        int count = c.getCount();

        if (count == 0 && !TextUtils.isEmpty(username))
        {
            c.close();
            populateDashboard(username);
            return retrieveDashboardQueries(null);
        }

        // The array is sized from the cursor's row count, so each row fills exactly one slot.
        JqlQuery items[] = new JqlQuery[count];
        int pos = 0;

        while (c.moveToNext())
        {
            items[pos] = new JqlQuery(c.getString(1), StringUtils.getIcon(c.getString(2)), c
                    .getString(0), false, Math.random() < 0.7);
            pos++;
        }

        c.close();

        return items;
    }

    /**
     * One item per saved filter, sorted by name without regard to case, with unread and total
     * counts taken from the filter's stored list.
     */
    @Override
    public ArrayList<GenericItem> retrieveFilterItems()
    {
        Cursor c = mDatabase.rawQuery("SELECT f." + COLUMN_ID + ", " + "f." + COLUMN_NAME + ", " + "sum(b."
                + COLUMN_UNREAD + ") as unread, " + "d." + COLUMN_NAME + ", " + "lc." + COLUMN_TOTAL + " from "
                + TABLE_FILTERS + " f" + " left outer join " + TABLE_LIST_COUNTS + " lc" + " on f."
                + COLUMN_ID + " = lc." + COLUMN_ID + " left outer join " + TABLE_LIST_ISSUES + " fb"
                + " on f." + COLUMN_ID + " = fb." + COLUMN_ID + " left outer join " + TABLE_BUGS
                + " b" + " on fb." + COLUMN_KEY + " = b." + COLUMN_KEY + " left outer join "
                + TABLE_DASHBOARD + " d" + " on f." + COLUMN_ID + " = d." + COLUMN_ID
                + " group by f." + COLUMN_ID + " ORDER BY " + "lower(f." + COLUMN_NAME + ")", null);

        ArrayList<GenericItem> items = new ArrayList<GenericItem>();

        while (c.moveToNext())
        {
            String id = c.getString(0);

            // Preference key for the last update time of this filter's issue list; its presence
            // shows the list has been downloaded at least once.
            String last = Prefs.LAST_UPDATED_PREFIX + Updater.UpdaterType.ISSUE_LIST.toString() + id;

            int total = c.getInt(4);
            String name = c.getString(1);
            // Unread is -1 for a filter whose list was never downloaded, so no count is shown for
            // it instead of 0.
            int unread = EvdefenApp.sSharedPrefs.getString(last, null) == null ? -1 : c.getInt(2);

            // The last argument is true when the filter is not on the dashboard (the joined
            // dashboard name is empty or null).
            items.add(new HomeItem(true, name, R.drawable.filter, BugListActivity.class, id, unread, total, TextUtils.isEmpty(c.getString(3))));
        }

        c.close();

        return items;
    }

    /**
     * One item per known user, sorted by name without regard to case, with the unread sum over
     * lists whose id starts with 'U' and contains the user's id.
     */
    @Override
    public ArrayList<GenericItem> retrieveUserItems()
    {
        Cursor c = mDatabase.rawQuery("SELECT u." + COLUMN_ID + ", " + "u." + COLUMN_NAME + ", " + "sum(b."
                + COLUMN_UNREAD + ") as unread , " + "fb." + COLUMN_ID + ", " + "u." + COLUMN_COLOR
                + " from " + TABLE_USERS + " u" + " left outer join " + TABLE_LIST_ISSUES + " fb"
                + " on fb." + COLUMN_ID + " LIKE 'U%' || u." + COLUMN_ID + " || '%' left outer join "
                + TABLE_BUGS + " b" + " on fb." + COLUMN_KEY + " = b." + COLUMN_KEY
                + " group by u." + COLUMN_ID + " ORDER BY " + "lower(u." + COLUMN_NAME + ")", null);

        ArrayList<GenericItem> users = new ArrayList<GenericItem>();

        while (c.moveToNext())
        {
            // Column 3 is a list id from the group. When it is null the user has no stored list,
            // and unread becomes -1 instead of the sum.
            users.add(new UserItem(c.getString(0), c.getString(1), c.getString(3) == null ? -1 : c
                    .getInt(2), c.getString(4)));
        }

        c.close();

        return users;
    }

    /**
     * One item per project, sorted by name without regard to case. Project lists are matched by
     * 'Pproject=' plus the project id without its first character, and the lead is shown by user
     * name.
     */
    @Override
    public ArrayList<GenericItem> retrieveProjectItems()
    {
        String query = "SELECT f." + COLUMN_ID + ", " + "f." + COLUMN_NAME + ", " + "u." + COLUMN_NAME + ", "
                + "sum(b." + COLUMN_UNREAD + ") as unread , " + "f." + COLUMN_LEAD + ", " + "fb." + COLUMN_ID + " from "
                + TABLE_PROJECTS + " f" + " left outer join " + TABLE_LIST_ISSUES + " fb"
                + " on fb." + COLUMN_ID + " LIKE 'Pproject=' || substr(f." + COLUMN_ID + ",2) || '%'"
                + " left outer join " + TABLE_BUGS + " b" + " on fb." + COLUMN_KEY + " = b." + COLUMN_KEY + " left outer join "
                + TABLE_USERS + " u" + " on f." + COLUMN_LEAD + " = u." + COLUMN_ID + " group by f." + COLUMN_ID + " ORDER BY "
                + "lower(f." + COLUMN_NAME + ")";

        Cursor c = mDatabase.rawQuery(query, null);

        ArrayList<GenericItem> projects = new ArrayList<GenericItem>();

        while (c.moveToNext())
        {
            String id = c.getString(0);
            String name = c.getString(2);

            // Falls back to the raw lead id when the lead is not in the users table; unread is -1
            // when the project has no stored list.
            projects.add(new ProjectItem(id, c.getString(1), name == null ? c.getString(4) : name,
                    c.getString(5) == null ? -1 : c.getInt(3)));
        }

        c.close();

        return projects;
    }

    /**
     * Loads everything the issue screen shows in one query, replacing the ids of priority, status,
     * resolution, type, assignee and reporter with their names through left joins. Returns null
     * when the key is not cached.
     */
    @Override
    public BugActivity.FullBug retrieveFullBug(String bugId)
    {
        /// names of resolution, status....
        String query = "SELECT b." + COLUMN_SUMMARY + ", " + "b." + COLUMN_DESCRIPTION + ", "
                + "p." + COLUMN_NAME + ", " + "s." + COLUMN_NAME + ", " + "r." + COLUMN_NAME + ", "
                + "u1." + COLUMN_NAME + ", " + "u2." + COLUMN_NAME + ", " + "b." + COLUMN_CREATED + ", "
                + "b." + COLUMN_UNREAD + ", " + "p." + COLUMN_ID + ", " + "s." + COLUMN_ID + ", "
                + "b." + COLUMN_PROJECT + ", " + "b." + COLUMN_TYPE + ", " + "bt." + COLUMN_NAME + ", "
                + "b." + COLUMN_STALE + ", " + "b." + COLUMN_VOTES + ", " + "b."
                + COLUMN_AFFECTS_VERSIONS + ", " + "b." + COLUMN_FIX_VERSIONS + ", " + "b."
                + COLUMN_ENVIRONMENT + ", " + "b." + COLUMN_COMPONENTS + ", " + "b."
                + COLUMN_CUSTOM_FIELD_VALUES + ", " + "b." + COLUMN_DUEDATE + ", " + "b."
                + COLUMN_ATTACHMENTS + ", " + "b." + COLUMN_STAR + ", " + "b." + COLUMN_ASSIGNEE
                + ", " + "b." + COLUMN_UPDATED + ", " + "b." + COLUMN_UNREAD + ", " + "b."
                + COLUMN_LINKS + ", " + "b." + COLUMN_PARENT + ", "
                + "b." + COLUMN_SUBTASKS + ", " + "b." + COLUMN_REMAINING +
                " from " + TABLE_BUGS + " b"
                + " left outer join " + TABLE_RESOLUTIONS + " r"
                + " on b." + COLUMN_RESOLUTION + " = r." + COLUMN_ID
                + " left outer join " + TABLE_STATUSES
                + " s on b." + COLUMN_STATUS + " = s." + COLUMN_ID
                + " left outer join " + TABLE_PRIORITIES
                + " p on b." + COLUMN_PRIORITY + " = p." + COLUMN_ID

                // types
                + " left outer join " + TABLE_TYPES + " bt" + " on b." + COLUMN_TYPE
                + " = bt." + COLUMN_ID

                // users - assignee..
                + " left outer join " + TABLE_USERS + " u1" + " on u1." + COLUMN_ID
                + " = b." + COLUMN_ASSIGNEE

                // users - reporter..
                + " left outer join " + TABLE_USERS + " u2" + " on u2." + COLUMN_ID
                + " = b." + COLUMN_REPORTER

                + " where b." + COLUMN_KEY + " = ?";

        Cursor c = mDatabase.rawQuery(query, new String[] { String.valueOf(bugId) });

        BugActivity.FullBug out = null;

        if (!c.moveToNext())
        {
            // This should NEVER HAPPEN!!!
            Log.w("Evdefen-log", "Can't find bug: " + bugId);
            c.close();
        }
        else
        {
            // The unread flag is read before the cursor is closed, because it decides the write
            // below.
            int unread = c.getInt(8);
            out = new BugActivity.FullBug(bugId, // key
                    c.getString(0), // summary
                    c.getString(2), // priority
                    c.getString(9), // priorityId
                    c.getString(3), // status
                    c.getString(10), // statusId
                    c.getString(4), // resolution
                    c.getString(5), // assignee name
                    c.getString(11), // project
                    c.getString(12), // type id
                    c.getString(13), // type name
                    c.getString(1), // description
                    c.getString(6), // reporter name
                    StringUtils.fromSqlString(c.getString(7)), // created
                    c.getInt(14) == 1, // stale
                    c.getInt(15), // votes
                    c.getString(16), // affectsVersions
                    c.getString(17), // fixVersions
                    c.getString(18), // environment
                    c.getString(19), // components
                    c.getString(20), // customFields
                    StringUtils.fromSqlString(c.getString(21)), // due date
                    c.getString(22), // attachments
                    c.getInt(23) == 1, // star
                    c.getString(24), // assignee id
                    c.getString(25), // updated
                    c.getInt(26) == 1, // unread
                    c.getString(27), // links
                    c.getString(28), // parent
                    c.getString(29), // subtasks
                    c.getString(30)); // remaining

            c.close();

            // Opening an issue clears its unread flag in storage. The returned FullBug still holds
            // the unread value as it was when read.
            if (unread == 1)
            {
                // Mark as read on actual displaying
                ContentValues values = new ContentValues();
                values.put(COLUMN_UNREAD, false);
                mDatabase.update(TABLE_BUGS, values, COLUMN_KEY + " = ?", new String[] { String.valueOf(bugId) });
            }
        }

        return out;
    }

    /**
     * Reads the four detail columns of one issue. When the key is not found, the Quad is returned
     * as constructed, with no field set here.
     */
    @Override
    public Quad<String, String, String, String> retrieveRemainingAndParentAndSubtasksAndLinks(String key)
    {
        Cursor c = mDatabase.rawQuery("SELECT " + COLUMN_REMAINING + "," + COLUMN_PARENT
                + "," + COLUMN_SUBTASKS + "," + COLUMN_LINKS + " from " + TABLE_BUGS + " where " + COLUMN_KEY
                + " =?", new String[] { String.valueOf(key) });

        Quad<String, String, String, String> remaining = new Quad<String, String, String, String>();

        if (c.moveToNext())
        {
            remaining.first = c.getString(0);
            remaining.second = c.getString(1);
            remaining.third = c.getString(2);
            remaining.fourth = c.getString(3);
        }

        c.close();

        return remaining;
    }

    /**
     * Merges an issue's comments and worklogs into one list ordered by update time, then adjusts
     * every worklog using the total time logged. Only rows whose author exists in the users table
     * are returned, because both queries join on users.
     */
    @Override
    public ArrayList<GenericItem> retrieveCommentAndWorklogItems(String key, int percentageLeft)
    {
        String query = "SELECT u.name, c.body, c.updated from " + TABLE_COMMENTS + " c, "
                + TABLE_USERS + " u " + " where c." + COLUMN_BUG + " = ? AND c."
                + COLUMN_UPDATE_AUTHOR + "= u." + COLUMN_ID + " order by c." + COLUMN_UPDATED;

        String wQuery = "SELECT u.name, c.body, c.updated, c.start_date, c.spent, c.seconds"
                + " from " + TABLE_WORKLOGS + " c, " + TABLE_USERS + " u " + " where c."
                + COLUMN_BUG + " = ? AND c." + COLUMN_AUTHOR + "= u." + COLUMN_ID
                + " order by c." + COLUMN_UPDATED;

        String[] args = new String[] { String.valueOf(key) };
        Cursor cCursor = mDatabase.rawQuery(query, args);
        Cursor wCursor = mDatabase.rawQuery(wQuery, args);

        ArrayList<GenericItem> items = new ArrayList<GenericItem>();

        long totalLogged = 0;
        boolean cAdd = false, wAdd = false;
        // A null value means the cursor must advance before its current row is used. The two
        // cursors advance independently, so a row that loses the comparison stays current for the
        // next round.
        Boolean hasC = null;
        Boolean hasW = null;
        // Parsed update times are cached per current row and cleared after the row is added, so
        // each time string is parsed once.
        Calendar cCal = null;
        Calendar wCal = null;

        // Merge comments and worklogs in order of their update time
        while (true)
        {
            if (hasC == null)
            {
                hasC = cCursor.moveToNext();
            }
            if (hasW == null)
            {
                hasW = wCursor.moveToNext();
            }

            cAdd = false;
            wAdd = false;

            if (hasC && hasW)
            {
                if (cCal == null)
                {
                    cCal = StringUtils.fromSqlString(cCursor.getString(2));
                }

                if (wCal == null)
                {
                    wCal = StringUtils.fromSqlString(wCursor.getString(2));
                }

                // now compare accordingly
                if (cCal != null && cCal.before(wCal))
                {
                    cAdd = true;
                }
                else
                {
                    wAdd = true;
                }
            }
            else
            {
                // only one of them exists, doesn't matter which it is.
                cAdd = hasC;
                wAdd = hasW;
            }

            // maybe both were exhausted
            if (cAdd)
            {
                if (cCal == null)
                {
                    cCal = StringUtils.fromSqlString(cCursor.getString(2));
                }
                // Add a comment
                items.add(new CommentItem(cCursor.getString(1), cCursor.getString(0), cCal, null));

                hasC = null;
                cCal = null;
            }
            else if (wAdd)
            {
                if (wCal == null)
                {
                    wCal = StringUtils.fromSqlString(wCursor.getString(2));
                }

                long seconds = wCursor.getLong(5);

                // Sum of every worklog's seconds, needed before any item can be adjusted.
                totalLogged += seconds;

                items.add(new WorklogItem(wCursor.getString(1), wCursor.getString(0), wCal,
                        StringUtils.fromSqlString(wCursor.getString(3)), wCursor.getString(4),
                        seconds));

                hasW = null;
                wCal = null;
            }
            else
            {
                // now finish
                break;
            }
        }

        cCursor.close();
        wCursor.close();

        // Adjust each worklog against the total logged time and the running sum
        long loggedSoFar = 0;
        for (GenericItem item : items)
        {
            if (item instanceof WorklogItem)
            {
                WorklogItem wItem = (WorklogItem) item;
                wItem.adjust(percentageLeft, totalLogged, loggedSoFar);
                loggedSoFar += wItem.mSeconds;
            }
        }

        return items;
    }

    /**
     * All custom fields keyed by id, for looking up field names.
     */
    @Override
    public HashMap<String, CustomField> getCustomFields()
    {
        Cursor c = mDatabase.rawQuery("SELECT " + COLUMN_ID + ", " + COLUMN_NAME + " from "
                + TABLE_CUSTOM_FIELDS, null);

        HashMap<String, CustomField> fields = new HashMap<String, CustomField>();

        while (c.moveToNext())
        {
            String id = c.getString(0);
            fields.put(id, new CustomField(id, c.getString(1)));
        }

        c.close();

        return fields;
    }

    /**
     * A null list leaves the stored worklogs alone. Any other list, even an empty one, replaces
     * all worklogs of this issue. Authors are added to allUserNames so that saveUsers can store
     * their names.
     */
    private void saveWorklogs(AbstractClient client, String key, ArrayList<Worklog> worklogs, HashSet<String> allUserNames)
    throws RemoteException
    {

        // Store worklogs
        if (worklogs != null)
        {
            mDatabase.delete(TABLE_WORKLOGS, COLUMN_BUG + "=?", new String[] { String.valueOf(key) });

            // One ContentValues is reused; every column is set again on each pass, so no value
            // carries over from the previous worklog.
            ContentValues values = new ContentValues();
            for (Worklog c : worklogs)
            {
                values.put(COLUMN_ID, c.mId);
                values.put(COLUMN_BUG, key);
                values.put(COLUMN_AUTHOR, c.mAuthor);
                values.put(COLUMN_UPDATED, StringUtils.toSqlString(c.mUpdated));
                values.put(COLUMN_BODY, c.mBody);
                values.put(COLUMN_STARTED, StringUtils.toSqlString(c.mStarted));
                values.put(COLUMN_SPENT, c.mSpent);
                values.put(COLUMN_SECONDS, c.mSeconds);

                mDatabase.insert(TABLE_WORKLOGS, null, values);

                allUserNames.add(c.mAuthor);
            }
        }
    }

    /**
     * Stores the details of one issue. Comments and worklogs are written first, then the authors
     * are stored as users (so the users join in retrieveCommentAndWorklogItems finds them), and
     * finally the issue row loses its stale flag.
     */
    @Override
    public void saveCommentsAndWorklogsAndLinks(AbstractClient client, String key,
            ArrayList<Comment> comments, ArrayList<Worklog> worklogs, String links, String remaining, String parent, String subtasks)
            throws RemoteException
    {
        HashSet<String> allUserNames = new HashSet<String>();
        saveComments(client, key, comments, allUserNames);
        saveWorklogs(client, key, worklogs, allUserNames);

        saveUsers(client, allUserNames);

        ContentValues values = new ContentValues();
        values.put(SqliteStorage.COLUMN_STALE, false);
        // Null leaves what is stored: a comment passes null links, time tracking, parent and
        // sub-tasks. A read issue page always gives sub-tasks, so the three go together.
        if (links != null) {
            values.put(SqliteStorage.COLUMN_LINKS, links);
        }
        if (subtasks != null) {
            values.put(SqliteStorage.COLUMN_REMAINING, StringUtils.getString(remaining));
            values.put(SqliteStorage.COLUMN_PARENT, StringUtils.getString(parent));
            values.put(SqliteStorage.COLUMN_SUBTASKS, StringUtils.getString(subtasks));
        }

        mDatabase.update(SqliteStorage.TABLE_BUGS, values, SqliteStorage.COLUMN_KEY
                + " = ?", new String[] { String.valueOf(key) });
    }

    /**
     * Same replace rule as saveWorklogs: null keeps the stored comments, and any other list
     * replaces all comments of this issue.
     */
    private void saveComments(AbstractClient client, String key, ArrayList<Comment> comments, HashSet<String> allUserNames)
    throws RemoteException
    {

        // Store comments
        if (comments != null)
        {
            mDatabase.delete(TABLE_COMMENTS, COLUMN_BUG + "=?", new String[] { String.valueOf(key) });

            ContentValues values = new ContentValues();
            for (Comment c : comments)
            {
                values.put(COLUMN_ID, c.mId);
                values.put(COLUMN_UPDATE_AUTHOR, c.mUpdateAuthor);
                values.put(COLUMN_CREATED, StringUtils.toSqlString(c.mCreated));
                values.put(COLUMN_BUG, key);
                values.put(COLUMN_UPDATED, StringUtils.toSqlString(c.mUpdated));
                values.put(COLUMN_BODY, c.mBody);

                mDatabase.insert(TABLE_COMMENTS, null, values);

                allUserNames.add(c.mUpdateAuthor);
            }
        }
    }

    /**
     * Copies the issue's fields into values and inserts or updates its row. values may already
     * hold other columns, as saveBugs does with unread and stale. A null issue is only logged.
     */
    @Override
    public void saveIssue(Bug i, boolean create, ContentValues values)
    {
        if (i == null)
        {
            Log.w("Evdefen-log", "saveIssue has null issue!");
        }
        else
        {
            values.put(COLUMN_RESOLUTION, i.mResolution);
            values.put(COLUMN_STATUS, i.mStatus);
            values.put(COLUMN_REPORTER, i.mReporter);
            values.put(COLUMN_ASSIGNEE, i.mAssignee);
            values.put(COLUMN_PROJECT, i.mProject);
            values.put(COLUMN_TYPE, i.mType);

            values.put(COLUMN_AFFECTS_VERSIONS, i.mAffectsVersions);
            values.put(COLUMN_FIX_VERSIONS, i.mFixVersions);

            values.put(COLUMN_VOTES, i.mVotes);
            values.put(COLUMN_CUSTOM_FIELD_VALUES, i.mCustomFields);
            values.put(COLUMN_COMPONENTS, i.mComponents);

            values.put(COLUMN_ENVIRONMENT, i.mEnvironment);

            values.put(COLUMN_DUEDATE, StringUtils.toSqlString(i.mDueDate));
            values.put(COLUMN_ATTACHMENTS, i.mAttachments);

            values.put(COLUMN_CREATED, StringUtils.toSqlString(i.mCreated));
            values.put(COLUMN_UPDATED, StringUtils.toSqlString(i.mUpdated));

            values.put(COLUMN_PRIORITY, i.mPriority);
            values.put(COLUMN_SUMMARY, i.mSummary);
            values.put(COLUMN_DESCRIPTION, i.mDescription);

            // A new issue starts unread, stale and not starred, with empty links and parent. The
            // key and raw id are written only on insert, because updates find the row by key.
            if (create)
            {
                // Specific creates!!
                values.put(COLUMN_RAW_ID, i.mRawId);
                values.put(COLUMN_KEY, i.mKey);
                values.put(COLUMN_UNREAD, true);
                values.put(COLUMN_STALE, true);
                values.put(COLUMN_STAR, false);
                values.put(COLUMN_LINKS, "");
                values.put(COLUMN_PARENT, "");

                // A plain insert: when the key already exists the row is not written and the
                // existing row stays.
                mDatabase.insert(TABLE_BUGS, null, values);
            }
            else
            {
                mDatabase.update(TABLE_BUGS, values, COLUMN_KEY + " = ?", new String[] { String.valueOf(i.mKey) });
            }
        }
    }

    // Inserts new issues and rewrites only those that changed since they were stored.
    @Override
    public void saveBugs(HashMap<String, Bug> bugs, Set<String> allUserNames)
    {
        if (bugs != null)
        {
            Set<String> keys = bugs.keySet();

            // Build up the parameters for the IN clause
            String[] keyArgs = inClauseArgs(keys);

            // Loads the stored update time, assignee and reporter of those issues that are already
            // cached.
            Cursor c = mDatabase.query(TABLE_BUGS, new String[]{
                    COLUMN_KEY, // 0
                    COLUMN_UPDATED,
                    COLUMN_ASSIGNEE,
                    COLUMN_REPORTER
            }, COLUMN_KEY + " IN " + inClausePlaceholders(keyArgs.length), keyArgs, null, null, null);

            final int szKey = 0;
            final int szUpdated = 1;
            final int szAssignee = 2;
            final int szReporter = 3;

            ContentValues values = new ContentValues();

            HashSet<String> removeKeys = new HashSet<String>();

            while (c.moveToNext())
            {
                String hasKey = c.getString(szKey);
                Calendar cal = StringUtils.fromSqlString(c.getString(szUpdated));

                // Records every key already cached, so the insert pass below skips them.
                removeKeys.add(hasKey);

                Bug i = bugs.get(hasKey);

                // Rewrites the row only when the stored update time is older than the incoming
                // one. Example: stored 09:00 and incoming 10:00 rewrites it and marks it unread
                // and stale.
                if (cal != null && cal.before(i.mUpdated))
                {
                    values.put(COLUMN_UNREAD, true);
                    values.put(COLUMN_STALE, true);
                    // All updates run before any insert, so the shared values never holds the key
                    // and raw id an insert puts into it.
                    saveIssue(i, false, values);

                    String oAssignee = c.getString(szAssignee);
                    // The new assignee is queued for saveUsers only when it differs from the
                    // stored assignee and from the new reporter.
                    if (!TextUtils.equals(oAssignee, i.mAssignee) && !TextUtils.equals(oAssignee, i.mReporter))
                    {
                        allUserNames.add(i.mAssignee);
                    }
                    String oReporter = c.getString(szReporter);
                    if (!oReporter.equals(i.mReporter) && !oReporter.equals(i.mAssignee))
                    {
                        allUserNames.add(i.mReporter);
                    }
                }
                else
                {
                    // Remove from bugs to save!
                    bugs.remove(hasKey);
                }
            }

            c.close();

            // Inserts only keys that were not cached. Example: for A (newer), B (unchanged) and C
            // (not cached), A is updated, B is removed from the map and C is inserted.
            for (Bug i : bugs.values())
            {
                if (!removeKeys.contains(i.mKey))
                {
                    // New insert!!
                    saveIssue(i, true, values);
                    allUserNames.add(i.mReporter);
                    allUserNames.add(i.mAssignee);
                }
            }
        }
    }

    /**
     * Stores a new color for one user and reports an event named onChangeColor with the id and
     * both colors.
     */
    @Override
    public void setColor(String username, String before, String now)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_COLOR, now);
        mDatabase.update(TABLE_USERS, values, COLUMN_ID + " = ?", new String[] { String.valueOf(username) });

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", username);
        params.put("color", now);
        params.put("before", before);
        FlurryEvent.onEvent("onChangeColor", params);
    }

    /**
     * Replaces a whole list: its total, then its entries from position 0, then the issues and
     * their users. The list entries are written before saveBugs, because saveBugs removes
     * unchanged issues from the map and the list would then lose them.
     */
    @Override
    public void saveList(AbstractClient client, String id, LinkedHashMap<String, Bug> bugs, int total)
    throws RemoteException
    {
        saveListCount(id, total);
        saveListBugs(id, bugs.keySet(), 0);

        HashSet<String> allUserNames = new HashSet<String>();
        // Store all bugs
        saveBugs(bugs, allUserNames);

        // Now all usernames
        saveUsers(client, allUserNames);
    }

    /**
     * Appends a page to an existing list starting at offset. Earlier entries and the stored total
     * stay as they are.
     */
    @Override
    public void addList(AbstractClient client, String id, LinkedHashMap<String, Bug> bugs, int offset)
    throws RemoteException
    {
        // First save the important data, then the details!
        // No need to clear things up!
        saveListBugs(id, bugs.keySet(), offset);

        // Make a set with all usernames
        HashSet<String> allUserNames = new HashSet<String>();
        // Store all bugs
        saveBugs(bugs, allUserNames);

        // Now all usernames
        saveUsers(client, allUserNames);
    }

    /**
     * Delete-then-insert keeps exactly one count row per list id.
     */
    private void saveListCount(String id, int total)
    {
        mDatabase.delete(TABLE_LIST_COUNTS, COLUMN_ID + " = ?", new String[] { String.valueOf(id) });

        // Store the count
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, id);
        values.put(COLUMN_TOTAL, total);

        mDatabase.insert(TABLE_LIST_COUNTS, null, values);
    }

    /**
     * Writes list entries with sort positions counting up from count. Example: count 20 with three
     * keys gives sort 20, 21 and 22. Positions follow the set's iteration order, which for a
     * LinkedHashMap's keys is insertion order.
     */
    private void saveListBugs(String id, Set<String> bugs, int count)
    {
        // Only clear the list when starting from the first position
        if (count == 0)
        {
            mDatabase.delete(TABLE_LIST_ISSUES, COLUMN_ID + " = ?", new String[] { String.valueOf(id) });
        }

        ContentValues values = new ContentValues();
        // Save the key
        for (String name : bugs)
        {
            // Store the mapping
            values.put(COLUMN_ID, id);
            values.put(COLUMN_KEY, name);
            values.put(COLUMN_SORT, count++);

            mDatabase.insert(TABLE_LIST_ISSUES, null, values);
        }
    }

    /**
     * Replaces all resolutions with the given list; the same full replace is used for statuses,
     * priorities, types and custom fields.
     */
    @Override
    public void saveResolutions(ArrayList<Resolution> resolutions)
    {
        mDatabase.delete(TABLE_RESOLUTIONS, null, null);

        ContentValues values = new ContentValues();
        for (Resolution r : resolutions)
        {
            values.put(COLUMN_ID, r.mId);
            values.put(COLUMN_NAME, r.mName);
            mDatabase.insert(TABLE_RESOLUTIONS, null, values);
        }
    }

    @Override
    public void saveStatuses(ArrayList<Status> statuses)
    {
        mDatabase.delete(TABLE_STATUSES, null, null);

        ContentValues values = new ContentValues();
        for (Status s : statuses)
        {
            values.put(COLUMN_ID, s.mId);
            values.put(COLUMN_NAME, s.mName);
            mDatabase.insert(TABLE_STATUSES, null, values);
        }
    }

    /**
     * Replaces the rows of one project in the given table. Only tables with project, id and name
     * columns fit, namely the components, versions and security tables.
     */
    @Override
    public void saveProjectStuff(String tableName, String project, ArrayList<NamedObject> stuff)
    {
        // needless to say, only version - component - securityLevels are allowed!
        mDatabase.delete(tableName, COLUMN_PROJECT + "=?", new String[] { String.valueOf(project) });

        ContentValues values = new ContentValues();
        for (NamedObject n : stuff)
        {
            values.put(COLUMN_PROJECT, project);
            values.put(COLUMN_ID, n.mId);
            values.put(COLUMN_NAME, n.mName);
            mDatabase.insert(tableName, null, values);
        }
    }

    @Override
    public void savePriorities(ArrayList<Priority> priorities)
    {
        mDatabase.delete(TABLE_PRIORITIES, null, null);

        ContentValues values = new ContentValues();
        for (Priority p : priorities)
        {
            values.put(COLUMN_ID, p.mId);
            values.put(COLUMN_NAME, p.mName);
            mDatabase.insert(TABLE_PRIORITIES, null, values);
        }
    }

    @Override
    public void saveBugTypes(ArrayList<Type> types)
    {
        mDatabase.delete(TABLE_TYPES, null, null);

        ContentValues values = new ContentValues();
        for (Type t : types)
        {
            values.put(COLUMN_ID, t.mId);
            values.put(COLUMN_NAME, t.mName);
            mDatabase.insert(TABLE_TYPES, null, values);
        }
    }

    @Override
    public void saveCustomFields(ArrayList<CustomField> customFields)
    {
        mDatabase.delete(TABLE_CUSTOM_FIELDS, null, null);

        ContentValues values = new ContentValues();
        for (CustomField cf : customFields)
        {
            values.put(COLUMN_ID, cf.mId);
            values.put(COLUMN_NAME, cf.mName);
            mDatabase.insert(TABLE_CUSTOM_FIELDS, null, values);
        }
    }

    /**
     * Adds users not yet stored. Existing ids are removed from the caller's set, then each
     * remaining non-empty id costs one client.getUser call. A null name leaves that id unstored,
     * so a later call asks for it again.
     */
    @Override
    public void saveUsers(AbstractClient client, Set<String> allUserNames)
    throws RemoteException
    {
        // Build up the parameters for the IN clause
        String[] idArgs = inClauseArgs(allUserNames);

        Cursor c = mDatabase.query(TABLE_USERS, new String[]{
                COLUMN_ID
        }, COLUMN_ID + " IN " + inClausePlaceholders(idArgs.length), idArgs, null, null, null);

        final int szId = 0;

        // remove all that have already been saved
        while (c.moveToNext())
        {
            String id = c.getString(szId);
            allUserNames.remove(id);
        }

        c.close();

        // Get the names of these usernames and color now
        ContentValues values = new ContentValues();
        for (String id : allUserNames)
        {
            if (!TextUtils.isEmpty(id))
            {
                String name = client.getUser(id);

                if (name != null)
                {
                    // New users get a random color of six characters, each drawn from these
                    // sixteen hex digits, for example "3FA09C".
                    char colors[] = new char[]{
                            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E',
                            'F'
                    };

                    StringBuffer color = new StringBuffer();
                    for (int i = 0; i < 6; i++)
                    {
                        color.append(colors[(int) (Math.random() * 16)]);
                    }

                    values.put(COLUMN_ID, id);
                    values.put(COLUMN_NAME, name);
                    values.put(COLUMN_COLOR, color.toString());

                    mDatabase.insert(TABLE_USERS, null, values);
                }
            }
        }
    }

    /**
     * Copies the non-null values into an array of bind arguments for an IN clause.
     */
    private static String[] inClauseArgs(Set<String> values)
    {
        ArrayList<String> args = new ArrayList<String>();
        for (String v : values)
        {
            if (v != null)
            {
                args.add(v);
            }
        }
        return args.toArray(new String[args.size()]);
    }

    /**
     * Builds one placeholder per argument. Example: 3 gives "(?,?,?)" and 0 gives "()".
     */
    private static String inClausePlaceholders(int count)
    {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < count; i++)
        {
            if (i > 0)
            {
                sb.append(',');
            }
            sb.append('?');
        }
        return sb.append(')').toString();
    }

    /**
     * Sets the unread flag of one issue, so it is counted in the Unread list and the unread sums
     * again.
     */
    @Override
    public void setBugUnread(String id)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_UNREAD, true);
        mDatabase.update(TABLE_BUGS, values, COLUMN_KEY + " = ?", new String[] { String.valueOf(id) });
    }

    /**
     * Stores the star flag and reports an event named onToggleStar with the key and the new value.
     */
    @Override
    public void setBugStar(String id, boolean star)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_STAR, star);
        mDatabase.update(TABLE_BUGS, values, COLUMN_KEY + " = ?", new String[] { String.valueOf(id) });

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("key", id);
        map.put("star", Boolean.toString(star));

        FlurryEvent.onEvent("onToggleStar", map);
    }

    /**
     * Clears unread for many issues at once. The key list is written into the SQL text by
     * StringUtils.getInClause, not bound, so no argument array is passed.
     */
    @Override
    public void setBugsRead(Set<String> bugs)
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_UNREAD, false);

        mDatabase.update(TABLE_BUGS, values, COLUMN_KEY + " IN " + StringUtils.getInClause(bugs), null);
    }

    /**
     * Brings the projects table in line with the given map: projects missing from the map are
     * deleted, existing ones get a new name and lead, and new ones are inserted with their raw id.
     */
    @Override
    public void saveProjects(HashMap<String, Project> projects)
    throws RemoteException
    {
        // delete all the not found ones
        Set<String> projectSet = projects.keySet();
        StringBuffer firstSet = StringUtils.getInClause(projectSet);
        mDatabase.delete(TABLE_PROJECTS, COLUMN_ID + " NOT IN " + firstSet.toString(), null);

        Cursor c = mDatabase.query(TABLE_PROJECTS, new String[]{
                COLUMN_ID
        }, COLUMN_ID + " IN " + firstSet.toString(), null, null, null, null);

        // Looks up the id column by name instead of assuming index 0.
        int szProjectId = c.getColumnIndexOrThrow(COLUMN_ID);

        HashSet<String> allUserNames = new HashSet<String>();

        HashSet<String> removeSaves = new HashSet<String>();

        // We have this subset now.
        while (c.moveToNext())
        {
            ContentValues values = new ContentValues();
            String id = c.getString(szProjectId);
            removeSaves.add(id);
            Project p = projects.get(id);
            values.put(COLUMN_NAME, p.mName);
            values.put(COLUMN_LEAD, p.mLead);
            allUserNames.add(p.mLead);

            mDatabase.update(TABLE_PROJECTS, values, COLUMN_ID + " = ?", new String[] { String.valueOf(id) });
        }

        c.close();

        ContentValues values = new ContentValues();
        // The reused values sets all four columns on every pass, so no field carries over from the
        // previous project.
        for (Project p : projects.values())
        {
            if (!removeSaves.contains(p.mId))
            {
                values.put(COLUMN_RAW_ID, p.mRawId);
                values.put(COLUMN_ID, p.mId);
                values.put(COLUMN_NAME, p.mName);
                values.put(COLUMN_LEAD, p.mLead);

                allUserNames.add(p.mLead);

                mDatabase.insert(TABLE_PROJECTS, null, values);
            }
        }
    }

    /**
     * Brings the filters table in line with the given map in the same way as saveProjects.
     */
    @Override
    public void saveFilters(HashMap<String, Filter> filters)
    {
        // delete all the not found ones
        Set<String> projectSet = filters.keySet();
        StringBuffer firstSet = StringUtils.getInClause(projectSet);
        mDatabase.delete(TABLE_FILTERS, COLUMN_ID + " NOT IN " + firstSet.toString(), null);

        // This is a much better method than updating them all!
        Cursor c = mDatabase.query(TABLE_FILTERS, new String[]{
                COLUMN_ID
        }, COLUMN_ID + " IN " + firstSet.toString(), null, null, null, null);

        int szFilterId = c.getColumnIndexOrThrow(COLUMN_ID);

        HashSet<String> filterSaves = new HashSet<String>();

        // We have this subset now.
        while (c.moveToNext())
        {
            ContentValues values = new ContentValues();
            String id = c.getString(szFilterId);
            filterSaves.add(id);
            Filter f = filters.get(id);
            values.put(COLUMN_NAME, f.mName);
            // A total of -1 leaves the stored total unchanged on update; a new filter is inserted
            // with its total as given, -1 included.
            if (f.mTotal != -1) values.put(SqliteStorage.COLUMN_TOTAL, f.mTotal);
            mDatabase.update(TABLE_FILTERS, values, COLUMN_ID + " = ?", new String[] { String.valueOf(id) });
        }

        c.close();

        ContentValues values = new ContentValues();
        for (Filter f : filters.values())
        {
            if (!filterSaves.contains(f.mId))
            {
                values.put(COLUMN_ID, f.mId);
                values.put(COLUMN_NAME, f.mName);
                values.put(COLUMN_TOTAL, f.mTotal);

                mDatabase.insert(TABLE_FILTERS, null, values);
            }
        }
    }

    /**
     * Reads rawId from the row whose column equals value. The table and column names are placed
     * into the SQL directly. Returns the empty string, after a logged warning, when no row
     * matches.
     */
    public String getRawId(String table, String column, String value)
    {
        Cursor c = mDatabase
        .rawQuery("SELECT rawId from " + table + " WHERE " + column + "=?", new String[] { String.valueOf(value) });

        String result = "";

        if (c.moveToNext())
        {
            result = c.getString(0);
        }
        else
        {
            // should never happen
            Log.w("Evdefen-log", "Can't find -" + value + "- (" + column + ") in " + table);
        }

        c.close();

        return result;
    }

    @Override
    public String getBugRawId(String key)
    {
        return getRawId(TABLE_BUGS, COLUMN_KEY, key);
    }

    @Override
    public String getProjectRawId(String id)
    {
        return getRawId(TABLE_PROJECTS, COLUMN_ID, id);
    }

    /**
     * True when the name of the issue's type, looked up in bug_types, equals StringUtils.SUBTASK.
     * When the issue or its type is missing, the result stays the empty string and is compared as
     * such.
     */
    @Override
    public boolean isSubtask(String key)
    {
        Cursor c = mDatabase
        .rawQuery("SELECT t.name from " + TABLE_BUGS + " b, " + TABLE_TYPES + " t " +
                " WHERE key=? AND t.id=b.type"
        , new String[] { String.valueOf(key) });

        String result = "";

        if (c.moveToNext())
        {
            result = c.getString(0);
        }

        c.close();

        return result.equals(StringUtils.SUBTASK);
    }

}
