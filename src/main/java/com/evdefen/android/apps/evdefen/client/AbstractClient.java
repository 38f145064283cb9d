package com.evdefen.android.apps.evdefen.client;

import com.atlassian.jira.rpc.soap.beans.RemoteFieldValue;
import com.atlassian.jira.rpc.soap.beans.RemoteIssue;
import com.evdefen.android.apps.evdefen.Prefs;
import com.evdefen.android.apps.evdefen.connect.AbstractConnect;
import com.evdefen.android.apps.evdefen.connect.RemoteException;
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
import com.evdefen.android.apps.evdefen.model.Status;
import com.evdefen.android.apps.evdefen.model.Type;
import com.evdefen.android.apps.evdefen.model.Worklog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * Base class for remote client implementations.
 */
public abstract class AbstractClient
{
	/**
	 * The connection given at construction.
	 */
	public AbstractConnect mConnect;
	/**
	 * Null until set and cleared again by logout().
	 */
	public String mAuth;

	public AbstractClient(AbstractConnect connection)
	{
		mConnect = connection;
		mAuth = null;
	}

	/**
	 * Attempt to log in using the specified credentials.
	 * 
	 * @param username
	 *            Username to use for login.
	 * @param password
	 *            Password to use for login
	 * @return true if successful, false if not.
	 * @throws RemoteException
	 */
	public abstract boolean login(String username, String password) throws RemoteException;

	/**
	 * Log out irrespective of status.
	 * 
	 * @throws RemoteException
	 */
	protected abstract void logoutHelper() throws RemoteException;

	/**
	 * Final, so mAuth is cleared on every logout whatever the subclass does. The helper runs
	 * first; if it throws, mAuth keeps its old value.
	 */
	public final void logout() throws RemoteException
	{
		logoutHelper();
		mAuth = null;
	}

	/**
	 * Download server information.
	 * 
	 * @return Server information.
	 * @throws RemoteException
	 */
	public abstract ServerInfo getServerInfo() throws RemoteException;

	/**
	 * Get a user's information, either by username or email address.
	 * 
	 * @param userId
	 *            The username or the email address
	 * @return User information.
	 * @throws RemoteException
	 */
	public abstract String getUser(String userId) throws RemoteException;

	/**
	 * Download all the custom fields for the server.
	 * 
	 * @return Custom field list.
	 * @throws RemoteException
	 */
	public abstract ArrayList<CustomField> getCustomFields() throws RemoteException;

	/**
	 * For a given action, grab all the custom fields that will match the final state
	 * 
	 * @param actionId
	 *            The id for the action.
	 * @param bugKey
	 *            Issue's key/id.
	 * @return Custom field list.
	 * @throws RemoteException
	 */
	public abstract HashMap<String, CustomField> getFieldsForAction(String actionId, String bugKey)
			throws RemoteException;

	/**
	 * Get priorities.
	 * 
	 * @return Priority list.
	 * @throws RemoteException
	 */
	public abstract ArrayList<Priority> getPriorities() throws RemoteException;

	/**
	 * Get resolutions.
	 * 
	 * @return Resolution list.
	 * @throws RemoteException
	 */
	public abstract ArrayList<Resolution> getResolutions() throws RemoteException;

	/**
	 * Get statuses.
	 * 
	 * @return Status list.
	 * @throws RemoteException
	 */
	public abstract ArrayList<Status> getStatuses() throws RemoteException;

	/**
	 * Get bug types.
	 * 
	 * @return Type list.
	 * @throws RemoteException
	 */
	public abstract ArrayList<Type> getBugTypes() throws RemoteException;

	/**
	 * Get projects.
	 * 
	 * @return HashMap with all the projects
	 * @throws RemoteException
	 */
	public abstract HashMap<String, Project> getProjects() throws RemoteException;

	/**
	 * Get filters.
	 * 
	 * @return Filter list.
	 * @throws RemoteException
	 */
	public abstract HashMap<String, Filter> getFilters() throws RemoteException;

	/**
	 * Get issues from a server filter. The result set is limited by the specified parameters for
	 * both start and how many to retrieve. It is the responsibility for the caller to coordinate
	 * fetching results from the server if doing paging.
	 * 
	 * @param filterId
	 *            The filter ID.
	 * @param start
	 *            Start index.
	 * @param maxResults
	 *            Max number of results to return from that index.
	 * @return A key/bug table with the results keyed by their key.
	 * @throws RemoteException
	 */
	public abstract LinkedHashMap<String, Bug> getIssuesFromFilter(String filterId, int start, int maxResults)
			throws RemoteException;

	/**
	 * Run a search for issues.
	 * 
	 * @param search
	 *            What to search for.
	 * @param projects
	 *            List of project keys to search in.
	 * @param maxResults
	 *            Max number of results to return.
	 * @return HashMap with the bugs.
	 * @throws RemoteException
	 */
	public abstract HashMap<String, Bug> getIssuesFromSearchWithProjects(String search, Vector<String> projects,
			int maxResults) throws RemoteException;

