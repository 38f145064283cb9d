/*
 * Keeps one logged-in connection to a remote issue tracker and uses it to download projects,
 * filters, issue lists, comments, worklogs and linked issues into local storage, and to send edits
 * back. ShowTask reads cached items from storage on a background thread, then adds a status
 * divider and an optional "load more" header. When the data is stale, it starts an UpdateTask. On
 * success, UpdateTask records the last-updated time and runs a new ShowTask with once set to
 * false, so the cycle does not repeat. Many remote calls take a once flag: on
 * SessionTimedOutException they drop the shared client through refreshClient, which makes the next
 * getClient log in again, and then retry one time.
 */
package com.evdefen.android.apps.evdefen;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.atlassian.jira.rpc.soap.beans.RemoteFieldValue;
import com.atlassian.jira.rpc.soap.beans.RemoteIssue;
import com.evdefen.android.apps.evdefen.activity.ProgressIssueActivity;
import com.evdefen.android.apps.evdefen.client.AbstractClient;
import com.evdefen.android.apps.evdefen.client.JiraClient;
import com.evdefen.android.apps.evdefen.connect.NoSuchOperationException;
import com.evdefen.android.apps.evdefen.connect.RemoteException;
import com.evdefen.android.apps.evdefen.connect.SessionTimedOutException;
import com.evdefen.android.apps.evdefen.connect.SoapConnect;
import com.evdefen.android.apps.evdefen.ga.GenericAdapter;
import com.evdefen.android.apps.evdefen.ga.GenericItem;
import com.evdefen.android.apps.evdefen.ga.HeaderItem;
import com.evdefen.android.apps.evdefen.list.CommentItem;
import com.evdefen.android.apps.evdefen.list.DividerItem;
import com.evdefen.android.apps.evdefen.model.Attachment;
import com.evdefen.android.apps.evdefen.model.Bug;
import com.evdefen.android.apps.evdefen.model.Comment;
import com.evdefen.android.apps.evdefen.model.CustomField;
import com.evdefen.android.apps.evdefen.model.Filter;
import com.evdefen.android.apps.evdefen.model.NamedObject;
import com.evdefen.android.apps.evdefen.model.Priority;
import com.evdefen.android.apps.evdefen.model.Project;
import com.evdefen.android.apps.evdefen.model.Resolution;
import com.evdefen.android.apps.evdefen.model.ServerInfo;
import com.evdefen.android.apps.evdefen.model.Type;
import com.evdefen.android.apps.evdefen.model.Worklog;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Vector;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class Updater {
	/**
	 * The shared session for every static call here. Null means the next getClient logs in again
	 * with the credentials stored in Prefs.
	 */
	private static AbstractClient sClient = null;
	
	/**
	 * Both callbacks are invoked from onPostExecute, so they run on the UI thread.
	 */
	public static interface UpdaterHandlers {
		void onSuccess();
		void onFailure(RemoteException e);
	}
	
	/**
	 * Runs ensureProjectStuff off the UI thread. Unlike most calls in this class, it has no
	 * session-timeout retry.
	 */
	public static class EnsureProjectTask extends AsyncTask<Void, Void, RemoteException> {

		private final String mId; 
		private final String mRawId;
		private final UpdaterHandlers mHandler;
		
		public EnsureProjectTask(String id, String rawId, UpdaterHandlers handler) {
			super();
			mId = id;
			mRawId = rawId;
			mHandler = handler;
		}
		
		@Override
		protected RemoteException doInBackground(
				Void... params) {
			try {
				getClient().ensureProjectStuff(mId, mRawId);
				return null;
			} catch (RemoteException e) {
				// The exception is returned rather than thrown so that onPostExecute, on the UI
				// thread, can report it.
				return e;
			}
		}
		
		public void onPostExecute(RemoteException e) {
			if (e != null) {
        		Toast.makeText(EvdefenApp.sContext, "Please try later - error: " + e.getMessage(), Toast.LENGTH_LONG).show();    	
	            Log.e("Evdefen-log", e.getMessage(), e);
	            // The handler is optional; a null handler only skips the callback.
	            if (mHandler != null) {
	            	mHandler.onFailure(e);
	            }
			} else {
				// The populated flag is set before onSuccess, so the handler already sees it.
				Prefs.setProjectPopulated(mId);
				if (mHandler != null) {
					mHandler.onSuccess();	
				}
			}
		}
	}
	
	/**
	 * Selects both the download path and the staleness rule. Its toString, joined with the list
	 * id, also forms the last-updated preference key.
	 */
	public enum UpdaterType {
		CONTAINER_LIST, // Projects, Filters
		ISSUE_LIST,
		COMMENT_WORKLOG_LIST,
	}
	
	/**
	 * A failed login throws and leaves sClient null, so the next call tries to log in again.
	 */
	private static AbstractClient getClient() throws RemoteException {
		if (sClient == null) {
			sClient = getConnectedClient();
		}
		return sClient;
	}
	
	private static AbstractClient getConnectedClient() throws RemoteException {
		String server = Prefs.getServer();
		String username = Prefs.getUsername();
		String password = Prefs.getPassword();
		return getConnectedClient(server, username, password);
	}
	
    /**
     * Builds a fresh SOAP-backed client and logs in. Login failures are rethrown with friendlier
     * text chosen by substring match; any other message passes through unchanged.
     */
    public static AbstractClient getConnectedClient(String server, String username, String password) throws RemoteException {
    	try {
			AbstractClient newClient = new JiraClient(new SoapConnect(server));
			newClient.login(username, password);
			return newClient;
    	} catch (RemoteException e) {

    		String err = e.getMessage();
    		if (err.contains("exception.RemoteAuthenticationException")) {
                err = "Invalid username or password!";
            } else if (err.contains("Non XML response")) {
                err = "SOAP RPC is disabled?";
            }
    		throw new RemoteException(err);
    		
    	}
    }
    
    /**
     * Decides whether cached data must be fetched again. Comment and worklog lists refresh only
     * when enforce is set, whatever their age. "users", "quick…" containers and special issue-list
     * ids never refresh. Everything else refreshes when it has no timestamp or is older than its
     * allowance. Example: with an update frequency of "30", issues get 60 minutes, so data last
     * updated 61 minutes ago is stale.
     */
    public static boolean isUpdateRequired(Calendar now, Calendar lastUpdated, UpdaterType which, String id, boolean enforce) {
    	boolean updateRequired;
    	if (which == UpdaterType.COMMENT_WORKLOG_LIST) {
    		updateRequired = enforce;
    	} else if (which == UpdaterType.CONTAINER_LIST && ("users".equals(id) || id.startsWith("quick"))) {
			updateRequired = false;
    	} else if (which == UpdaterType.ISSUE_LIST && EvdefenApp.sSpecialIds.contains(id)) {
    		updateRequired = false;
    	} else {
    		if (lastUpdated == null) {
    			updateRequired = true;
    		} else {
    			long extra;
    			if (enforce) {
    				extra = StringUtils.SECOND_MS; // just 1 second staleness required.
    			} else if (which == UpdaterType.CONTAINER_LIST) {
    				if (id.equals("projects")) {
    					// 8*7*24*60*60 is 4,838,400, which fits in an int. The final
    					// multiplication by 1000L makes the result a long (4,838,400,000 ms),
    					// which is beyond int range.
    					extra = 8*7*24*60*60*1000L; // 8 weeks (stale) of data for projects
    				} else {
    					extra = StringUtils.FOUR_WEEK_MS; // 4 weeks (stale) of data for filters
    				}
    			} else {
    				// The preference is stored as a string of minutes, so it is parsed here.
    				int updateFreq = Integer.parseInt(EvdefenApp.sSharedPrefs.getString(Prefs.UPDATE_FREQUENCY, Prefs.UPDATE_FREQUENCY_DEF));
    				extra = updateFreq*2*StringUtils.MINUTE_MS; // twice the update frequency (stale) of data for issues
    			}
    			updateRequired = isUpdateRequiredHelper(now, lastUpdated, extra);
    		}
    	}
		return updateRequired;
    }
    
    /**
     * A null timestamp always counts as stale. The comparison is strict, so a gap exactly equal to
     * extra is still fresh.
     */
    public static boolean isUpdateRequiredHelper(Calendar now, Calendar lastUpdated, long extra) {
    	if (lastUpdated == null) {
    		return true;
    	} else {
    		long timeGap = now.getTimeInMillis() - lastUpdated.getTimeInMillis();
    		return timeGap > extra;
    	}
    }
    
	/**
	 * Returns a count as text: a number for containers and issue lists, or "comments worklogs
	 * links" for a comment list. Any container id other than "filters" downloads projects. On a
	 * session timeout with once set, it resets the client and calls itself with once false, so
	 * there is at most one retry.
	 */
	public static String download(UpdaterType which, String id, HashSet<String> keys, boolean once) throws RemoteException {
		String retval;
		try {
			if (which == UpdaterType.CONTAINER_LIST) {
	    		if ("filters".equals(id))
    				retval = Integer.toString(downloadFilters());
	    		else
	    			retval = Integer.toString(downloadProjects());
			} else if (which == UpdaterType.ISSUE_LIST) {
				retval = Integer.toString(downloadIssueList(id, keys));
			} else if (which == UpdaterType.COMMENT_WORKLOG_LIST) {
				retval = downloadCommentsAndWorklogsAndLinks(id);
			} else {
				retval = "-1";
			}
		} catch (SessionTimedOutException e) {
			if (once) {
				refreshClient(e.getMessage());
				retval = download(which, id, keys, false);
			} else {
				throw e;
			}
		}
		return retval;
	}
	
	/**
	 * Refreshes priorities, statuses, resolutions, issue types and custom fields at most every
	 * four weeks, under its own "metav2" key. Returns -1 when nothing was needed, otherwise the
	 * total number of items saved. An error in any step except custom fields propagates before the
	 * timestamp is written, so the next call tries the whole batch again. The stored time is the
	 * now passed in, not the finish time.
	 */
	public static int downloadMetaInformationIfRequired(Calendar now) throws RemoteException {
		String key = Prefs.LAST_UPDATED_PREFIX + "metav2";
		int metaCount = -1;
		Calendar lastUpdated = StringUtils.fromSqlString(EvdefenApp.sSharedPrefs.getString(key, null));
		boolean updateRequired = Updater.isUpdateRequiredHelper(now, lastUpdated, StringUtils.FOUR_WEEK_MS);
		if (updateRequired) {
			metaCount = 0;
			AbstractClient client = getClient();
			
			ArrayList<Priority> priorities = client.getPriorities();
			metaCount += priorities.size();
			EvdefenApp.sStorage.savePriorities(priorities);
			
			ArrayList<com.evdefen.android.apps.evdefen.model.Status> statuses = client.getStatuses();
			metaCount += statuses.size();
			EvdefenApp.sStorage.saveStatuses(statuses);
			
			ArrayList<Resolution> resolutions = client.getResolutions();
			metaCount += resolutions.size();
			EvdefenApp.sStorage.saveResolutions(resolutions);
			
			ArrayList<Type> bugTypes = client.getBugTypes();
			metaCount += bugTypes.size();
			EvdefenApp.sStorage.saveBugTypes(bugTypes);

			// Custom fields are optional: a failure is only logged, and the other metadata is
			// still saved and timestamped.
			try {
				ArrayList<CustomField> customFields = client.getCustomFields();
				metaCount += customFields.size();
				EvdefenApp.sStorage.saveCustomFields(customFields);
			} catch (RemoteException e) {
				Log.w("Evdefen-log", "Retrieving custom fields failed!", e);
				// no worries...
			}
			EvdefenApp.sSharedPrefs.edit().putString(key, StringUtils.toSqlString(now)).commit();
		}
		return metaCount;
	}
	
	/**
	 * The size is taken before saving, and that size is what download reports.
	 */
	public static int downloadFilters() throws RemoteException{
		HashMap<String, Filter> filters = getClient().getFilters();
		int filterCount = filters.size();
		EvdefenApp.sStorage.saveFilters(filters);
		return filterCount;
	}

	public static int downloadProjects() throws RemoteException {
		HashMap<String, Project> projects = getClient().getProjects();
		int projectCount = projects.size();
		EvdefenApp.sStorage.saveProjects(projects);
		return projectCount;
	}
	
	/**
	 * Fetches linked issues through a JQL search, then comments and worklogs, and saves them
	 * together under issueKey. A missing operation, a validation error or a file-not-found leaves
	 * issues null, which reports -1 and an empty link string; other errors propagate. Example
	 * result: "3 0 -1" means 3 comments, no worklogs and no link lookup.
	 */
	public static String downloadCommentsAndWorklogsAndLinks(String issueKey) throws RemoteException {
		AbstractClient client = getClient();
		LinkedHashMap<String, Bug> issues = null;
		try {
			issues = ((JiraClient)client).getIssuesFromJqlSearch("issue in linkedIssues('" + issueKey + "')", Prefs.LINKED_ISSUE_LIMIT);
		} catch (NoSuchOperationException e) {
			Log.w("Evdefen-log", e.getMessage());
		} catch (RemoteException e) {
			String error = e.toString();
			if (error.contains("com.atlassian.jira.rpc.exception.RemoteValidationException") ||
					error.contains("java.io.FileNotFoundException")) {
				Log.w("Evdefen-log", e.getMessage());
			} else {
				throw e;
			}
		}
		
		Triple<String, String, String> t = StringUtils.getRemainingAndParentAndSubtasks(issueKey);
		
		int issueCount = (issues == null) ? -1 : issues.size();
		String linkedIssues = "";
		if (issueCount > 0) {
			// keySet().toString() gives "[A-1, B-2]"; stripping the brackets leaves "A-1, B-2" for
			// storage.
			linkedIssues = issues.keySet().toString();
			linkedIssues = linkedIssues.substring(1, linkedIssues.length() - 1);
			// Linked issues are also stored as an issue list keyed by the issue key, with total
			// -1.
			EvdefenApp.sStorage.saveList(client, issueKey, issues, -1);
		}
		
		ArrayList<Comment> comments = client.getComments(issueKey);
		int commentCount = (comments == null) ? -1 : comments.size();
		
		ArrayList<Worklog> worklogs = client.getWorklogs(issueKey);
		int worklogCount = (worklogs == null) ? -1 : worklogs.size();
		
		EvdefenApp.sStorage.saveCommentsAndWorklogsAndLinks(client, issueKey, comments, worklogs, linkedIssues, t.first, t.second, t.third);
		
		return commentCount + " " + worklogCount + " " + issueCount;
	}
	
	/**
	 * The first character of id picks the source ("F" filter, "T" text search, "C"/"P"/"U"/"J"
	 * JQL), and the rest is the raw query or id. With keys null, it fetches a first page sized by
	 * storage, looks up the total and replaces the list. With keys given, it loads LOAD_MORE_LIMIT
	 * more from an offset equal to keys.size() and appends them. Any other prefix fetches nothing,
	 * saves nothing and returns -1.
	 */
	public static int downloadIssueList(String id, HashSet<String> keys) throws RemoteException {
    	AbstractClient client = getClient();
    	LinkedHashMap<String, Bug> issues = null;
    	int offset = (keys == null) ? 0 : keys.size();
    	int downloadCount;
    	int total;
    	if (keys != null) {
    		downloadCount = Prefs.LOAD_MORE_LIMIT;
    		// The total is looked up only for a first page; appended pages leave it at -1.
    		total = -1;
    	} else {
    		downloadCount = EvdefenApp.sStorage.getListDownloadCount(id);
    		total = -1;
    	}
    	String rawid = id.substring(1);
    	if (id.startsWith("F")) {
			issues = client.getIssuesFromFilter(rawid, offset, downloadCount);
    		if (offset == 0)
    			total = client.getIssueCountForFilter(rawid);
		} else if (id.startsWith("T")) {
	    	issues = ((JiraClient)client).getIssuesFromTextSearch(rawid, offset, downloadCount);
	    	if (offset == 0)
	    		total = StringUtils.getTxtCount(rawid);
		} else if (id.startsWith("C") || id.startsWith("P") || id.startsWith("U") || id.startsWith("J")) {
			if (keys != null) {
				// JQL searches take no offset, so already-held issues are excluded instead. For
				// example, keys {A-1, A-2} and "project = X" become "(key != 'A-1' and key!='A-2')
				// and project = X".
				rawid = "(key != '" + TextUtils.join("' and key!='", keys) + "') and " + rawid;
			}			
	    	issues = ((JiraClient)client).getIssuesFromJqlSearch(rawid, downloadCount);
	    	if (offset == 0) {
	    		total = StringUtils.getJqlCount(rawid);
	    	}
		}
    	int issueCount = (issues == null) ? -1 : issues.size();
    	if (issues != null) {
    		if (offset == 0) {
    			EvdefenApp.sStorage.saveList(client, id, issues, total);
    		} else {
    			EvdefenApp.sStorage.addList(client, id, issues, offset);
    		}
    	}
		return issueCount;
	}

	/**
	 * Adds a worklog when meta carries a spent time, otherwise adds a comment. It then refetches
	 * only the list that changed and saves it, passing null for the others. Finally it refreshes
	 * the issue itself with once false, so a timeout there propagates. A session timeout anywhere
	 * in the try retries the whole method once.
	 */
	public static void addCommentOrWorklogAndUpdate(String issueKey, String comment, Worklog.WorklogMeta meta, boolean once) throws RemoteException {
		try {
			AbstractClient client = getClient();
			if (meta != null && meta.mSpent != null) {
				client.addWorklog(issueKey, comment, meta);
				Triple<String, String, String> t = StringUtils.getRemainingAndParentAndSubtasks(issueKey);				
				EvdefenApp.sStorage.saveCommentsAndWorklogsAndLinks(client, issueKey, null, client.getWorklogs(issueKey), null, t.first, t.second, t.third);
			} else {
				client.addComment(issueKey, comment);
				EvdefenApp.sStorage.saveCommentsAndWorklogsAndLinks(client, issueKey, client.getComments(issueKey), null, null, null, null, null);
			}
			refreshIssue(issueKey, false, false);
		} catch (SessionTimedOutException e) {
			if (once) {
				refreshClient(e.getMessage());
				addCommentOrWorklogAndUpdate(issueKey, comment, meta, false);
			} else {
				throw e;
			}
		}
	}

	public static void refreshIssue(String issueKey, boolean forceRefresh, boolean once) throws RemoteException {
		try {
			// The issue is fetched and handed to storage with an empty ContentValues and the
			// forceRefresh flag.
			EvdefenApp.sStorage.saveIssue(getClient().getIssue(issueKey), forceRefresh, new ContentValues());
		} catch (SessionTimedOutException e) {
			if (once) {
				refreshClient(e.getMessage());
				refreshIssue(issueKey, forceRefresh, false);
			} else {
				throw e;
			}
		}
	}
	
	/**
	 * Only clears the shared client; the next getClient performs the new login.
	 */
	public static void refreshClient(String message) {
		sClient = null;
    	Log.w("Evdefen-log", "Refreshed: " + message);
	}
	
	/**
	 * Applies the workflow action actionId with the given field values and returns the updated
	 * issue, with the usual single retry on a session timeout.
	 */
	public static Bug progressIssue(String bugKey, Vector<RemoteFieldValue> progress, String actionId, boolean once) throws RemoteException {
		try {
			return getClient().progressIssue(bugKey, actionId, progress);
		} catch (SessionTimedOutException e) {
			if (once) {
				refreshClient(e.getMessage());
				return progressIssue(bugKey, progress, actionId, false);			
			} else {
				throw e;
			}
		}
	}
	
	/**
	 * Sends field updates for bugKey and returns the result, with the usual single retry on a
	 * session timeout.
	 */
	public static Bug editIssue(String bugKey, Vector<RemoteFieldValue> update, boolean once) throws RemoteException {
		try {
			return getClient().updateIssue(bugKey, update);
		} catch (SessionTimedOutException e) {
			if (once) {
				refreshClient(e.getMessage());
				return editIssue(bugKey, update, false);			
			} else {
				throw e;
			}
		}
	}
	
	/**
	 * Creates the issue over SOAP and returns the client's result, with the usual single retry on
	 * a session timeout.
	 */
	public static Bug createIssue(RemoteIssue ri, boolean once) throws RemoteException {
		try {
			return getClient().createIssue(ri);
		} catch (SessionTimedOutException e) {
			if (once) {
				refreshClient(e.getMessage());
				return createIssue(ri, false);			
			} else {
				throw e;
			}
		}
	}
	
	// Creates the subtask over HTTP (multipart form) instead of SOAP.
	public static String createSubtask(String summary, String assignee, String description,
			String project, String bugType, String priority, String environment,
			String duedate, Vector<?> component, Vector<?> fixVersion, Vector<?> affectsVersion, Vector<?> customFields,
			String parentIssue) throws RemoteException {
		// Free-text fields are encoded as UTF-8. Priority, due date, components and versions use
		// the StringBody default. Each element of a vector is added as its own part under the same
		// repeated field name.
		try {
	    	MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, StringUtils.FORM_BOUNDARY, Charset.defaultCharset());
	    	reqEntity.addPart("summary", new StringBody(summary, StandardCharsets.UTF_8));
	    	reqEntity.addPart("assignee", new StringBody(assignee, StandardCharsets.UTF_8));
	    	reqEntity.addPart("description", new StringBody(description, StandardCharsets.UTF_8));
	    	reqEntity.addPart("priority", new StringBody(priority));
	    	reqEntity.addPart("reporter", new StringBody(Prefs.getUsername(), StandardCharsets.UTF_8));
	    	reqEntity.addPart("environment", new StringBody(environment, StandardCharsets.UTF_8));
	    	reqEntity.addPart("duedate", new StringBody(StringUtils.getString(StringUtils.toDuedateString(RemoteIssue.getCalendar(duedate)))));
	    	for (Object c : component) {
	    		reqEntity.addPart("components", new StringBody(c.toString()));
	    	}
	    	for (Object f : fixVersion) {
	    		reqEntity.addPart("fixVersions", new StringBody(f.toString()));
	    	}
	    	for (Object a : affectsVersion) {
	    		reqEntity.addPart("versions", new StringBody(a.toString()));
	    	}
	    	
	    	// Storage is keyed by list ids, so the project name gets the "P" prefix, as in
	    	// downloadIssueList.
	    	String projectId = EvdefenApp.sStorage.getProjectRawId("P" + project);
	    	String parentIssueId = EvdefenApp.sStorage.getBugRawId(parentIssue);
	    	return StringUtils.createSubtask(reqEntity, projectId, parentIssueId, bugType);
		} catch (RemoteException e) {
			throw e;
		} catch (Exception e) {
			throw new RemoteException(e);
		}
    }

	/**
	 * Replaces the shared session; later calls use this client without logging in.
	 */
	public static void setClient(AbstractClient client) {
		sClient = client;
	}
	
	/**
	 * Sends all server info fields as an analytics event and returns the "timezone-v1" entry.
	 */
	public static String getTimeZone() throws RemoteException {
		ServerInfo si = getClient().getServerInfo();
		FlurryEvent.onEvent("onServerInfo", si.mData);
		return si.mData.get("timezone-v1");
	}

	/**
	 * Builds three parallel arrays (names, ids, and whether the action's fields include
	 * "resolution") in the map's iteration order. Each action costs one extra remote call for its
	 * fields, so n actions make n+1 calls. A session timeout anywhere restarts the whole build
	 * once.
	 */
	public static ProgressIssueActivity.ProgressPackage getActions(
			String bugId, boolean once) throws RemoteException {
		try {
			HashMap<String, NamedObject> actions = getClient().getAvailableActions(bugId);
			int n = actions.size();
			String [] issueOperations = new String[n];
			String [] issueOperationIds = new String[n];
			boolean [] resolutions = new boolean[n];
			int i = 0;
			for (NamedObject a : actions.values()) {
				issueOperations[i] = a.mName;
				issueOperationIds[i] = a.mId;
				resolutions[i] = getClient().getFieldsForAction(a.mId, bugId).containsKey("resolution");
				i++;
			}
			return new ProgressIssueActivity.ProgressPackage(issueOperations, issueOperationIds, resolutions);
		} catch (SessionTimedOutException e) {
			if (once) {
				refreshClient(e.getMessage());
				return getActions(bugId, false);			
			} else {
				throw e;
			}
		}
	}

	/**
	 * Returns the client's attachment list for bugId, with the usual single retry on a session
	 * timeout.
	 */
	public static ArrayList<Attachment> getAttachments(String bugId, boolean once) throws RemoteException {
		try {
			return getClient().getAttachments(bugId);
		} catch (SessionTimedOutException e) {
			if (once) {
				refreshClient(e.getMessage());
				return getAttachments(bugId, false);			
			} else {
				throw e;
			}
		}
	}
	
	/**
	 * Downloads one list in the background. For issue lists it refreshes metadata first. It
	 * collects analytics fields in mData, and on success records the last-updated time that
	 * ShowTask reads.
	 */
	public static class UpdateTask extends AsyncTask<Void, Void, RemoteException> {

		final Calendar mNow;
		final UpdaterType mWhich;
		final String mId;
		final UpdaterHandlers mHandler;
		final HashMap<String, String> mData;
		final HashSet<String> mKeys;
		
		public UpdateTask(UpdaterHandlers handler, Calendar now, UpdaterType which, String id, HashSet<String> keys) {
			mHandler = handler;
			mNow = now;
			mWhich = which;
			mId = id;
			mData = new HashMap<String, String>();
			mKeys = keys;
			Log.i("Evdefen-log", mWhich + ": " + mId);
		}

		@Override
		public RemoteException doInBackground(
				Void... params) {
			try {
				if (mWhich == UpdaterType.ISSUE_LIST) {
					// Metadata is refreshed only for issue lists, and any failure there aborts the
					// list download as well.
					int metaCount = Updater.downloadMetaInformationIfRequired(mNow);
					mData.put("meta", Integer.toString(metaCount));
				}
				// once is true, so a session timeout inside download gets one re-login and retry.
				String count = Updater.download(mWhich, mId, mKeys, true);
				mData.put("count", count);
				return null;
			} catch (RemoteException e) {
				return e;
			}
		}
		
		public void onPostExecute(RemoteException e) {
			mData.put("which", mWhich.toString());
			mData.put("id", mId);
			// The wait is measured from the now given by the caller (ShowTask's display time) to
			// the moment the task finishes.
			long startWait = mNow.getTimeInMillis();
			Calendar finish = Calendar.getInstance();
			long finishWait = finish.getTimeInMillis();
			mData.put("wait", Long.toString(finishWait - startWait));
			if (e != null) {
				if (mHandler != null) {
	            	mHandler.onFailure(e);
	            }
	            Log.e("Evdefen-log", e.getMessage(), e);
	            mData.put("error", e.getMessage());
	            FlurryEvent.onEvent("onDownloadFailed", mData);
	        } else {
	            FlurryEvent.onEvent("onDownloadComplete", mData);
	            // Comment and worklog lists get no timestamp, because isUpdateRequired ignores age
	            // for them.
	            if (mWhich != UpdaterType.COMMENT_WORKLOG_LIST) {
		            // The timestamp is written before onSuccess, so a ShowTask started by the
		            // handler already sees fresh data.
		            EvdefenApp.sSharedPrefs.edit().putString(Prefs.LAST_UPDATED_PREFIX + mWhich.toString() + mId, StringUtils.toSqlString(finish)).commit();
	            }
	            if (mHandler != null) {
	            	mHandler.onSuccess();
	            }
	        }
		}
		
	}
	
	/**
	 * Shows cached items for one list and, when needed, starts an UpdateTask. A ShowTask created
	 * with once false only displays items and never starts another update.
	 */
	public static class ShowTask extends AsyncTask<Void, Void, ArrayList<GenericItem>> {
		final UpdaterType mWhich;
		final HashSet<String> mKeys;
		final String mId;
		final GenericAdapter mAdapter;
		final boolean mEnforce;
		final boolean mOnce;
		
		public ShowTask(UpdaterType which, String id, GenericAdapter adapter, boolean enforce, HashSet<String> keys, boolean once) {
			mWhich = which;
			mKeys = keys;
			mId = id;
			mAdapter = adapter;
			mEnforce = enforce;
			mOnce = once;
		}
		
		/**
		 * The spinner is hidden later: when no update is needed, when an update fails, or by the
		 * ShowTask that runs after a successful update.
		 */
		public void onPreExecute() {
            mAdapter.mActivity.setProgressBarIndeterminateVisibility(true);
		}

		@Override
		public ArrayList<GenericItem> doInBackground(
				Void... params) {
	        ArrayList<GenericItem> items = null;
			// Retrieve from DB.
	        if (mWhich == UpdaterType.CONTAINER_LIST) {
	    		if (mId.equals("filters")) {
					items = EvdefenApp.sStorage.retrieveFilterItems();
	    		} else if (mId.equals("projects")) {
					items = EvdefenApp.sStorage.retrieveProjectItems();
	    		} else if (mId.equals("users")) {
					items = EvdefenApp.sStorage.retrieveUserItems();
	    		} else if (mId.startsWith("quick")) {
					// The text after the "quick" prefix selects the quick list.
					items = EvdefenApp.sStorage.retrieveQuickItems(mId.substring("quick".length()));
	    		}
		    } else if (mWhich == UpdaterType.ISSUE_LIST) {
		    	items = EvdefenApp.sStorage.retrieveIssueItems(mId);
	        } else if (mWhich == UpdaterType.COMMENT_WORKLOG_LIST) {
	        	CommentItem description = null;
	        	// If the adapter's first item is a CommentItem, it is kept at the top of the
	        	// refreshed list. The value from setAddendum is passed to storage as the item
	        	// type.
	        	GenericItem i = mAdapter.getItem(0);
	        	int type = -1;
	        	if (i instanceof CommentItem) {
	        		description = (CommentItem) i;
	        		type = description.setAddendum(mId);
	        	}
				items = EvdefenApp.sStorage.retrieveCommentAndWorklogItems(mId, type);
				if (description != null) {
					items.add(0, description);
				}
	        }
	        return items;
		}
        
		public void onPostExecute(ArrayList<GenericItem> items) {
			// Prepare header and footer.
	        Calendar now = Calendar.getInstance();
			Calendar lastUpdated = StringUtils.fromSqlString(EvdefenApp.sSharedPrefs.getString(Prefs.LAST_UPDATED_PREFIX + mWhich.toString() + mId, null));
			// A load-more request (non-null mKeys) always updates, whatever the list's age. With
			// mOnce false, nothing updates.
			boolean updateRequired = mOnce && (mKeys != null || Updater.isUpdateRequired(now, lastUpdated, mWhich, mId, mEnforce));
			HeaderItem header = null;
			DividerItem dividerItem = null;
			if (updateRequired) {
				// The first-download message appears only when there is no timestamp, the list is
				// not a comment list and nothing is cached.
				if (lastUpdated == null && mWhich != UpdaterType.COMMENT_WORKLOG_LIST && items.isEmpty()) {
	            	Toast.makeText(mAdapter.mActivity, "This information is being downloaded for the first time - please wait...", Toast.LENGTH_LONG).show();
	            	dividerItem = new DividerItem("Downloading, please wait...");
				} else {
					dividerItem = new DividerItem("Updating...");
				}
			} else {
				if (items.isEmpty()) {
		            Toast.makeText(mAdapter.mActivity, "Sorry, no items found!", Toast.LENGTH_SHORT).show();
		            dividerItem = new DividerItem("Empty list!");
				} else if (lastUpdated == null || mWhich == UpdaterType.COMMENT_WORKLOG_LIST) {
		            dividerItem = null;
				} else {
					// shown counts only the data items, since the header and divider are added
					// afterwards. If the limit were 50, 120 of 250 shown would read "Showing
					// 120/250; click to load 50 more". At 230 shown, it would offer 20.
					int shown = items.size();
					int total = EvdefenApp.sStorage.getListTotal(mId);
					// A total of -1 means unknown, so no header is shown.
					if (total != -1 && total != shown) {
			        	int downloadCount = Math.min(Prefs.LOAD_MORE_LIMIT, total - shown);
			        	header = new HeaderItem("Showing " + shown + "/" + total + "; click to load " + downloadCount + " more");
					}
					dividerItem = new DividerItem("As of " + StringUtils.toUserString(lastUpdated));
				}
			}
			if (header != null) {
				items.add(header);
			}
			if (dividerItem != null) {
				items.add(dividerItem);
			}
			// finally, load the items
			mAdapter.notifyDataSetChanged(items);
			
			if (updateRequired) {
		        // This divider is never null on the update path. The failure handler rewrites its
		        // text and invalidates the adapter, so the list already on screen shows the error.
		        final DividerItem lastDividerItem = dividerItem;
				new UpdateTask(new UpdaterHandlers() {
					@Override
					public void onSuccess() {
						(new ShowTask(mWhich, mId, mAdapter, mEnforce, mKeys, false)).execute();
					}

					@Override
					public void onFailure(RemoteException e) {
						Log.e("Evdefen-log", e.getMessage(), e);
						Toast.makeText(mAdapter.mActivity, "Failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
						lastDividerItem.setText("Update failed: " + e.getMessage());
						mAdapter.notifyDataSetInvalidated();
						mAdapter.mActivity.setProgressBarIndeterminateVisibility(false);
					}
				}, now, mWhich, mId, mKeys).execute();
			} else {
				mAdapter.mActivity.setProgressBarIndeterminateVisibility(false);
			}
		}
	}

}
