/*
 * Builds the SOAP worklog to post: the comment, the start time as a Calendar property, and the
 * time spent as text such as "1h 30m".
 */
package com.atlassian.jira.rpc.soap.beans;

import org.ksoap2.serialization.SoapObject;

import java.util.Calendar;

public class RemoteWorklog extends SoapObject {
	public RemoteWorklog(String comment, Calendar startDate, String timeSpent) {
		super(RemoteGeneric.NAMESPACE, "RemoteWorklog");
		addProperty("comment", comment);
		addProperty("startDate", startDate);
		addProperty("timeSpent", timeSpent);
	}
}
