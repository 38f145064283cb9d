/*
 * Wraps a Jira server's remote API, reached over SOAP or XML-RPC through an AbstractConnect, and
 * turns its replies into the app's model objects. The constructor sets the endpoint postfixes for
 * the connection type and then initializes it. Login stores the returned token in mAuth, and every
 * later call sends that token as its first argument, so login must come first. Most calls put
 * their arguments into the shared mSingleParam or mDoubleParams arrays, call mConnect.doIt with an
 * operation name, argument names and values, and pass the reply to parseSingle, parseMultiple or
 * parseMultipleGetList, which build models from static prototype instances. Because each call
 * overwrites the shared arrays, two calls running at once on one client would interfere with each
 * other.
 */
package com.evdefen.android.apps.evdefen.client;

import android.util.Log;

import com.atlassian.jira.rpc.soap.beans.RemoteComment;
import com.atlassian.jira.rpc.soap.beans.RemoteFieldValue;
import com.atlassian.jira.rpc.soap.beans.RemoteIssue;
import com.atlassian.jira.rpc.soap.beans.RemoteWorklog;
import com.evdefen.android.apps.evdefen.EvdefenApp;
import com.evdefen.android.apps.evdefen.Prefs;
import com.evdefen.android.apps.evdefen.StringUtils;
import com.evdefen.android.apps.evdefen.connect.AbstractConnect;
import com.evdefen.android.apps.evdefen.connect.NoSuchOperationException;
import com.evdefen.android.apps.evdefen.connect.RemoteException;
import com.evdefen.android.apps.evdefen.connect.SoapConnect;
import com.evdefen.android.apps.evdefen.connect.XmlConnect;
import com.evdefen.android.apps.evdefen.model.Attachment;
import com.evdefen.android.apps.evdefen.model.Bug;
import com.evdefen.android.apps.evdefen.model.Comment;
import com.evdefen.android.apps.evdefen.model.Component;
import com.evdefen.android.apps.evdefen.model.CustomField;
import com.evdefen.android.apps.evdefen.model.CustomFieldValue;
import com.evdefen.android.apps.evdefen.model.Filter;
import com.evdefen.android.apps.evdefen.model.NamedObject;
import com.evdefen.android.apps.evdefen.model.Priority;
import com.evdefen.android.apps.evdefen.model.Project;
import com.evdefen.android.apps.evdefen.model.Resolution;
import com.evdefen.android.apps.evdefen.model.ServerInfo;
import com.evdefen.android.apps.evdefen.model.Status;
import com.evdefen.android.apps.evdefen.model.Type;
import com.evdefen.android.apps.evdefen.model.User;
import com.evdefen.android.apps.evdefen.model.Version;
import com.evdefen.android.apps.evdefen.model.Worklog;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Vector;

import org.kobjects.base64.Base64;
import org.ksoap2.serialization.SoapObject;

/**
 * 
 * Jira-specific implementation for the EvdefenClient
 *
 */
public class JiraClient extends AbstractClient {
    /**
     * Internal interface to describe parsable models
     *
     * @param <T> the model type
     */
    public interface JiraObject<T> {
        /**
         * Builds a new model from one server record; the receiver serves only as a prototype and
         * is not changed by the parse helpers.
         */
        T getNewInstance(SoapObject object);
        /**
         * Key used by parseMultiple; a second record with the same identifier replaces the first,
         * but the entry keeps the first record's position in the map.
         */
        String getIdentifier();
    }

    public static final int SENTINEL = 100000;

    /**
     * Remote operation names passed to doIt; the XML connection is given the jira1. prefix in the
     * constructor.
     */
    private static final String LOGIN = "login";
    private static final String LOGOUT = "logout";
    private static final String GET_ISSUE = "getIssue";
    private static final String CREATE_ISSUE = "createIssue";
    private static final String UPDATE_ISSUE = "updateIssue";
    private static final String GET_ATTACHMENTS_FROM_ISSUE = "getAttachmentsFromIssue";

