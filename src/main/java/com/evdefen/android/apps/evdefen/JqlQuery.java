/*
 * Keeps every list in two static tables, mUser and mProject, in display order. The entries are
 * built by list and secondary, with NoQuery titles between groups. getQuery(param) puts the user
 * or project key in place of the id marker; the secondary marker and the leading prefix letter
 * stay in the returned string.
 */
package com.evdefen.android.apps.evdefen;

/**
 * A named issue list. The query is a list id: a one-letter prefix ("U" user, "P" project, "J"
 * typed JQL, "F" filter, "T" text) followed by the JQL; "!~id~!" stands for the user or project
 * key and "!~secondary~!" for a value the user picks first.
 */
public class JqlQuery {
	private static final String ID = "!~id~!";

	public final String mText;
	public final int mIcon;
	/**
	 * True only for lists made by secondary, which need a value picked before they run.
	 */
	public final boolean isAdvanced;
	private final String mQuery;
	/**
	 * False only for NoQuery dividers.
	 */
	private final boolean mEnabled;

	public JqlQuery(String text, int icon, String query, boolean isAdvanced, boolean enabled) {
		mText = text;
		mIcon = icon;
		mQuery = query;
		this.isAdvanced = isAdvanced;
		mEnabled = enabled;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public String getQuery() {
		return mQuery;
	}

	public String getQuery(String param) {
		// Replaces every marker, e.g. mUser[0] with key u1 gives "Uassignee=u1 and
		// resolution=unresolved order by updated desc".
		return mQuery.replace(ID, param);
	}

	/** A divider title between lists. */
	public static class NoQuery extends JqlQuery {
		public NoQuery(String title) {
			// Icon 0, a null query and disabled: a divider can't be picked, and getQuery must not
			// be called on it.
			super(title, 0, null, false, false);
		}
	}

	private static JqlQuery list(String text, String icon, String query) {
		// Plain lists are never advanced and always enabled; StringUtils.getIcon turns the icon
		// name into the int stored in mIcon.
		return new JqlQuery(text, StringUtils.getIcon(icon), query, false, true);
	}

	private static JqlQuery secondary(String text, String icon, String field) {
		// E.g. Priority, after getQuery with project ABC, gives Pproject="ABC" and
		// priority=!~secondary~! and resolution=unresolved order by updated desc.
		return new JqlQuery(text, StringUtils.getIcon(icon), "Pproject=\"" + ID + "\" and " + field
				+ "=!~secondary~! and resolution=unresolved order by updated desc", true, true);
	}

	/** Lists of one user; entries 0, 1 and 4 make the default dashboard. */
	public static final JqlQuery[] mUser = {
			list("Assigned", "assigned", "Uassignee=" + ID + " and resolution=unresolved order by updated desc"),
			list("Reported", "reported", "Ureporter=" + ID + " and resolution=unresolved order by updated desc"),
			list("Resolved", "resolved", "Uassignee=" + ID + " and resolution is not empty order by updated desc"),
			new NoQuery("Planning"),
			list("Due", "due", "Uassignee=" + ID + " and resolution=unresolved and duedate is not empty order by duedate asc"),
	};

	/** Lists of one project. */
	public static final JqlQuery[] mProject = {
			list("Unresolved", "project", "Pproject=" + ID + " and resolution=unresolved order by updated desc"),
			list("Recently Updated", "updated", "Pproject=" + ID + " order by updated desc"),
			new NoQuery("Unresolved by"),
			secondary("Component", "component", "component"),
			secondary("Fix Version", "version", "fixVersion"),
			secondary("Priority", "priority", "priority"),
			secondary("Assignee", "assigned", "assignee"),
			secondary("Reporter", "reported", "reporter"),
	};
}
