/*
 * JIRA stand-in: a small JIRA server for the app's runs and tests, since a real one can't be had
 * here. It keeps users, projects, issues, comments, worklogs, attachments, filters and a workflow
 * in memory, seeded from seed.txt, and answers the calls the app makes: SOAP at
 * rpc/soap/jirasoapservice-v2, XML-RPC at rpc/xmlrpc, and the web pages the app reads.
 * Run on its own: java jirastandin.JiraStandIn [port]; it listens on 127.0.0.1 only.
 */
package jirastandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Serves every path from one HttpServer context: handle routes by path, with repeated slashes
 * collapsed. SOAP calls after login must carry a token that login stored in tokens, while the web
 * pages take an optional Basic user, and wrong credentials give a 401. Each SOAP op, and the
 * browse, sub-task and attachment pages, run holding the lock on data, so the in-memory store is
 * changed by one request at a time. A web sub-task takes two calls in order: the form page opens a
 * session and sets its cookie, and the post must bring back that cookie and the first 12
 * characters of the session id as atl_token.
 */
public class JiraStandIn {
    final JiraData data = new JiraData();
    private final HttpServer server;
    /** SOAP and XML-RPC tokens, and web sessions, to their user. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    public JiraStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        JiraStandIn jira = new JiraStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("JIRA stand-in at " + jira.url() + " (user alice, password secret)");
    }

    /** Its base URL, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.equals("/")) {
                ex.getResponseHeaders().set("Location", url() + "secure/Dashboard.jspa");
                send(ex, 302, "text/html", new byte[0]);
            } else if (path.equals("/secure/Dashboard.jspa")) {
                html(ex, 200, "<title>Dashboard - JIRA</title>\nSystem Dashboard\n");
            } else if (path.equals("/rpc/soap/jirasoapservice-v2")) {
                soap(ex, body);
            } else if (path.equals("/rpc/xmlrpc")) {
                xmlRpc(ex, new String(body, StandardCharsets.UTF_8));
            } else if (path.startsWith("/images/icons/")) {
                // Every icon path gets a generated one-colour 16x16 PNG picked by the path's hash,
                // unlike JIRA, which serves the configured icon images.
                send(ex, 200, "image/png", png(path.hashCode()));
            } else {
                String user = basicUser(ex);
                if (path.startsWith("/browse/")) {
                    browse(ex, path.substring("/browse/".length()));
                } else if (path.equals("/secure/IssueNavigator!executeAdvanced.jspa")) {
                    count(ex, user, new String(body, StandardCharsets.UTF_8));
                } else if (path.equals("/secure/CreateSubTaskIssue.jspa")) {
                    subtaskForm(ex, user);
                } else if (path.equals("/secure/CreateSubTaskIssueDetails.jspa")) {
                    createSubtask(ex, body);
                } else if (path.startsWith("/secure/attachment/")) {
                    attachment(ex, path.split("/")[3]);
                } else {
                    html(ex, 404, "<title>Not found</title>\n");
                }
            }
        } catch (SecurityException e) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"JIRA\"");
            html(ex, 401, "<title>Unauthorized</title>\n");
        } catch (Exception e) {
            e.printStackTrace();
            html(ex, 500, "<title>Error</title>\n" + Soap.escape(String.valueOf(e)) + "\n");
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void html(HttpExchange ex, int status, String page) throws IOException {
        send(ex, status, "text/html; charset=UTF-8", ("<html><head>\n" + page + "</body></html>\n").getBytes(StandardCharsets.UTF_8));
    }

    /** The user of a request's Basic credentials, or null without any; wrong ones are refused. */
    private String basicUser(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null) {
            return null;
        }
        String[] pair = new String(Base64.getDecoder().decode(auth.substring("Basic ".length())), StandardCharsets.UTF_8).split(":", 2);
        JiraData.User user = data.users.get(pair[0]);
        if (user == null || !user.password.equals(pair[1])) {
            throw new SecurityException();
        }
        return user.name;
    }

    private String login(String username, String password) {
        JiraData.User user = data.users.get(username);
        if (user == null || !user.password.equals(password)) {
            throw Soap.authentication("Invalid username or password.");
        }
        String token = UUID.randomUUID().toString().substring(0, 10);
        tokens.put(token, username);
        return token;
    }

    // ---------------------------------------------------------------- SOAP

    private void soap(HttpExchange ex, byte[] body) throws IOException {
        String answer;
        int status = 200;
        try {
            Soap.Call call = Soap.read(body);
            String user = null;
            if (!call.op.equals("login")) {
                user = tokens.get(String.valueOf(call.text("token")));
                if (user == null) {
                    // A token stays valid until logout, so this stub never times a session out
                    // even though its fault text speaks of a timeout; JIRA's SOAP tokens lapse
                    // after a period without use.
                    throw Soap.authentication("User not authenticated yet, or session timed out.");
                }
            }
            synchronized (data) {
                answer = Soap.response(call.op, op(call, user));
            }
        } catch (Soap.Fault e) {
            status = 500;
            answer = Soap.fault(e.getMessage());
        } catch (Jql.JqlException e) {
            status = 500;
            answer = Soap.fault(Soap.validation(e.getMessage()).getMessage());
        } catch (Exception e) {
            status = 500;
            answer = Soap.fault(String.valueOf(e));
        }
        send(ex, status, "text/xml; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    /** The return element of one op. */
    private String op(Soap.Call c, String user) throws Exception {
        String ret = c.op + "Return";
        switch (c.op) {
        case "login":
            return Soap.string(ret, login(c.text("username"), c.text("password")));
        case "logout":
            tokens.remove(c.text("token"));
            return "<" + ret + " xsi:type=\"xsd:boolean\">true</" + ret + ">";
        case "getServerInfo":
            // The version, build number and UTC time zone are fixed values in this stub, whereas
            // JIRA reports those of the running server.
            return Soap.object(ret, "RemoteServerInfo", Soap.string("baseUrl", url()), Soap.string("version", "4.4"),
                    Soap.string("buildNumber", "649"), Soap.object("serverTime", "RemoteTimeInfo",
                            Soap.string("serverTime", Soap.dateTime(System.currentTimeMillis(), "Z")),
                            Soap.string("timeZoneId", "UTC")));
        case "getUser":
            JiraData.User u = data.users.get(c.text("username"));
            return u == null ? Soap.nil(ret) : Soap.object(ret, "RemoteUser", Soap.string("name", u.name),
                    Soap.string("fullname", u.fullname), Soap.string("email", u.email));
        case "getPriorities":
            return icons(ret, "RemotePriority", "priority", data.priorities.values());
        case "getStatuses":
            return icons(ret, "RemoteStatus", "status", data.statuses.values());
        case "getIssueTypes":
            return icons(ret, "RemoteIssueType", "type", data.types.values());
        case "getSubTaskIssueTypes":
            return icons(ret, "RemoteIssueType", "type", data.subtaskTypes.values());
        // The project is only looked up so an unknown key faults; every issue type is then
        // returned whatever the project, unlike JIRA, which answers with the types of the
        // project's issue type scheme.
        case "getIssueTypesForProject":
            project(c.text("projectKey"));
            return icons(ret, "RemoteIssueType", "type", data.types.values());
        case "getSubTaskIssueTypesForProject":
            project(c.text("projectKey"));
            return icons(ret, "RemoteIssueType", "type", data.subtaskTypes.values());
        case "getResolutions":
            return named(ret, "RemoteResolution", data.resolutions.values());
        case "getCustomFields":
            return named(ret, "RemoteField", data.customFields.values());
        case "getComponents":
            return named(ret, "RemoteComponent", project(c.text("projectKey")).components);
        case "getVersions":
            return named(ret, "RemoteVersion", project(c.text("projectKey")).versions);
        // After checking that the project exists, this always answers an empty list, whereas JIRA
        // returns the levels of the project's issue security scheme.
        case "getSecurityLevels":
            project(c.text("projectKey"));
            return named(ret, "RemoteSecurityLevel", List.of());
        case "getProjectsNoSchemes": {
            List<String> items = new ArrayList<>();
            for (JiraData.Project p : data.projects.values()) {
                items.add(Soap.object("item", "RemoteProject", Soap.string("id", p.id), Soap.string("key", p.key),
                        Soap.string("name", p.name), Soap.string("lead", p.lead)));
            }
            return Soap.array(ret, "ns2:RemoteProject", items);
        }
        case "getProjectAvatar":
            JiraData.Project p = project(c.text("projectKey"));
            return Soap.object(ret, "RemoteAvatar", Soap.string("id", p.id), Soap.string("contentType", "image/png"),
                    Soap.string("base64Data", Base64.getEncoder().encodeToString(png(p.key.hashCode()))));
        case "getFavouriteFilters": {
            List<String> items = new ArrayList<>();
            for (JiraData.Filter f : data.filters.values()) {
                if (f.owner.equals(user)) {
                    items.add(Soap.object("item", "RemoteFilter", Soap.string("id", f.id), Soap.string("name", f.name),
                            Soap.string("author", f.owner), Soap.string("jql", f.jql)));
                }
            }
            return Soap.array(ret, "ns2:RemoteFilter", items);
        }
        case "getIssueCountForFilter":
            return Soap.number(ret, Jql.search(data, user, filter(c.text("filterId")).jql).size());
        case "getIssuesFromFilterWithLimit":
            return issues(ret, Jql.search(data, user, filter(c.text("filterId")).jql), c);
        case "getIssuesFromJqlSearch":
            return issues(ret, Jql.search(data, user, c.text("jqlSearch")), c);
        case "getIssuesFromTextSearchWithLimit":
            return issues(ret, Jql.search(data, user, "text ~ \"" + c.text("searchTerms").replace("\"", "") + "\""), c);
        case "getIssuesFromTextSearchWithProject": {
            List<JiraData.Issue> found = Jql.search(data, user, "text ~ \"" + c.text("searchTerms").replace("\"", "") + "\"");
            found.removeIf(i -> !c.list("projectKeys").contains(i.project));
            return issues(ret, found, c);
        }
        case "getIssue":
            return issue(ret, issue(c.text("issueKey")));
        case "createIssue":
            return issue(ret, create(c.map("rIssue"), user));
        case "updateIssue":
            return issue(ret, update(issue(c.text("issueKey")), c.list("actionParams")));
        case "getAvailableActions": {
            List<String> items = new ArrayList<>();
            for (JiraData.Transition t : transitions(issue(c.text("issueKey")))) {
                items.add(Soap.object("item", "RemoteNamedObject", Soap.string("id", t.id), Soap.string("name", t.name)));
            }
            return Soap.array(ret, "ns2:RemoteNamedObject", items);
        }
        // Only a resolution field is ever listed, and only for transitions that need one, whereas
        // JIRA lists the fields of the transition's screen.
        case "getFieldsForAction": {
            JiraData.Transition t = transition(issue(c.text("issueKey")), c.text("actionIdString"));
            List<String> items = new ArrayList<>();
            if (t.needsResolution) {
                items.add(Soap.object("item", "RemoteField", Soap.string("id", "resolution"), Soap.string("name", "Resolution")));
            }
            return Soap.array(ret, "ns2:RemoteField", items);
        }
        case "progressWorkflowAction":
            return issue(ret, progress(issue(c.text("issueKey")), c.text("actionIdString"), c.list("actionParams")));
        case "getComments": {
            List<String> items = new ArrayList<>();
            for (JiraData.Comment m : issue(c.text("issueKey")).comments) {
                items.add(Soap.object("item", "RemoteComment", Soap.string("id", m.id), Soap.string("author", m.author),
                        Soap.string("body", m.body), Soap.date("created", m.created), Soap.date("updated", m.updated),
                        Soap.string("updateAuthor", m.author)));
            }
            return Soap.array(ret, "ns2:RemoteComment", items);
        }
        case "addComment": {
            JiraData.Issue i = issue(c.text("issueKey"));
            String text = String.valueOf(c.map("comment").get("body"));
            if (text.trim().isEmpty()) {
                throw Soap.validation("Comment body can not be empty!");
            }
            JiraData.Comment m = new JiraData.Comment();
            m.id = data.nextId();
            m.author = user;
            m.body = text;
            m.created = m.updated = i.updated = System.currentTimeMillis();
            i.comments.add(m);
            return null;
        }
        case "getWorklogs": {
            List<String> items = new ArrayList<>();
            for (JiraData.Worklog w : issue(c.text("issueKey")).worklogs) {
                items.add(worklog("item", w));
            }
            return Soap.array(ret, "ns2:RemoteWorklog", items);
        }
        case "addWorklogAndAutoAdjustRemainingEstimate":
        case "addWorklogAndRetainRemainingEstimate":
        case "addWorklogWithNewRemainingEstimate":
            return worklog(ret, addWorklog(c, user));
        case "getAttachmentsFromIssue": {
            List<String> items = new ArrayList<>();
            for (JiraData.Attachment a : issue(c.text("issueKey")).attachments) {
                items.add(Soap.object("item", "RemoteAttachment", Soap.string("id", a.id), Soap.string("filename", a.name),
                        Soap.string("mimetype", a.mimetype), Soap.number("filesize", a.data.length),
                        Soap.string("author", a.author), Soap.date("created", a.created)));
            }
            return Soap.array(ret, "ns2:RemoteAttachment", items);
        }
        default:
            throw new Soap.Fault("No such operation '" + c.op + "'");
        }
    }

    private String icons(String ret, String type, String kind, Iterable<JiraData.Named> all) {
        List<String> items = new ArrayList<>();
        for (JiraData.Named n : all) {
            items.add(Soap.object("item", type, Soap.string("id", n.id), Soap.string("name", n.name),
                    Soap.string("icon", url() + "images/icons/" + kind + "_" + n.id + ".png")));
        }
        return Soap.array(ret, "ns2:" + type, items);
    }

    private static String named(String ret, String type, Iterable<JiraData.Named> all) {
        List<String> items = new ArrayList<>();
        for (JiraData.Named n : all) {
            items.add(Soap.object("item", type, Soap.string("id", n.id), Soap.string("name", n.name)));
        }
        return Soap.array(ret, "ns2:" + type, items);
    }

    /** A project by its key, or by its id as some ops take it. */
    private JiraData.Project project(String key) {
        JiraData.Project p = data.projects.get(key);
        for (JiraData.Project byId : data.projects.values()) {
            p = byId.id.equals(key) ? byId : p;
        }
        if (p == null) {
            throw Soap.validation("No project could be found with key '" + key + "'.");
        }
        return p;
    }

    private JiraData.Filter filter(String id) {
        JiraData.Filter f = data.filters.get(id);
        if (f == null) {
            throw Soap.permission("Could not find filter " + id + ".");
        }
        return f;
    }

    private JiraData.Issue issue(String key) {
        // Only existence is checked here and the calling user plays no part, so any logged-in user
        // sees every issue; JIRA also checks browse permission, which is why its fault text
        // mentions permission.
        JiraData.Issue i = key == null ? null : data.issues.get(key);
        if (i == null) {
            throw Soap.permission("This issue does not exist or you don't have permission to view it.");
        }
        return i;
    }

    private String issues(String ret, List<JiraData.Issue> found, Soap.Call c) {
        int offset = c.params.containsKey("offset") ? Integer.parseInt(c.text("offset")) : 0;
        int max = Integer.parseInt(c.text("maxNumResults"));
        List<String> items = new ArrayList<>();
        for (int n = offset; n < found.size() && n < offset + max; n++) {
            items.add(issue("item", found.get(n)));
        }
        return Soap.array(ret, "ns2:RemoteIssue", items);
    }

    private String issue(String name, JiraData.Issue i) {
        JiraData.Project p = data.projects.get(i.project);
        List<String> attachments = new ArrayList<>();
        for (JiraData.Attachment a : i.attachments) {
            attachments.add(Soap.string("item", a.name));
        }
        List<String> custom = new ArrayList<>();
        for (Map.Entry<String, List<String>> e : i.custom.entrySet()) {
            List<String> values = new ArrayList<>();
            for (String v : e.getValue()) {
                values.add(Soap.string("item", v));
            }
            custom.add(Soap.object("item", "RemoteCustomFieldValue", Soap.string("customfieldId", e.getKey()),
                    Soap.string("key", null), Soap.array("values", "xsd:string", values)));
        }
        return Soap.object(name, "RemoteIssue", Soap.string("id", i.id), Soap.string("key", i.key),
                Soap.string("project", i.project), Soap.string("type", i.type), Soap.string("status", i.status),
                Soap.string("resolution", i.resolution), Soap.string("priority", i.priority),
                Soap.string("assignee", i.assignee), Soap.string("reporter", i.reporter), Soap.string("summary", i.summary),
                Soap.string("description", i.description), Soap.string("environment", i.environment),
                Soap.date("created", i.created), Soap.date("updated", i.updated), Soap.date("duedate", i.due),
                Soap.number("votes", i.votes), refs("components", "RemoteComponent", i.components, p.components),
                refs("affectsVersions", "RemoteVersion", i.affectsVersions, p.versions),
                refs("fixVersions", "RemoteVersion", i.fixVersions, p.versions),
                Soap.array("customFieldValues", "ns2:RemoteCustomFieldValue", custom),
                Soap.array("attachmentNames", "xsd:string", attachments));
    }

    private static String refs(String name, String type, List<String> ids, List<JiraData.Named> all) {
        List<String> items = new ArrayList<>();
        for (JiraData.Named n : all) {
            if (ids.contains(n.id)) {
                items.add(Soap.object("item", type, Soap.string("id", n.id), Soap.string("name", n.name)));
            }
        }
        return Soap.array(name, "ns2:" + type, items);
    }

    /** Ids of the project's objects that the given id-or-name values name. */
    private static List<String> ids(List<?> values, List<JiraData.Named> all, String what) {
        List<String> ids = new ArrayList<>();
        for (Object value : values) {
            String v = value instanceof Map ? String.valueOf(((Map<?, ?>) value).get("id")) : String.valueOf(value);
            JiraData.Named found = null;
            for (JiraData.Named n : all) {
                if (n.id.equals(v) || n.name.equalsIgnoreCase(v)) {
                    found = n;
                }
            }
            if (found == null) {
                throw Soap.validation("The " + what + " with id '" + v + "' does not exist.");
            }
            ids.add(found.id);
        }
        return ids;
    }

    private String assignee(String value, JiraData.Project p) {
        if ("-1".equals(value)) {
            return p.lead;
        }
        if (value == null || value.isEmpty()) {
            return null;
        }
        if (!data.users.containsKey(value)) {
            throw Soap.validation("User '" + value + "' cannot be assigned issues.");
        }
        return value;
    }

    private String priority(String id) {
        if (!data.priorities.containsKey(id)) {
            throw Soap.validation("The priority with id '" + id + "' does not exist.");
        }
        return id;
    }

    private JiraData.Issue create(Map<String, Object> r, String user) throws Exception {
        JiraData.Project p = project(String.valueOf(r.get("project")));
        String summary = (String) r.get("summary");
        String type = String.valueOf(r.get("type"));
        if (summary == null || summary.trim().isEmpty()) {
            throw Soap.validation("You must specify a summary of the issue.");
        }
        if (!data.types.containsKey(type)) {
            throw Soap.validation("The issue type with id '" + type + "' does not exist.");
        }
        JiraData.Issue i = newIssue(p, summary, type, priority(String.valueOf(r.get("priority"))),
                assignee((String) r.get("assignee"), p), user);
        i.description = String.valueOf(r.getOrDefault("description", ""));
        i.environment = String.valueOf(r.getOrDefault("environment", ""));
        i.due = r.get("duedate") == null ? null : Soap.parseDate((String) r.get("duedate"));
        i.components = ids((List<?>) r.getOrDefault("components", List.of()), p.components, "component");
        i.fixVersions = ids((List<?>) r.getOrDefault("fixVersions", List.of()), p.versions, "version");
        i.affectsVersions = ids((List<?>) r.getOrDefault("affectsVersions", List.of()), p.versions, "version");
        for (Object value : (List<?>) r.getOrDefault("customFieldValues", List.of())) {
            Map<?, ?> field = (Map<?, ?>) value;
            List<String> values = new ArrayList<>();
            for (Object v : (List<?>) field.get("values")) {
                values.add(String.valueOf(v));
            }
            i.custom.put(String.valueOf(field.get("customfieldId")), values);
        }
        return i;
    }

    private JiraData.Issue newIssue(JiraData.Project p, String summary, String type, String priority, String assignee, String user) {
        JiraData.Issue i = data.newIssue(p.key);
        i.summary = summary;
        i.type = type;
        i.priority = priority;
        i.assignee = assignee;
        i.reporter = user;
        return i;
    }

    private JiraData.Issue update(JiraData.Issue i, List<?> fields) throws Exception {
        JiraData.Project p = data.projects.get(i.project);
        // The whole request is checked before the issue changes, so a refused update changes nothing.
        List<Runnable> changes = new ArrayList<>();
        for (Object f : fields) {
            Map<?, ?> field = (Map<?, ?>) f;
            String id = String.valueOf(field.get("id"));
            List<?> values = (List<?>) field.get("values");
            String first = values == null || values.isEmpty() ? null : String.valueOf(values.get(0));
            switch (id) {
            case "summary":
                if (first == null || first.trim().isEmpty()) {
                    throw Soap.validation("You must specify a summary of the issue.");
                }
                changes.add(() -> i.summary = first);
                break;
            case "description": changes.add(() -> i.description = first == null ? "" : first); break;
            case "environment": changes.add(() -> i.environment = first == null ? "" : first); break;
            case "assignee":
                String assignee = assignee(first, p);
                changes.add(() -> i.assignee = assignee);
                break;
            case "priority":
                String priority = priority(first);
                changes.add(() -> i.priority = priority);
                break;
            case "issuetype":
                if (data.type(first) == null) {
                    throw Soap.validation("The issue type with id '" + first + "' does not exist.");
                }
                changes.add(() -> i.type = first);
                break;
            case "duedate":
                Long due = first == null || first.isEmpty() ? null : new SimpleDateFormat("dd/MMM/yy", Locale.ENGLISH).parse(first).getTime();
                changes.add(() -> i.due = due);
                break;
            case "components":
                List<String> components = ids(values, p.components, "component");
                changes.add(() -> i.components = components);
                break;
            case "fixVersions":
                List<String> fixVersions = ids(values, p.versions, "version");
                changes.add(() -> i.fixVersions = fixVersions);
                break;
            case "versions":
                List<String> versions = ids(values, p.versions, "version");
                changes.add(() -> i.affectsVersions = versions);
                break;
            case "resolution":
                if (!data.resolutions.containsKey(first)) {
                    throw Soap.validation("The resolution with id '" + first + "' does not exist.");
                }
                changes.add(() -> i.resolution = first);
                break;
            default:
                if (!data.customFields.containsKey(id)) {
                    throw Soap.validation("Field '" + id + "' does not exist.");
                }
                List<String> custom = new ArrayList<>();
                for (Object v : values) {
                    custom.add(String.valueOf(v));
                }
                changes.add(() -> i.custom.put(id, custom));
            }
        }
        changes.forEach(Runnable::run);
        i.updated = System.currentTimeMillis();
        return i;
    }

    private List<JiraData.Transition> transitions(JiraData.Issue i) {
        List<JiraData.Transition> list = new ArrayList<>();
        for (JiraData.Transition t : data.transitions) {
            if (t.from.equals(i.status)) {
                list.add(t);
            }
        }
        return list;
    }

    private JiraData.Transition transition(JiraData.Issue i, String actionId) {
        for (JiraData.Transition t : transitions(i)) {
            if (t.id.equals(actionId)) {
                return t;
            }
        }
        throw Soap.validation("Action " + actionId + " is invalid for issue " + i.key + ".");
    }

    private JiraData.Issue progress(JiraData.Issue i, String actionId, List<?> fields) throws Exception {
        JiraData.Transition t = transition(i, actionId);
        boolean resolved = false;
        for (Object f : fields) {
            resolved |= "resolution".equals(((Map<?, ?>) f).get("id"));
        }
        if (t.needsResolution && !resolved) {
            throw Soap.validation("Resolution: Please set a resolution.");
        }
        update(i, fields);
        i.status = t.to;
        if (!t.needsResolution && (t.to.equals("1") || t.to.equals("3"))) {
            i.resolution = null;
        }
        return i;
    }

    private JiraData.Worklog addWorklog(Soap.Call c, String user) throws Exception {
        JiraData.Issue i = issue(c.text("issueKey"));
        Map<String, Object> r = c.map("remoteWorklog");
        JiraData.Worklog w = new JiraData.Worklog();
        w.seconds = seconds(String.valueOf(r.get("timeSpent")), "time duration");
        Long remaining = i.remaining;
        if (c.op.equals("addWorklogWithNewRemainingEstimate")) {
            remaining = seconds(c.text("newRemainingEstimate"), "new remaining estimate");
        } else if (c.op.equals("addWorklogAndAutoAdjustRemainingEstimate") && remaining != null) {
            remaining = Math.max(0, remaining - w.seconds);
        }
        w.id = data.nextId();
        w.author = user;
        w.comment = String.valueOf(r.getOrDefault("comment", ""));
        w.start = r.get("startDate") == null ? System.currentTimeMillis() : Soap.parseDate((String) r.get("startDate"));
        w.created = i.updated = System.currentTimeMillis();
        i.remaining = remaining;
        i.worklogs.add(w);
        return w;
    }

    /** A duration of the request in seconds; a bad one is a validation fault that names it. */
    private static long seconds(String duration, String what) {
        try {
            return JiraData.seconds(duration);
        } catch (RuntimeException e) {
            throw Soap.validation("Invalid " + what + " entered: " + duration);
        }
    }

    private static String worklog(String name, JiraData.Worklog w) {
        return Soap.object(name, "RemoteWorklog", Soap.string("id", w.id), Soap.string("author", w.author),
                Soap.string("comment", w.comment), Soap.date("startDate", w.start), Soap.date("created", w.created),
                Soap.date("updated", w.created), Soap.string("timeSpent", JiraData.duration(w.seconds)),
                Soap.number("timeSpentInSeconds", w.seconds));
    }

    // ---------------------------------------------------------------- XML-RPC

    private void xmlRpc(HttpExchange ex, String body) throws IOException {
        String answer;
        List<String> strings = new ArrayList<>();
        int at = 0;
        while ((at = body.indexOf("<string>", at)) != -1) {
            int end = body.indexOf("</string>", at);
            strings.add(body.substring(at + "<string>".length(), end).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
            at = end;
        }
        String method = body.substring(body.indexOf("<methodName>") + 12, body.indexOf("</methodName>"));
        try {
            // jira1.login is the only XML-RPC method answered here; every other method name gets a
            // fault, whereas JIRA's XML-RPC service offers many more jira1 methods.
            if (!method.equals("jira1.login")) {
                throw new Soap.Fault("No such operation '" + method + "'");
            }
            answer = "<params><param><value><string>" + login(strings.get(0), strings.get(1)) + "</string></value></param></params>";
        } catch (Soap.Fault e) {
            answer = "<fault><value><struct><member><name>faultCode</name><value><int>0</int></value></member>"
                    + "<member><name>faultString</name><value><string>" + Soap.escape(e.getMessage())
                    + "</string></value></member></struct></value></fault>";
        }
        send(ex, 200, "text/xml", ("<?xml version=\"1.0\"?><methodResponse>" + answer + "</methodResponse>").getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- web pages

    private void browse(HttpExchange ex, String key) throws IOException {
        StringBuilder page = new StringBuilder();
        synchronized (data) {
            JiraData.Issue i = data.issues.get(key);
            if (i == null) {
                html(ex, 404, "<title>Issue Does Not Exist - JIRA</title>\n");
                return;
            }
            page.append("<title>[#").append(i.key).append("] ").append(Soap.escape(i.summary)).append(" - JIRA</title>\n</head><body>\n");
            if (i.parent != null) {
                page.append("<a id=\"parent_issue_summary\" href=\"/browse/").append(i.parent).append("\">").append(i.parent).append("</a>\n");
            }
            page.append("<table id=\"issuetable\">\n");
            for (JiraData.Issue sub : data.issues.values()) {
                if (i.key.equals(sub.parent)) {
                    page.append("    <td class=\"nav stsummary\"><a href='/browse/").append(sub.key).append("'>")
                            .append(Soap.escape(sub.summary)).append("</a></td>\n");
                }
            }
            page.append("</table>\n");
            if (i.estimate != null) {
                long remaining = i.remaining == null ? 0 : i.remaining;
                long spent = i.spent();
                long total = Math.max(1, remaining + spent);
                page.append("<dl>\n<dt id=\"tt_single_text_orig\" class=\"tt_text\">Estimated:</dt>\n")
                        .append("<td style=\"width:100%; background-color:#89afd7\">\n<img src=\"/images/border/spacer.gif\"\n")
                        .append("title=\"Original Estimate - ").append(JiraData.duration(i.estimate)).append("\"\n")
                        .append("<dt id=\"tt_single_text_remain\" class=\"tt_text\">Remaining:</dt>\n")
                        .append("<td style=\"width:").append(remaining * 100 / total).append("%; background-color:#ec8e00\">\n")
                        .append("<img src=\"/images/border/spacer.gif\"\n")
                        .append("title=\"Remaining Estimate - ").append(JiraData.duration(remaining)).append("\"\n")
                        .append("<dt id=\"tt_single_text_spent\" class=\"tt_text\">Logged:</dt>\n")
                        .append("<td style=\"width:").append(spent * 100 / total).append("%; background-color:#51a825\">\n")
                        .append("<img src=\"/images/border/spacer.gif\"\n")
                        .append("title=\"Time Spent - ").append(JiraData.duration(spent)).append("\"\n</dl>\n");
            }
        }
        html(ex, 200, page.toString());
    }

    private void count(HttpExchange ex, String user, String form) throws IOException {
        String jql = form.substring("jqlQuery=".length(), form.lastIndexOf("&runQuery=true"));
        try {
            int n = Jql.search(data, user, URLDecoder.decode(jql, StandardCharsets.UTF_8)).size();
            // The count page always claims to display every match, from 1 (or 0 when none match)
            // to n, whereas JIRA pages its results and shows only the current page's range.
            html(ex, 200, "<title>Issue Navigator - JIRA</title>\n</head><body>\n<span class=\"results-count\">\n"
                    + "    Displaying issues <strong>" + Math.min(1, n) + "</strong> to <strong>" + n + "</strong> of <strong>"
                    + n + "</strong> matching issues.\n</span>\n");
        } catch (Jql.JqlException e) {
            html(ex, 200, "<title>Issue Navigator - JIRA</title>\n</head><body>\n<div class=\"error\">" + Soap.escape(e.getMessage()) + "</div>\n");
        }
    }

    private void subtaskForm(HttpExchange ex, String user) throws IOException {
        if (user == null) {
            throw new SecurityException();
        }
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, user);
        ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
        html(ex, 200, "<title>Create Sub-Task - JIRA</title>\n<meta id=\"atlassian-token\" name=\"atlassian-token\" content=\""
                + session.substring(0, 12) + "\">\n</head><body>\n<form action=\"CreateSubTaskIssueDetails.jspa\"></form>\n");
    }

    private void createSubtask(HttpExchange ex, byte[] body) throws Exception {
        String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
        int at = cookie.indexOf("JSESSIONID=");
        String session = at == -1 ? "" : cookie.substring(at + 11).split(";")[0].trim();
        String user = sessions.get(session);
        Map<String, List<String>> form = multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
        if (user == null || !session.substring(0, 12).equals(first(form, "atl_token"))) {
            throw new SecurityException();
        }
        String error = null;
        synchronized (data) {
            JiraData.Issue parent = null;
            for (JiraData.Issue i : data.issues.values()) {
                if (i.id.equals(first(form, "parentIssueId"))) {
                    parent = i;
                }
            }
            String summary = first(form, "summary");
            if (parent == null || summary == null || summary.trim().isEmpty() || !data.subtaskTypes.containsKey(first(form, "issuetype"))) {
                error = "Could not create the sub-task: parent, summary and sub-task type are required.";
            } else {
                try {
                    JiraData.Project p = data.projects.get(parent.project);
                    JiraData.Issue i = newIssue(p, summary, first(form, "issuetype"), priority(first(form, "priority")),
                            assignee(first(form, "assignee"), p), user);
                    i.parent = parent.key;
                    i.description = String.valueOf(first(form, "description"));
                    i.environment = String.valueOf(first(form, "environment"));
                    String due = first(form, "duedate");
                    i.due = due == null || due.isEmpty() ? null : new SimpleDateFormat("dd/MMM/yy", Locale.ENGLISH).parse(due).getTime();
                    i.components = ids(form.getOrDefault("components", List.of()), p.components, "component");
                    i.fixVersions = ids(form.getOrDefault("fixVersions", List.of()), p.versions, "version");
                    i.affectsVersions = ids(form.getOrDefault("versions", List.of()), p.versions, "version");
                    html(ex, 200, "<title>[#" + i.key + "] " + Soap.escape(summary) + " - JIRA</title>\n</head><body>\n");
                    return;
                } catch (Soap.Fault e) {
                    error = e.getMessage();
                }
            }
        }
        html(ex, 200, "<title>Create Sub-Task - JIRA</title>\n</head><body>\n<div class=\"error\">" + Soap.escape(error) + "</div>\n");
    }

    private static String first(Map<String, List<String>> form, String name) {
        List<String> values = form.get(name);
        return values == null ? null : values.get(0);
    }

    /** The fields of a multipart/form-data body by name. */
    private static Map<String, List<String>> multipart(String contentType, byte[] body) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).trim();
        String text = new String(body, StandardCharsets.UTF_8);
        Map<String, List<String>> form = new HashMap<>();
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headerEnd == -1 || nameAt == -1 || nameAt > headerEnd) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(headerEnd + 4);
            value = value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value;
            form.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
        return form;
    }

    private void attachment(HttpExchange ex, String id) throws IOException {
        synchronized (data) {
            for (JiraData.Issue i : data.issues.values()) {
                for (JiraData.Attachment a : i.attachments) {
                    if (a.id.equals(id)) {
                        // Attachments always go out as application/octet-stream, whatever their
                        // stored mimetype, unlike JIRA, which serves them with the type recorded
                        // for the attachment.
                        send(ex, 200, "application/octet-stream", a.data);
                        return;
                    }
                }
            }
        }
        html(ex, 404, "<title>Not found</title>\n");
    }

    /** A 16x16 PNG of one colour, chosen by the seed. */
    static byte[] png(int seed) {
        try {
            java.io.ByteArrayOutputStream raw = new java.io.ByteArrayOutputStream();
            int rgb = 0x404040 | (seed & 0xbfbfbf);
            for (int y = 0; y < 16; y++) {
                raw.write(0);
                for (int x = 0; x < 16; x++) {
                    raw.write(rgb >> 16 & 0xff);
                    raw.write(rgb >> 8 & 0xff);
                    raw.write(rgb & 0xff);
                }
            }
            Deflater deflater = new Deflater();
            deflater.setInput(raw.toByteArray());
            deflater.finish();
            byte[] buffer = new byte[4096];
            int length = deflater.deflate(buffer);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
            chunk(out, "IHDR", new byte[] { 0, 0, 0, 16, 0, 0, 0, 16, 8, 2, 0, 0, 0 });
            chunk(out, "IDAT", java.util.Arrays.copyOf(buffer, length));
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(java.io.ByteArrayOutputStream out, String type, byte[] content) throws IOException {
        java.io.DataOutputStream data = new java.io.DataOutputStream(out);
        data.writeInt(content.length);
        data.writeBytes(type);
        data.write(content);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(content);
        data.writeInt((int) crc.getValue());
    }
}