    private static final String GET_PROJECTS_NO_SCHEMES = "getProjectsNoSchemes";
    private static final String GET_COMPONENTS = "getComponents";
    private static final String GET_VERSIONS = "getVersions";
    private static final String GET_SECURITY_LEVELS = "getSecurityLevels";
    private static final String GET_PRIORITIES = "getPriorities";
    private static final String GET_RESOLUTIONS = "getResolutions";
    private static final String GET_STATUSES = "getStatuses";
    private static final String GET_CUSTOM_FIELDS = "getCustomFields";
    private static final String GET_FAVOURITE_FILTERS = "getFavouriteFilters";
    private static final String GET_ISSUE_COUNT_FOR_FILTER = "getIssueCountForFilter";
    private static final String GET_ISSUES_FROM_FILTER_WITH_LIMIT = "getIssuesFromFilterWithLimit";
    private static final String GET_ISSUES_FROM_TEXT_SEARCH_WITH_LIMIT = "getIssuesFromTextSearchWithLimit";
    private static final String GET_ISSUES_FROM_TEXT_SEARCH_WITH_PROJECT = "getIssuesFromTextSearchWithProject";
    private static final String GET_ISSUES_FROM_JQL_SEARCH = "getIssuesFromJqlSearch";
    private static final String GET_AVAILABLE_ACTIONS = "getAvailableActions";
    private static final String PROGRESS_WORKFLOW_ACTION = "progressWorkflowAction";
    private static final String GET_USER = "getUser";
    private static final String GET_SERVER_INFO = "getServerInfo";

    private static final String GET_COMMENTS = "getComments";
    private static final String ADD_COMMENT = "addComment";
    private static final String GET_WORKLOGS = "getWorklogs";
    private static final String ADD_WORKLOG_AND_AUTO_ADJUST_REMAINING_ESTIMATE = "addWorklogAndAutoAdjustRemainingEstimate";
    private static final String ADD_WORKLOG_AND_RETAIN_REMAINING_ESTIMATE = "addWorklogAndRetainRemainingEstimate";
    private static final String ADD_WORKLOG_WITH_NEW_REMAINING_ESTIMATE = "addWorklogWithNewRemainingEstimate";

    private static final String GET_ISSUE_TYPES = "getIssueTypes";
    private static final String GET_SUB_TASK_ISSUE_TYPES = "getSubTaskIssueTypes";
    private static final String GET_ISSUE_TYPES_FOR_PROJECT = "getIssueTypesForProject";
    private static final String GET_SUB_TASK_ISSUE_TYPES_FOR_PROJECT = "getSubTaskIssueTypesForProject";

    private static final String GET_PROJECT_AVATAR = "getProjectAvatar";

    // Commonly used parameter names
    private static final String PROJECT_KEY = "projectKey";
    private static final String ISSUE_KEY = "issueKey";
    private static final String ACTION_PARAMS = "actionParams";

    // Constants for dealing with SOAP / XML versions of the service
    private static final String SOAP_SPECIAL_POSTFIX = "?wsdl";
    private static final String SOAP_POSTFIX = "rpc/soap/jirasoapservice-v2";
    private static final String XML_PREFIX = "jira1.";
    private static final String XML_POSTFIX = "rpc/xmlrpc";

    // Commonly used arrays for DRY-ness
    private static final String[] TOKEN_ARG = {"token"};
    private static final String[] LOGIN_ARGS = {"username", "password"};

    // Prototype instances used to create parsed models
    static User sHackUser = new User();
    static Bug sHackBug = new Bug();
    static NamedObject sHackNamedObject = new NamedObject();
    static Filter sHackFilter = new Filter();
    static Comment sHackComment = new Comment();
    static Worklog sHackWorklog = new Worklog();
    static CustomField sHackCustomField = new CustomField();
    static ServerInfo sHackServerInfo = new ServerInfo();
    static Priority sHackPriority = new Priority();
    static Resolution sHackResolution = new Resolution();
    static Status sHackStatus = new Status();
    static Project sHackProject = new Project();
    static Type sHackBugType = new Type();
    static Attachment sHackAttachment = new Attachment();
    public static Component sHackComponent = new Component();
    public static Version sHackVersion = new Version();
    public static CustomFieldValue sHackCustomFieldValue = new CustomFieldValue();

    /**
     * Reusable argument buffers for one- and two-argument calls, filled again before each use;
     * calls with three or more arguments allocate their own array instead.
     */
    Object [] mSingleParam;
    Object [] mDoubleParams;
    
