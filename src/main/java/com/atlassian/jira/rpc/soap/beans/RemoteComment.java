/*
 * Builds the SOAP comment object; its only property, body, carries the comment text as given.
 */
package com.atlassian.jira.rpc.soap.beans;

import org.ksoap2.serialization.SoapObject;

public class RemoteComment extends SoapObject {
	public RemoteComment(String body) {
		super(RemoteGeneric.NAMESPACE, "RemoteComment");
		addProperty("body", body);
	}
}
