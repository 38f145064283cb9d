/*
 * Both properties go under RemoteGeneric's namespace; the values vector is added as one property,
 * and its order is the order the values are sent in.
 */
package com.atlassian.jira.rpc.soap.beans;

import org.ksoap2.serialization.SoapObject;

import java.util.Vector;

/**
 * One field of an update or a workflow action: the field id and its new values.
 */
public class RemoteFieldValue extends SoapObject {
	public RemoteFieldValue(String id, Vector<String> values) {
		super(RemoteGeneric.NAMESPACE, "RemoteFieldValue");
		addProperty("id", id);
		addProperty("values", values);
	}
}