    /**
     * Constructor
     * 
     * @param connection the connection to use (either SOAP vs. XML-RPC)
     */
    public JiraClient(AbstractConnect connection) {
        super(connection);
        
        // A connection of neither type keeps whatever postfix it already has, but init is still
        // called.
        if (connection instanceof XmlConnect) {
            ((XmlConnect)connection).setXmlPrefix(XML_PREFIX);
            connection.setPostfix(XML_POSTFIX);
        } else if (connection instanceof SoapConnect) {
            ((SoapConnect)connection).setSpecialPostfix(SOAP_SPECIAL_POSTFIX);
            connection.setPostfix(SOAP_POSTFIX);
        }
        
        // Runs after the prefix and postfixes are set, so initialization sees the Jira endpoint.
        connection.init();
        
        mSingleParam = new Object[1];
        mDoubleParams = new Object[2];
    }

    // Shorthand methods for checking types
    public static <T extends JiraObject<T>> LinkedHashMap<String, T> parseMultiple(
            JiraObject<T> hack, Object outObjects) {
        // Returns records keyed by getIdentifier in server order; a null reply yields an empty map
        // and any non-Vector reply throws. For example, records with identifiers A-1, A-2, A-1
        // give two entries, where A-1 holds the later record.
        LinkedHashMap<String, T> typeMap = 
            new LinkedHashMap<String, T>();

        if (outObjects != null) {
            if (outObjects instanceof Vector) {
                // Unchecked cast: each element is expected to be a SoapObject, and any other
                // element fails with a ClassCastException inside the loop.
                Vector<SoapObject> values = (Vector<SoapObject>)outObjects;
                for (SoapObject value : values) {
                    T type = hack.getNewInstance(value);
                    typeMap.put(type.getIdentifier(), type);
                }
            } else {
                throw new RuntimeException("Unsupported type: " + outObjects);
            }
        }
        return typeMap;
    }
    
    public static <T extends JiraObject<T>> ArrayList<T> parseMultipleGetList(
            JiraObject<T> hack, Object outObjects) {
        // Unlike parseMultiple, duplicates are kept, and a null reply throws the RuntimeException
        // because null is not a Vector.
        ArrayList<T> vals = new ArrayList<T>();
        if (outObjects instanceof Vector) {
            Vector<SoapObject> values = (Vector<SoapObject>)outObjects;
            for (SoapObject value : values) {
                vals.add(hack.getNewInstance(value));
            }
        } else {
            throw new RuntimeException("Unsupported type: " + outObjects);
        }
        return vals;
    }
    