	/**
	 * Get the number of issues for a given filter ID.
	 * 
	 * @param filterId
	 *            The filter ID.
	 * @return Issues count.
	 * @throws RemoteException
	 */
	public abstract int getIssueCountForFilter(String filterId) throws RemoteException;

	/**
	 * Get available actions for a given issue.
	 * 
	 * @param issueKey
	 *            Issue's key/id.
	 * @return HashMap of actions keyed by their IDs.
	 * @throws RemoteException
	 */
	public abstract HashMap<String, NamedObject> getAvailableActions(String issueKey) throws RemoteException;

	/**
	 * Get a single issue.
	 * 
	 * @param issueKey
	 *            Issue's key/id.
	 * @return Single bug, with all the possible details.
	 * @throws RemoteException
	 */
	public abstract Bug getIssue(String issueKey) throws RemoteException;

	/**
	 * Create a new issue.
	 * 
	 * @param bug
	 *            The issue to create.
	 * @return The created bug.
	 * @throws RemoteException
	 */
	public abstract Bug createIssue(RemoteIssue bug) throws RemoteException;

	/**
	 * Update a single issue with the specified fields.
	 * 
	 * @param key
	 *            Issue's key/id.
	 * @param fields
	 *            List of fields to update.
	 * @throws RemoteException
	 */
	public abstract Bug updateIssue(String key, Vector<RemoteFieldValue> fields) throws RemoteException;

	/**
	 * Progress an issue to a new state.
	 * 
	 * @param key
	 *            Issue's key/id.
	 * @param action
	 *            The id for the action to transition the bug.
	 * @param fields
	 *            List of fields to update.
	 * @throws RemoteException
	 */
	public abstract Bug progressIssue(String key, String action, Vector<RemoteFieldValue> fields) throws RemoteException;

	/**
	 * Get attachments for issues.
	 * 
	 * @param key
	 *            Issue's key/id.
	 * @return All attachments for the issue.
	 * @throws RemoteException
	 */
	public abstract ArrayList<Attachment> getAttachments(String key) throws RemoteException;

	/**
	 * Get comments for issues.
	 * 
	 * @param key
	 *            Issue's key/id.
	 * @return All comments for the issue.
	 * @throws RemoteException
	 */
	public abstract ArrayList<Comment> getComments(String key) throws RemoteException;

	/**
	 * Get worklogs for issues.
	 * 
	 * @param key
	 *            Issue's key/id.
	 * @return All worklogs for the issue.
	 * @throws RemoteException
	 */
	public abstract ArrayList<Worklog> getWorklogs(String key) throws RemoteException;

	/**
	 * Add worklog to issue. Basically, this is just a comment that includes some extra metadata
	 * info. The signature, if enabled, is appended to the comment.
	 * 
	 * @param key
	 *            Issue's key/id.
	 * @param comment
	 *            Comment body.
	 * @param worklog
	 *            Worklog meta data.
	 * @throws RemoteException
	 */
	public final void addWorklog(String key, String comment, Worklog.WorklogMeta worklog) throws RemoteException
	{
		// Final, so the signature is appended in exactly one place for worklogs. Helpers get the
		// comment with it attached and would duplicate it if they appended again. A null comment
		// becomes the text "null" through string concatenation.
		addWorklogHelper(key, comment + Prefs.getSignatureIfEnabled(), worklog);
	}

	/**
	 * The comment arrives with any enabled signature already appended by addWorklog.
	 */
	protected abstract void addWorklogHelper(String key, String comment, Worklog.WorklogMeta worklog)
			throws RemoteException;

	/**
	 * Add comment with specified body to issue. The signature, if enabled, is appended to the
	 * comment.
	 * 
	 * @param key
	 *            Issue's key/id.
	 * @param comment
	 *            Comment body.
	 * @throws RemoteException
	 */
	protected abstract void addCommentHelper(String key, String comment) throws RemoteException;

	/**
	 * Final for the same reason as addWorklog: the signature is added here, before
	 * addCommentHelper, never by the helper. A null comment is sent as the text "null" plus the
	 * signature.
	 */
	public final void addComment(String key, String comment) throws RemoteException
	{
		addCommentHelper(key, comment + Prefs.getSignatureIfEnabled());
	}

	/**
	 * Save a local version of the specified project's avatar.
	 * 
	 * @param key
	 *            Project key.
	 * @throws RemoteException
	 */
	public abstract void saveProjectAvatar(String key) throws RemoteException;

	/**
	 * Make sure the project data is available.
	 * 
	 * @throws RemoteException
	 */
	public abstract void ensureProjectStuff(String projectKey, String projectRawId) throws RemoteException;
}
