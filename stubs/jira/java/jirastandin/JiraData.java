/*
 * Part of the JIRA stand-in (see JiraStandIn): the server's data, kept in memory and seeded from
 * seed.txt.
 */
package jirastandin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class JiraData {
    static final long DAY_MS = 24L * 60 * 60 * 1000;

    static class Named {
        final String id;
        final String name;

        Named(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    static class User {
        String name, password, fullname, email;
    }

    static class Project extends Named {
        final String key, lead;
        final List<Named> components = new ArrayList<>();
        final List<Named> versions = new ArrayList<>();

        Project(String id, String key, String name, String lead) {
            super(id, name);
            this.key = key;
            this.lead = lead;
        }
    }

    static class Transition extends Named {
        final String from, to;
        final boolean needsResolution;

        Transition(String from, String id, String name, String to, boolean needsResolution) {
            super(id, name);
            this.from = from;
            this.to = to;
            this.needsResolution = needsResolution;
        }
    }

    static class Comment {
        String id, author, body;
        long created, updated;
    }

    static class Worklog {
        String id, author, comment;
        long start, created, seconds;
    }

    static class Attachment {
        String id, name, mimetype, author;
        byte[] data;
        long created;
    }

    static class Issue {
        String id, key, project, type, status, resolution, priority, assignee, reporter;
        String summary, description = "", environment = "", parent;
        long created, updated;
        Long due;
        int votes;
        List<String> components = new ArrayList<>(), affectsVersions = new ArrayList<>(), fixVersions = new ArrayList<>();
        Map<String, List<String>> custom = new LinkedHashMap<>();
        List<String> links = new ArrayList<>();
        List<Comment> comments = new ArrayList<>();
        List<Worklog> worklogs = new ArrayList<>();
        List<Attachment> attachments = new ArrayList<>();
        /** Seconds; null when the issue is not estimated. */
        Long estimate, remaining;

        long spent() {
            long total = 0;
            for (Worklog w : worklogs) {
                total += w.seconds;
            }
            return total;
        }
    }

    static class Filter extends Named {
        final String owner, jql;

        Filter(String id, String name, String owner, String jql) {
            super(id, name);
            this.owner = owner;
            this.jql = jql;
        }
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Named> types = new LinkedHashMap<>();
    final Map<String, Named> subtaskTypes = new LinkedHashMap<>();
    final Map<String, Named> priorities = new LinkedHashMap<>();
    final Map<String, Named> statuses = new LinkedHashMap<>();
    final Map<String, Named> resolutions = new LinkedHashMap<>();
    final Map<String, Named> customFields = new LinkedHashMap<>();
    final List<Transition> transitions = new ArrayList<>();
    final Map<String, Project> projects = new LinkedHashMap<>();
    final Map<String, Filter> filters = new LinkedHashMap<>();
    final Map<String, Issue> issues = new LinkedHashMap<>();
    private int nextId = 20000;

    synchronized String nextId() {
        return Integer.toString(nextId++);
    }

    JiraData() {
        long now = System.currentTimeMillis();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                JiraData.class.getResourceAsStream("seed.txt"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split(" \\| ", -1);
                switch (f[0]) {
                case "user":
                    User u = new User();
                    u.name = f[1];
                    u.password = f[2];
                    u.fullname = f[3];
                    u.email = f[4];
                    users.put(u.name, u);
                    break;
                case "type": types.put(f[1], new Named(f[1], f[2])); break;
                case "subtype": subtaskTypes.put(f[1], new Named(f[1], f[2])); break;
                case "priority": priorities.put(f[1], new Named(f[1], f[2])); break;
                case "status": statuses.put(f[1], new Named(f[1], f[2])); break;
                case "resolution": resolutions.put(f[1], new Named(f[1], f[2])); break;
                case "customfield": customFields.put(f[1], new Named(f[1], f[2])); break;
                case "transition": transitions.add(new Transition(f[1], f[2], f[3], f[4], f[5].trim().equals("resolution"))); break;
                case "project": projects.put(f[2], new Project(f[1], f[2], f[3], f[4])); break;
                case "component": projects.get(f[1]).components.add(new Named(f[2], f[3])); break;
                case "version": projects.get(f[1]).versions.add(new Named(f[2], f[3])); break;
                case "filter": filters.put(f[1], new Filter(f[1], f[2], f[3], f[4])); break;
                case "issue": seedIssue(f, now); break;
                case "comment":
                    Comment c = new Comment();
                    c.id = nextId();
                    c.author = f[2];
                    c.created = c.updated = now + Long.parseLong(f[3]) * DAY_MS;
                    c.body = f[4];
                    issues.get(f[1]).comments.add(c);
                    break;
                case "worklog":
                    Worklog w = new Worklog();
                    w.id = nextId();
                    w.author = f[2];
                    w.start = w.created = now + Long.parseLong(f[3]) * DAY_MS;
                    w.seconds = seconds(f[4]);
                    w.comment = f[5];
                    issues.get(f[1]).worklogs.add(w);
                    break;
                case "attachment":
                    Attachment a = new Attachment();
                    a.id = f[2];
                    a.name = f[3];
                    a.mimetype = f[4];
                    a.author = f[5];
                    a.created = now - DAY_MS;
                    a.data = (f.length > 6 ? f[6] : ("Error 500 on login of " + f[1] + "\n").repeat(100)).getBytes(StandardCharsets.UTF_8);
                    issues.get(f[1]).attachments.add(a);
                    break;
                default:
                    throw new IllegalStateException("Unknown seed record: " + line);
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void seedIssue(String[] fields, long now) {
        Map<String, String> v = new HashMap<>();
        for (int i = 1; i < fields.length; i++) {
            int eq = fields[i].indexOf('=');
            v.put(fields[i].substring(0, eq), fields[i].substring(eq + 1));
        }
        Issue issue = new Issue();
        issue.id = nextId();
        issue.key = v.get("key");
        issue.project = issue.key.substring(0, issue.key.indexOf('-'));
        issue.type = v.get("type");
        issue.status = v.get("status");
        issue.resolution = v.get("resolution");
        issue.priority = v.get("priority");
        issue.assignee = v.get("assignee");
        issue.reporter = v.get("reporter");
        issue.summary = v.get("summary");
        issue.description = v.getOrDefault("description", "");
        issue.environment = v.getOrDefault("environment", "");
        issue.created = now + Long.parseLong(v.get("created")) * DAY_MS;
        issue.updated = now + Long.parseLong(v.get("updated")) * DAY_MS;
        issue.due = v.containsKey("due") ? now + Long.parseLong(v.get("due")) * DAY_MS : null;
        issue.votes = Integer.parseInt(v.getOrDefault("votes", "0"));
        issue.components = list(v.get("components"));
        issue.affectsVersions = list(v.get("affectsVersions"));
        issue.fixVersions = list(v.get("fixVersions"));
        issue.links = list(v.get("links"));
        issue.parent = v.get("parent");
        if (v.containsKey("custom")) {
            String[] custom = v.get("custom").split(":");
            issue.custom.put(custom[0], list(custom[1]));
        }
        issue.estimate = v.containsKey("estimate") ? seconds(v.get("estimate")) : null;
        issue.remaining = v.containsKey("remaining") ? seconds(v.get("remaining")) : null;
        issues.put(issue.key, issue);
    }

    private static List<String> list(String text) {
        List<String> list = new ArrayList<>();
        if (text != null) {
            for (String item : text.split(",")) {
                list.add(item.trim());
            }
        }
        return list;
    }

    /** "1d 2h 30m" in seconds; a week is 5 days, a day 8 hours. */
    static long seconds(String duration) {
        // The week and day lengths are fixed here at 5 days and 8 hours, whereas JIRA reads them
        // from its time tracking settings, where these are only the defaults.
        long total = 0;
        for (String part : duration.trim().split("\\s+")) {
            long n = Long.parseLong(part.substring(0, part.length() - 1));
            switch (part.charAt(part.length() - 1)) {
            case 'w': total += n * 5 * 8 * 3600; break;
            case 'd': total += n * 8 * 3600; break;
            case 'h': total += n * 3600; break;
            case 'm': total += n * 60; break;
            default: throw new IllegalArgumentException("Bad duration: " + duration);
            }
        }
        return total;
    }

    /** The reverse of seconds(), e.g. "1d 4h". */
    static String duration(long seconds) {
        StringBuilder sb = new StringBuilder();
        long[] units = { 8 * 3600, 3600, 60 };
        String[] names = { "d", "h", "m" };
        for (int i = 0; i < units.length; i++) {
            if (seconds >= units[i]) {
                sb.append(sb.length() == 0 ? "" : " ").append(seconds / units[i]).append(names[i]);
                seconds %= units[i];
            }
        }
        return sb.length() == 0 ? "0m" : sb.toString();
    }

    Named type(String id) {
        return types.containsKey(id) ? types.get(id) : subtaskTypes.get(id);
    }

    /** A new issue with the next key of its project. */
    synchronized Issue newIssue(String project) {
        int max = 0;
        for (Issue issue : issues.values()) {
            if (issue.project.equals(project)) {
                max = Math.max(max, Integer.parseInt(issue.key.substring(project.length() + 1)));
            }
        }
        Issue issue = new Issue();
        issue.id = nextId();
        issue.project = project;
        issue.key = project + "-" + (max + 1);
        issue.status = "1";
        issue.created = issue.updated = System.currentTimeMillis();
        issues.put(issue.key, issue);
        return issue;
    }
}
