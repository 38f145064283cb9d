/*
 * Declares, without fields or method bodies, what a storage backend must implement to keep
 * issue-tracker data locally: projects, custom fields, users, bugs, bug lists, lookup values,
 * filters, dashboard entries, read and star flags, and comments with worklogs. Read methods mostly
 * hand back plain string lists, GenericItem lists or Quad tuples. Several save methods declare
 * RemoteException, so callers must handle a remote failure even when they only mean to store data.
 * Any shared state lives in subclasses, and this class fixes no call order.
 */
package com.evdefen.android.apps.evdefen.storage;

import android.content.ContentValues;

import com.evdefen.android.apps.evdefen.JqlQuery;
import com.evdefen.android.apps.evdefen.Quad;
import com.evdefen.android.apps.evdefen.activity.BugActivity;
import com.evdefen.android.apps.evdefen.client.AbstractClient;
import com.evdefen.android.apps.evdefen.connect.RemoteException;
import com.evdefen.android.apps.evdefen.ga.GenericItem;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Every member is abstract, so a concrete subclass must implement each declaration before it can
 * be instantiated.
 */
public abstract class AbstractStorage {
	public abstract void saveProjects(final HashMap<String, Project> projects) throws RemoteException;
	public abstract void saveCustomFields(final ArrayList<CustomField> customfields);
	public abstract HashMap<String, CustomField> getCustomFields();
	/**
	 * Takes a client as well as the user names and may throw RemoteException, so saving users can
	 * fail on the remote side.
	 */
	public abstract void saveUsers(final AbstractClient client, final Set<String> users) throws RemoteException;
	public abstract String getBugRawId(final String key);
	public abstract String getProjectRawId(final String key);
	/**
	 * User names travel with the bug map, so one call can record both the bugs and the people
	 * named in them.
	 */
	public abstract void saveBugs(final HashMap<String, Bug> bugs, final Set<String> userNames);
	/**
	 * ContentValues is Android's column-to-value map for a database row, given here alongside the
	 * Bug and a create flag.
	 */
	public abstract void saveIssue(final Bug bug, final boolean create, final ContentValues values);
	/**
	 * The LinkedHashMap keeps bugs in insertion order. addList places them from offset on, and
	 * saveList is given the list's total, which need not equal the map size.
	 */
	public abstract void addList(final AbstractClient client, final String key, final LinkedHashMap<String, Bug> bugs, final int offset) throws RemoteException;
	public abstract void saveList(final AbstractClient client, final String key, final LinkedHashMap<String, Bug> bugs, final int total) throws RemoteException;
	/**
	 * Read apart from getListDownloadCount, since a list's total and its downloaded count can
	 * differ, for instance a total of 120 with 50 fetched.
	 */
	public abstract int getListTotal(final String list);
	public abstract int getListDownloadCount(final String list);
	public abstract void saveResolutions(final ArrayList<Resolution> resolutions);
	public abstract void savePriorities(final ArrayList<Priority> priorities);
	public abstract void saveStatuses(final ArrayList<Status> statuses);
	public abstract void saveBugTypes(final ArrayList<Type> types);
	public abstract void setColor(final String key, String oldValue, final String newValue);
	
	/**
	 * The table name is a parameter, so this one method writes a project's named objects into
	 * whichever table the caller names.
	 */
	public abstract void saveProjectStuff(final String tableName, final String project, final ArrayList<NamedObject> entries);
	public abstract ArrayList<String> retrieveUsers();
	
	public abstract ArrayList<String> retrieveProjects();
	public abstract boolean isDashboardEntry(final String key);
	public abstract boolean isSubtask(final String key);
	
	/**
	 * Both the old and the new key are passed, so one call can change an entry's key as well as
	 * its name and icon.
	 */
	public abstract void updateDashboardEntry(final String oldKey, final String newKey, final String name,
			final String icon);
	
	public abstract ArrayList<String> retrieveFilters();
	
	public abstract JqlQuery retrieveDashboardQuery(final String key);
	
	/**
	 * Returns an array of queries for a username, unlike retrieveDashboardQuery, which looks up
	 * one query by entry key.
	 */
	public abstract JqlQuery[] retrieveDashboardQueries(final String username);
	
	public abstract void deleteDashboardEntry(final String key);
	
	public abstract void saveFilters(final HashMap<String, Filter> filters);
	public abstract ArrayList<String> retrieveStatuses();
	
	public abstract ArrayList<String> retrieveResolutions();
	public abstract ArrayList<String> retrieveIssues();
	
	public abstract ArrayList<String> retrievePriorities();
	public abstract ArrayList<String> retrieveVersions(final String projectKey);
	public abstract ArrayList<String> retrieveComponents(final String projectKey);
	public abstract ArrayList<String> retrieveBugTypes(final String projectKey);
	/**
	 * Overload without a project key, next to the per-project variant above.
	 */
	public abstract ArrayList<String> retrieveBugTypes();
	public abstract void setBugStar(final String key, final boolean star);
	public abstract void setBugUnread(final String key);
	/**
	 * Marking read takes a set, so duplicate keys collapse before the call, while setBugUnread
	 * handles one key at a time.
	 */
	public abstract void setBugsRead(final Set<String> keys);
	public abstract Quad<Integer,Integer,Integer,Integer> getUnreadCount();
	public abstract void populateDashboard(final String myUsername);
	public abstract ArrayList<GenericItem> retrieveHomeItems();
	public abstract ArrayList<GenericItem> retrieveProjectItems();
	public abstract ArrayList<GenericItem> retrieveFilterItems();
	public abstract ArrayList<GenericItem> retrieveQuickItems(final String selection);
	public abstract ArrayList<GenericItem> retrieveUserItems();
	public abstract ArrayList<GenericItem> retrieveIssueItems(final String selection);
	public abstract BugActivity.FullBug retrieveFullBug(final String key);
	/**
	 * Returns four strings for one bug key, the same kinds of single-string data that
	 * saveCommentsAndWorklogsAndLinks stores.
	 */
	public abstract Quad<String, String, String, String> retrieveRemainingAndParentAndSubtasksAndLinks(String bugKey);
	/**
	 * The int percentageLeft is passed with the bug key when building the comment and worklog
	 * items.
	 */
	public abstract ArrayList<GenericItem> retrieveCommentAndWorklogItems(String bugKey, int percentageLeft);
	public abstract void onMyUsername(final String myUsername);
	/**
	 * Comments and worklogs arrive as lists, while links, remaining, parent and subtasks are
	 * single strings.
	 */
	public abstract void saveCommentsAndWorklogsAndLinks(final AbstractClient client, final String key, final ArrayList<Comment> comments,
			final ArrayList<Worklog> worklogs, final String links, final String remaining,
			final String parent,	final String subtasks) throws RemoteException;
	/**
	 * Stale bugs come back as a list of strings rather than Bug objects.
	 */
	public abstract ArrayList<String> retrieveStaleBugs();
}
