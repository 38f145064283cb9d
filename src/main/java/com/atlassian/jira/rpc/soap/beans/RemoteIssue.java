/*
 * Collects the fields of a new issue into one SOAP object, adding each argument as a property of
 * the same name in the order given. The due date is the only field converted: getCalendar turns
 * the screen's text into a Date first. The component and version vectors hold RemoteGeneric beans,
 * which are sent by id.
 */
package com.atlassian.jira.rpc.soap.beans;

import org.ksoap2.serialization.SoapObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * An issue to create. The project is its key, the type and priority their ids, and the assignee
 * "-1" lets the server pick one.
 */
public class RemoteIssue extends SoapObject {
	public RemoteIssue(String summary, String assignee, String description, String project, String type,
			String priority, String environment, String duedate, Vector<RemoteGeneric> components,
			Vector<RemoteGeneric> fixVersions, Vector<RemoteGeneric> affectsVersions,
			Vector<RemoteCustomFieldValue> customFieldValues) {
		super(RemoteGeneric.NAMESPACE, "RemoteIssue");
		addProperty("summary", summary);
		addProperty("assignee", assignee);
		addProperty("description", description);
		addProperty("project", project);
		addProperty("type", type);
		addProperty("priority", priority);
		addProperty("environment", environment);
		// Text that getCalendar can't read, such as an empty string, goes out as a null due date
		// rather than failing the whole issue.
		addProperty("duedate", getCalendar(duedate));
		addProperty("components", components);
		addProperty("fixVersions", fixVersions);
		addProperty("affectsVersions", affectsVersions);
		addProperty("customFieldValues", customFieldValues);
	}

	/**
	 * Reads a due date as the screens write it, year/month/day.
	 *
	 * @return the date, or null for any other text
	 */
	public static Date getCalendar(String text) {
		try {
			// A new formatter per call, since SimpleDateFormat keeps parse state between calls. It
			// is lenient, so a month of 13 rolls into the next year, and parse stops after the
			// day, ignoring any trailing text.
			return new SimpleDateFormat("yyyy/M/d").parse(text);
		} catch (ParseException e) {
			return null;
		}
	}
}
