/*
 * Base of beans that carry only an id: subclasses pass their SOAP type name, and the id becomes
 * both the "id" property and the text that toString returns.
 */
package com.atlassian.jira.rpc.soap.beans;

import org.ksoap2.serialization.SoapObject;

/**
 * A SOAP bean that names a server object by its id, e.g. a component or a version.
 */
public class RemoteGeneric extends SoapObject {
	public static final String NAMESPACE = "http://beans.soap.rpc.jira.atlassian.com";

	private final String mId;

	public RemoteGeneric(String type, String id) {
		super(NAMESPACE, type);
		mId = id;
		addProperty("id", id);
	}

	/**
	 * Returns the bare id, e.g. a version built with "10001" prints as 10001, so a list of these
	 * beans shows their ids.
	 */
	@Override
	public String toString() {
		return mId;
	}
}