    <T extends JiraObject<T>>T parseSingle(
            JiraObject<T> hack, Object outObject) {
        // A null reply gives null, so callers must check the result; a reply that is not a
        // SoapObject throws.
        T type = null;
        if (outObject != null) {
            if (outObject instanceof SoapObject) {
                type = hack.getNewInstance((SoapObject)outObject);
            } else {
                throw new RuntimeException("Unsupported type: " + outObject);
            }
        }
        return type;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean login(String username,
            String password) throws RemoteException {
        // The reply's text becomes the token used by every other call. The method returns true
        // whenever doIt returns a value; a failed login surfaces as a RemoteException.
        mDoubleParams[0] = username;
        mDoubleParams[1] = password;
        mAuth = mConnect.doIt(LOGIN, LOGIN_ARGS, mDoubleParams).toString();
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ArrayList<Attachment> getAttachments(String key) throws RemoteException {
        // Attachment records come back as a list in server order.
        mDoubleParams[0] = mAuth;
        mDoubleParams[1] = key;
        return parseMultipleGetList(sHackAttachment, 
                mConnect.doIt(GET_ATTACHMENTS_FROM_ISSUE, new String[]{TOKEN_ARG[0], ISSUE_KEY}, mDoubleParams));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void saveProjectAvatar(String projectKey) throws RemoteException {
        try {
            // When no file path is returned, nothing is requested or written.
            String filepath = StringUtils.createFileIfNeeded("project" + projectKey);
            if (filepath != null) {
                mDoubleParams[0] = mAuth;
                // Drops the first character of projectKey before sending it; saveProjectStuff
                // stores under "P" plus the stripped key, so "PABC" is sent as "ABC".
                mDoubleParams[1] = projectKey.substring(1);
                SoapObject avatarBase64Data = (SoapObject)mConnect.doIt(GET_PROJECT_AVATAR, 
                        new String[]{TOKEN_ARG[0], PROJECT_KEY}, mDoubleParams);
                FileOutputStream fos = new FileOutputStream(filepath);
                try {
                    // Decodes the base64Data text directly into the file; the finally block closes
                    // the stream even if decoding or flushing throws.
                    Base64.decode(StringUtils.getString(avatarBase64Data.getProperty("base64Data")), fos);
                    fos.flush();
                } finally {
                    fos.close();
                }
            }
        } catch (NoSuchOperationException e) {
            // A server without the avatar operation is only logged, and the method returns
            // normally.
            Log.w("Evdefen-log", e.getMessage());
        } catch (Exception e) {
            // Any other failure, including file errors, reaches the caller wrapped as a
            // RemoteException.
            throw new RemoteException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void logoutHelper() throws RemoteException {
        // Sends only the token, so it must run while mAuth still holds the login result.
        mSingleParam[0] = mAuth;
        mConnect.doIt(LOGOUT, TOKEN_ARG, mSingleParam);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ServerInfo getServerInfo() throws RemoteException {
        mSingleParam[0] = mAuth;
        // Null when the server returns no record.
        return parseSingle(sHackServerInfo, mConnect.doIt(GET_SERVER_INFO, TOKEN_ARG, mSingleParam));
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public HashMap<String, Filter> getFilters() throws RemoteException {
        mSingleParam[0] = mAuth;
        // Favourite filters keyed by their identifiers, in server order.
        return parseMultiple(sHackFilter, mConnect.doIt(GET_FAVOURITE_FILTERS, TOKEN_ARG, mSingleParam));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ArrayList<Comment> getComments(String bugKey) throws RemoteException {
        mDoubleParams[0] = mAuth;
        mDoubleParams[1] = bugKey;
        try {
            return parseMultipleGetList(sHackComment, 
                    mConnect.doIt(GET_COMMENTS, new String[]{TOKEN_ARG[0], ISSUE_KEY}, mDoubleParams));
        } catch (RemoteException e) {
            // Decides by searching the exception's text for the server-side exception class names;
            // any other failure is rethrown unchanged.
            String message = e.toString();
            if (message.contains("com.atlassian.jira.rpc.exception.RemotePermissionException") ||
                message.contains("com.atlassian.jira.rpc.exception.RemoteValidationException")) {
                // Permission or validation failures are logged and yield no list
                Log.w("Evdefen-log", e.getMessage());
                // Callers get null rather than an empty list, and must tell the two apart.
                return null;
            } else {
                throw e;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ArrayList<Worklog> getWorklogs(String bugKey) throws RemoteException {
        mDoubleParams[0] = mAuth;
        mDoubleParams[1] = bugKey;
        try {
            return parseMultipleGetList(sHackWorklog, 
                    mConnect.doIt(GET_WORKLOGS, new String[]{TOKEN_ARG[0], ISSUE_KEY}, mDoubleParams));
        } catch (NoSuchOperationException e) {
            // The server doesn't support this operation - log it and return no list
            Log.w("Evdefen-log", e.getMessage());
            return null;
        } catch (RemoteException e) {
            // Same permission and validation handling as getComments.
            String message = e.toString();
            if (message.contains("com.atlassian.jira.rpc.exception.RemotePermissionException") ||
                message.contains("com.atlassian.jira.rpc.exception.RemoteValidationException")) {
                // Permission or validation failures are logged and yield no list
                Log.w("Evdefen-log", e.getMessage());
                return null;
            } else {
                throw e;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void addCommentHelper(String bugKey,
            String content) throws RemoteException {
        // Needs three arguments, so it builds its own array; the comment text is wrapped in a
        // RemoteComment.
        Object [] args = new Object[]{mAuth, bugKey, new RemoteComment(content)};
        mConnect.doIt(ADD_COMMENT, new String[]{TOKEN_ARG[0], ISSUE_KEY, "comment"}, args);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void addWorklogHelper(String bugKey, 
            String content, Worklog.WorklogMeta meta) throws RemoteException {
        // mWhich picks the estimate mode. 0 auto-adjusts the remaining estimate and 1 (or any
        // value below 2 other than 0) keeps it. 3 sets the new remaining estimate to "0h", and 2
        // or higher sends meta.mEstimate. For example, mWhich 3 calls
        // addWorklogWithNewRemainingEstimate with "0h".
        if (meta.mWhich < 2) {
            Object [] args = new Object[]{mAuth, bugKey, 
                    new RemoteWorklog(content, meta.mStart, meta.mSpent)};
            mConnect.doIt(meta.mWhich == 0 ? ADD_WORKLOG_AND_AUTO_ADJUST_REMAINING_ESTIMATE :
                ADD_WORKLOG_AND_RETAIN_REMAINING_ESTIMATE,
                    new String[]{TOKEN_ARG[0], ISSUE_KEY, "remoteWorklog"}, args);
        } else {
            // Adds the new remaining estimate as a fourth argument after the worklog built from
            // content, start and time spent.
            Object [] args = new Object[]{mAuth, bugKey, 
                    new RemoteWorklog(content, meta.mStart, meta.mSpent),
                    meta.mWhich == 3 ? "0h" : meta.mEstimate};
            mConnect.doIt(ADD_WORKLOG_WITH_NEW_REMAINING_ESTIMATE,
                    new String[]{TOKEN_ARG[0], ISSUE_KEY, "remoteWorklog", "newRemainingEstimate"}, args);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ArrayList<CustomField> getCustomFields() throws RemoteException {
        mSingleParam[0] = mAuth;
        // All custom fields as a list, with no per-issue filtering.
        return parseMultipleGetList(sHackCustomField, 
                mConnect.doIt(GET_CUSTOM_FIELDS, new String[]{TOKEN_ARG[0]}, mSingleParam));
    }

    @Override
    public String getUser(String userName) throws RemoteException {
        // Returns only the user's full name, or null when the server returns no record.
        mDoubleParams[0] = mAuth;
        mDoubleParams[1] = userName;
        User user = parseSingle(sHackUser, 
                mConnect.doIt(GET_USER, new String[]{TOKEN_ARG[0], "username"}, mDoubleParams));
        return user != null ? user.mFullName : null;
    }

    @Override
    public Bug getIssue(String bugKey) throws RemoteException {
        mDoubleParams[0] = mAuth;
        mDoubleParams[1] = bugKey;
        // Null when the server returns no issue record.
        return parseSingle(sHackBug, 
                mConnect.doIt(GET_ISSUE, new String[]{TOKEN_ARG[0], ISSUE_KEY}, mDoubleParams));
    }

    @Override
    public Bug createIssue(RemoteIssue rIssue) throws RemoteException {
        // The RemoteIssue is sent as-is under the name rIssue, and the created issue is parsed
        // from the reply.
        mDoubleParams[0] = mAuth;
        mDoubleParams[1] = rIssue;
        return parseSingle(sHackBug, 
                mConnect.doIt(CREATE_ISSUE, new String[]{TOKEN_ARG[0], "rIssue"}, mDoubleParams));
    }

    @Override
    public Bug updateIssue(String key, Vector<RemoteFieldValue> values) throws RemoteException {
        // The field values go to the server as actionParams together with the issue key.
        Object [] args = new Object[]{mAuth, key, values};
        return parseSingle(sHackBug, 
                mConnect.doIt(UPDATE_ISSUE, new String[]{TOKEN_ARG[0], ISSUE_KEY, ACTION_PARAMS}, args));
    }

    @Override
    public Bug progressIssue(String key, String action, Vector<RemoteFieldValue> values)
            throws RemoteException {
        // action is the workflow action id as a string, as returned by getAvailableActions; the
        // issue after the transition is parsed from the reply.
        Object [] args = new Object[]{mAuth, key, action, values};
        return parseSingle(sHackBug, 
                mConnect.doIt(PROGRESS_WORKFLOW_ACTION, 
                        new String[]{TOKEN_ARG[0], ISSUE_KEY, "actionIdString", ACTION_PARAMS}, args));
    }

    @Override
    public LinkedHashMap<String, Bug> getIssuesFromFilter(String filterId, int start, int chunkCount)
        throws RemoteException {
        // The server receives offset=start and maxNumResults=chunkCount, so pages of 10 use start
        // 0, 10, 20 and so on. The results keep server order in the map.
        mDoubleParams[0] = mAuth;
        mDoubleParams[1] = filterId;
        return parseMultiple(sHackBug,
                mConnect.doIt(GET_ISSUES_FROM_FILTER_WITH_LIMIT, 
                        new String[]{TOKEN_ARG[0], "filterId", "offset", "maxNumResults"}, 
                        new Object[]{mAuth, filterId, start, chunkCount}));
    }
 
    @Override
    public ArrayList<Priority> getPriorities() throws RemoteException {
        mSingleParam[0] = mAuth;
        // Priorities as a list in server order.
        return parseMultipleGetList(sHackPriority, mConnect.doIt(GET_PRIORITIES, TOKEN_ARG, mSingleParam));
    }

    @Override
    public ArrayList<Type> getBugTypes() throws RemoteException {
        mSingleParam[0] = mAuth;
        // Issue types come first, then sub-task types; both requests reuse mSingleParam, which
        // still holds the token.
        ArrayList<Type> types = parseMultipleGetList(sHackBugType, 
                mConnect.doIt(GET_ISSUE_TYPES, TOKEN_ARG, mSingleParam));
        types.addAll(parseMultipleGetList(sHackBugType, 
                mConnect.doIt(GET_SUB_TASK_ISSUE_TYPES, TOKEN_ARG, mSingleParam)));
        return types;
    }

    @Override
    public ArrayList<Resolution> getResolutions() throws RemoteException {
        mSingleParam[0] = mAuth;
        // Resolutions as a list in server order.
        return parseMultipleGetList(sHackResolution,
                mConnect.doIt(GET_RESOLUTIONS, TOKEN_ARG, mSingleParam));
    }
    
    @Override
    public HashMap<String, Project> getProjects() throws RemoteException {
        mSingleParam[0] = mAuth;
        // Runs the Prefs update only after the map is built, so a failed request leaves Prefs
        // untouched; an empty reply passes an empty key set.
        HashMap<String, Project> projects = parseMultiple(sHackProject,
                mConnect.doIt(GET_PROJECTS_NO_SCHEMES, TOKEN_ARG, mSingleParam));
        Prefs.unsetProjectsPopulated(projects.keySet());
        return projects;
    }

    @Override
    public void ensureProjectStuff(String projectKey, String projectRawId) throws RemoteException {
        // The avatar step strips the prefix itself and gets the full key; the other steps take the
        // stripped key. Security levels are not fetched here. A failure in one step stops the
        // later ones.
        saveProjectAvatar(projectKey);
        String pKey = projectKey.substring(1);
        saveComponents(pKey);
        saveVersions(pKey);
        saveTypes(pKey, projectRawId);
    }
    
    public void saveComponents(String pKey) throws RemoteException {
        // Stores the project's components in the "components" table.
        saveProjectStuff(GET_COMPONENTS, "components", pKey);
    }
    
    public void saveTypes(String pKey, String projectRawId) throws RemoteException {
        // Queries both type operations with the raw project id and stores the combined list under
        // project_types.
        saveProjectStuff(GET_ISSUE_TYPES_FOR_PROJECT, GET_SUB_TASK_ISSUE_TYPES_FOR_PROJECT, 
                "project_types", pKey, projectRawId);
    }
    
    public void saveProjectStuff(String method, String table, String pKey) 
            throws RemoteException {
        // Single-operation form with no second method and no raw id.
        saveProjectStuff(method, null, table, pKey, null);
    }
    
    public void saveProjectStuff(String method, String method2, String table, 
            String pKey, String projectRawId)
            throws RemoteException {
        mDoubleParams[0] = mAuth;
        // The server is queried with the project's raw id when one is given, and the result is
        // still stored under pKey.
        mDoubleParams[1] = projectRawId == null ? pKey : projectRawId;
        // Both requests send the same arguments, because nothing between them changes
        // mDoubleParams.
        ArrayList<NamedObject> objs = parseMultipleGetList(sHackNamedObject,
                mConnect.doIt(method, new String[]{TOKEN_ARG[0], PROJECT_KEY}, mDoubleParams));
        if (method2 != null) {
            objs.addAll(parseMultipleGetList(sHackNamedObject,
                    mConnect.doIt(method2, new String[]{TOKEN_ARG[0], PROJECT_KEY}, mDoubleParams)));
        }
        // Adds the "P" prefix back, so pKey "ABC" is stored under "PABC", matching the key the
        // caller stripped.
        EvdefenApp.sStorage.saveProjectStuff(table, "P" + pKey, objs);
    }
    
    public void saveVersions(String pKey) throws RemoteException {
        // Stores the project's versions in the "versions" table.
        saveProjectStuff(GET_VERSIONS, "versions", pKey);
    }

    public void saveSecurityLevels(String pKey) throws RemoteException {
        // Stores security levels in the "security" table; ensureProjectStuff does not call this.
        saveProjectStuff(GET_SECURITY_LEVELS, "security", pKey);
    }

    @Override
    public ArrayList<Status> getStatuses() throws RemoteException {
        mSingleParam[0] = mAuth;
        // Statuses as a list in server order.
        return parseMultipleGetList(sHackStatus,
                mConnect.doIt(GET_STATUSES, TOKEN_ARG, mSingleParam));
    }

    @Override
    public int getIssueCountForFilter(String filterId) throws RemoteException {
        mDoubleParams[0] = mAuth;
        mDoubleParams[1] = filterId;
        // The count is read from the reply's text; non-numeric text throws a
        // NumberFormatException, which is not wrapped as a RemoteException.
        return Integer.parseInt(mConnect.doIt(GET_ISSUE_COUNT_FOR_FILTER,
                new String[]{TOKEN_ARG[0], "filterId"}, mDoubleParams).toString());
    }

    @Override
    public HashMap<String, Bug> getIssuesFromSearchWithProjects(String search,
            Vector<String> projectKeys, int max) throws RemoteException {
        // Project keys are sent before the search terms, with max as the result limit; results are
        // keyed by issue identifier.
        return parseMultiple(sHackBug,
                mConnect.doIt(GET_ISSUES_FROM_TEXT_SEARCH_WITH_PROJECT, 
                        new String[]{TOKEN_ARG[0], "projectKeys", "searchTerms", "maxNumResults"}, 
                        new Object[]{mAuth, projectKeys, search, max}));
    }
    
    public LinkedHashMap<String, Bug> getIssuesFromJqlSearch(String search, int max) throws RemoteException {
        // Runs a JQL query capped at max results, keyed by issue identifier in server order.
        return parseMultiple(sHackBug, 
                mConnect.doIt(GET_ISSUES_FROM_JQL_SEARCH, 
                        new String[]{TOKEN_ARG[0], "jqlSearch", "maxNumResults"}, 
                        new Object[]{mAuth, search, max}));
    }

    @Override
    public LinkedHashMap<String, CustomField> getFieldsForAction(String action, String bugKey)
            throws RemoteException {
        // The fields the given workflow action needs for this issue, keyed by field identifier.
        return parseMultiple(sHackCustomField, 
                mConnect.doIt("getFieldsForAction", 
                        new String[]{TOKEN_ARG[0], ISSUE_KEY, "actionIdString"}, 
                        new Object[]{mAuth, bugKey, action}));
    }

    @Override
    public LinkedHashMap<String, NamedObject> getAvailableActions(String bugKey) throws RemoteException {
        // Workflow actions available on the issue, keyed by identifier; these keys are what
        // progressIssue and getFieldsForAction take as the action.
        return parseMultiple(sHackNamedObject, 
                mConnect.doIt(GET_AVAILABLE_ACTIONS, 
                        new String[]{TOKEN_ARG[0], ISSUE_KEY}, 
                        new Object[]{mAuth, bugKey}));
    }

    public LinkedHashMap<String, Bug> getIssuesFromTextSearch(String search, int start,
            int chunkCount) throws RemoteException {
        // Paged free-text search across all projects, with the same offset and limit meaning as
        // getIssuesFromFilter.
        return parseMultiple(sHackBug,
                mConnect.doIt(GET_ISSUES_FROM_TEXT_SEARCH_WITH_LIMIT, 
                        new String[]{TOKEN_ARG[0], "searchTerms", "offset", "maxNumResults"}, 
                        new Object[]{mAuth, search, start, chunkCount}));
    }
}
