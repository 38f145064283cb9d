/*
 * Holds a version's id and name, built from a SOAP response through getNewInstance, with the id
 * serving as the identifier.
 */
package com.evdefen.android.apps.evdefen.model;

import com.evdefen.android.apps.evdefen.StringUtils;
import com.evdefen.android.apps.evdefen.client.JiraClient;

import org.ksoap2.serialization.SoapObject;

public class Version implements JiraClient.JiraObject<Version> {
	public Version() {
	}
	
	public Version(String id, String name) {
		mId = id;
		mName = name;
	}
    
    public String mId;
    public String mName;

    @Override
    public String toString() {
        return mId + " " + mName;
    }

    @Override
	public String getIdentifier() {
		return mId;
	}

	@Override
	public Version getNewInstance(SoapObject soap) {
    	// Builds a new object from the id and name properties and leaves this instance's own
    	// fields unchanged.
    	return new Version(
    			StringUtils.getString(soap.getProperty("id")),
    			StringUtils.getString(soap.getProperty("name"))
    		);
	}
}
