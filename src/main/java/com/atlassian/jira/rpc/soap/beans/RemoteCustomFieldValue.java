/*
 * Builds one SOAP custom field value: the field id plus a vector of values, both added as
 * properties under the shared bean namespace.
 */
package com.atlassian.jira.rpc.soap.beans;

import org.ksoap2.serialization.SoapObject;

import java.util.Vector;

public class RemoteCustomFieldValue extends SoapObject {
	public RemoteCustomFieldValue(String customfieldId, Vector<String> values) {
		super(RemoteGeneric.NAMESPACE, "RemoteCustomFieldValue");
		addProperty("customfieldId", customfieldId);
		addProperty("values", values);
	}
}
