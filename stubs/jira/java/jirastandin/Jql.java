/*
 * Part of the JIRA stand-in (see JiraStandIn): parses and evaluates JQL at the level the app sends
 * and a user types: =, !=, ~, !~, in, not in, is (not) empty, and, or, not, parentheses, order by.
 */
package jirastandin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

class Jql {
    /** A query the stand-in can't take, answered as a RemoteValidationException. */
    static class JqlException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        JqlException(String message) {
            super(message);
        }
    }

    private static final List<String> FIELDS = List.of("key", "issue", "issuekey", "id", "project", "assignee",
            "reporter", "status", "resolution", "priority", "type", "issuetype", "component", "fixversion",
            "affectedversion", "summary", "description", "environment", "text", "duedate", "due", "created",
            "updated", "votes", "parent");

    private final JiraData data;
    private final String user;
    private final List<String> tokens = new ArrayList<>();
    private int pos;

    private Jql(JiraData data, String user, String jql) {
        this.data = data;
        this.user = user;
        tokenize(jql);
    }

    /** The issues that match, in the query's order (by key when it names none). */
    static List<JiraData.Issue> search(JiraData data, String user, String jql) {
        Jql parser = new Jql(data, user, jql);
        Predicate<JiraData.Issue> where = parser.peekWord("order") || parser.atEnd() ? i -> true : parser.or();
        Comparator<JiraData.Issue> order = parser.orderBy();
        if (!parser.atEnd()) {
            throw new JqlException("Error in the JQL query: unexpected '" + parser.tokens.get(parser.pos) + "'.");
        }
        List<JiraData.Issue> result = new ArrayList<>();
        synchronized (data) {
            for (JiraData.Issue issue : data.issues.values()) {
                if (where.test(issue)) {
                    result.add(issue);
                }
            }
        }
        Collections.sort(result, order);
        return result;
    }

    private void tokenize(String jql) {
        int i = 0;
        while (i < jql.length()) {
            char c = jql.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'' || c == '"') {
                int end = jql.indexOf(c, i + 1);
                if (end == -1) {
                    throw new JqlException("Error in the JQL query: unclosed quote.");
                }
                tokens.add("\u0000" + jql.substring(i + 1, end));
                i = end + 1;
            } else if ("(),".indexOf(c) != -1) {
                tokens.add(String.valueOf(c));
                i++;
            } else if ("=!~<>".indexOf(c) != -1) {
                int start = i;
                while (i < jql.length() && "=!~<>".indexOf(jql.charAt(i)) != -1) {
                    i++;
                }
                tokens.add(jql.substring(start, i));
            } else {
                int start = i;
                while (i < jql.length() && !Character.isWhitespace(jql.charAt(i)) && "(),=!~<>'\"".indexOf(jql.charAt(i)) == -1) {
                    i++;
                }
                tokens.add(jql.substring(start, i));
            }
        }
    }

    private boolean atEnd() {
        return pos >= tokens.size();
    }

    private boolean peekWord(String word) {
        return !atEnd() && tokens.get(pos).equalsIgnoreCase(word);
    }

    private String next() {
        if (atEnd()) {
            throw new JqlException("Error in the JQL query: the query ended too early.");
        }
        return tokens.get(pos++);
    }

    private void expect(String token) {
        String got = next();
        if (!got.equalsIgnoreCase(token)) {
            throw new JqlException("Error in the JQL query: expected '" + token + "' but got '" + got + "'.");
        }
    }

    private Predicate<JiraData.Issue> or() {
        Predicate<JiraData.Issue> left = and();
        while (peekWord("or")) {
            pos++;
            left = left.or(and());
        }
        return left;
    }

    private Predicate<JiraData.Issue> and() {
        Predicate<JiraData.Issue> left = not();
        while (peekWord("and")) {
            pos++;
            left = left.and(not());
        }
        return left;
    }

    private Predicate<JiraData.Issue> not() {
        if (peekWord("not")) {
            pos++;
            return not().negate();
        }
        if (!atEnd() && tokens.get(pos).equals("(")) {
            pos++;
            Predicate<JiraData.Issue> inner = or();
            expect(")");
            return inner;
        }
        return clause();
    }

    private Predicate<JiraData.Issue> clause() {
        String field = field(next());
        String op = next().toLowerCase(Locale.ROOT);
        if (op.equals("is")) {
            boolean negate = peekWord("not");
            if (negate) {
                pos++;
            }
            String word = next();
            if (!word.equalsIgnoreCase("empty") && !word.equalsIgnoreCase("null")) {
                throw new JqlException("Error in the JQL query: expected EMPTY after IS.");
            }
            Predicate<JiraData.Issue> empty = i -> values(i, field).isEmpty();
            return negate ? empty.negate() : empty;
        }
        if (op.equals("not") || op.equals("in")) {
            if (op.equals("not")) {
                expect("in");
            }
            List<String> wanted = new ArrayList<>();
            if (!atEnd() && tokens.get(pos).equals("(")) {
                pos++;
                do {
                    wanted.addAll(value());
                } while (next().equals(","));
            } else {
                wanted.addAll(value());
            }
            Predicate<JiraData.Issue> in = i -> anyMatches(i, field, wanted);
            return op.equals("not") ? in.negate() : in;
        }
        List<String> wanted = value();
        switch (op) {
        case "=":
            return i -> anyMatches(i, field, wanted);
        case "!=":
            return i -> !anyMatches(i, field, wanted);
        case "~":
            return i -> contains(i, field, wanted.get(0));
        case "!~":
            return i -> !contains(i, field, wanted.get(0));
        default:
            throw new JqlException("Error in the JQL query: the operator '" + op + "' is not supported.");
        }
    }

    private static String field(String token) {
        String field = token.startsWith("\u0000") ? token.substring(1) : token;
        field = field.toLowerCase(Locale.ROOT);
        if (!FIELDS.contains(field)) {
            throw new JqlException("Field '" + token + "' does not exist or you do not have permission to view it.");
        }
        return field;
    }

    /** One operand: a word, a quoted text, EMPTY (no values), or a function's values. */
    private List<String> value() {
        String token = next();
        if (token.startsWith("\u0000")) {
            return List.of(token.substring(1));
        }
        if (!atEnd() && tokens.get(pos).equals("(")) {
            pos++;
            List<String> args = new ArrayList<>();
            while (!tokens.get(pos).equals(")")) {
                String arg = next();
                args.add(arg.startsWith("\u0000") ? arg.substring(1) : arg);
                if (tokens.get(pos).equals(",")) {
                    pos++;
                }
            }
            pos++;
            return function(token.toLowerCase(Locale.ROOT), args);
        }
        if (token.equalsIgnoreCase("empty") || token.equalsIgnoreCase("null")) {
            return List.of();
        }
        return List.of(token);
    }

    private List<String> function(String name, List<String> args) {
        switch (name) {
        case "currentuser":
            return List.of(user);
        case "linkedissues":
            JiraData.Issue issue = data.issues.get(args.get(0));
            if (issue == null) {
                throw new JqlException("Issue '" + args.get(0) + "' could not be found in function 'linkedIssues'.");
            }
            return issue.links;
        default:
            throw new JqlException("Unable to find JQL function '" + name + "()'.");
        }
    }

    private boolean anyMatches(JiraData.Issue issue, String field, List<String> wanted) {
        List<String> have = values(issue, field);
        if (wanted.isEmpty()) {
            return have.isEmpty();
        }
        if (field.equals("resolution") && wanted.size() == 1 && wanted.get(0).equalsIgnoreCase("unresolved")) {
            return have.isEmpty();
        }
        for (String value : have) {
            for (String w : wanted) {
                if (value.equalsIgnoreCase(w)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean contains(JiraData.Issue issue, String field, String text) {
        String words = String.join(" ", values(issue, field)).toLowerCase(Locale.ROOT);
        for (String word : text.toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!words.contains(word.replace("*", ""))) {
                return false;
            }
        }
        return true;
    }

    /** An issue's values for a field, each as its id and its name where the field refers to objects. */
    private List<String> values(JiraData.Issue i, String field) {
        List<String> out = new ArrayList<>();
        JiraData.Project project = data.projects.get(i.project);
        switch (field) {
        case "key": case "issue": case "issuekey": add(out, i.key); break;
        case "id": add(out, i.id); break;
        case "project": add(out, i.project, project.id, project.name); break;
        case "assignee": add(out, i.assignee); break;
        case "reporter": add(out, i.reporter); break;
        case "status": add(out, i.status, data.statuses.get(i.status).name); break;
        case "resolution": if (i.resolution != null) add(out, i.resolution, data.resolutions.get(i.resolution).name); break;
        case "priority": add(out, i.priority, data.priorities.get(i.priority).name); break;
        case "type": case "issuetype": add(out, i.type, data.type(i.type).name); break;
        case "component": named(out, i.components, project.components); break;
        case "fixversion": named(out, i.fixVersions, project.versions); break;
        case "affectedversion": named(out, i.affectsVersions, project.versions); break;
        case "summary": add(out, i.summary); break;
        case "description": add(out, i.description); break;
        case "environment": add(out, i.environment); break;
        case "text":
            add(out, i.summary, i.description, i.environment);
            for (JiraData.Comment c : i.comments) {
                add(out, c.body);
            }
            break;
        case "duedate": case "due": if (i.due != null) add(out, Long.toString(i.due)); break;
        case "created": add(out, Long.toString(i.created)); break;
        case "updated": add(out, Long.toString(i.updated)); break;
        case "votes": add(out, Integer.toString(i.votes)); break;
        case "parent": add(out, i.parent); break;
        default: break;
        }
        return out;
    }

    private static void add(List<String> out, String... values) {
        for (String value : values) {
            if (value != null && !value.isEmpty()) {
                out.add(value);
            }
        }
    }

    private static void named(List<String> out, List<String> ids, List<JiraData.Named> all) {
        for (String id : ids) {
            for (JiraData.Named named : all) {
                if (named.id.equals(id)) {
                    out.add(named.id);
                    out.add(named.name);
                }
            }
        }
    }

    private Comparator<JiraData.Issue> orderBy() {
        Comparator<JiraData.Issue> order = null;
        if (peekWord("order")) {
            pos++;
            expect("by");
            do {
                String field = field(next());
                boolean desc = peekWord("desc");
                if (desc || peekWord("asc")) {
                    pos++;
                }
                Comparator<JiraData.Issue> one = Comparator.comparing(i -> sortKey(i, field));
                one = desc ? one.reversed() : one;
                order = order == null ? one : order.thenComparing(one);
            } while (!atEnd() && tokens.get(pos).equals(",") && pos++ >= 0);
        }
        Comparator<JiraData.Issue> byKey = Comparator.comparing(i -> sortKey(i, "key"));
        return order == null ? byKey : order.thenComparing(byKey);
    }

    /** Sorts numbers by value and puts a higher priority (a lower id) after a lower one. */
    private String sortKey(JiraData.Issue i, String field) {
        switch (field) {
        case "priority":
            return String.format("%010d", 1000 - Integer.parseInt(i.priority));
        case "key": case "issue": case "issuekey":
            return i.project + String.format("%010d", Integer.parseInt(i.key.substring(i.project.length() + 1)));
        default:
            List<String> v = values(i, field);
            String first = v.isEmpty() ? "" : v.get(0);
            return first.matches("\\d+") ? String.format("%020d", Long.parseLong(first)) : first.toLowerCase(Locale.ROOT);
        }
    }
}
