/*
 * Holds a user as a login name and full name. getNewInstance stores the SOAP name property, not an
 * id, in mId, so getIdentifier returns the login name.
 */
package com.evdefen.android.apps.evdefen.model;

import com.evdefen.android.apps.evdefen.StringUtils;
import com.evdefen.android.apps.evdefen.client.JiraClient;

import org.ksoap2.serialization.SoapObject;

public class User implements JiraClient.JiraObject<User> {
	
	public User(String id, String fullname) {
		mId = id;
		mFullName = fullname;
	}
	
	public User() {
	}

	public String mId;
    public String mFullName;

    @Override
    public String toString() {
        return mId + " " + mFullName;
    }

    @Override
	public String getIdentifier() {
		return mId;
	}

    @Override
	public User getNewInstance(SoapObject soap) {
    	// Builds a new object from the response and leaves this instance's own fields unchanged.
    	return new User(
    			StringUtils.getString(soap.getProperty("name")),
    			StringUtils.getString(soap.getProperty("fullname"))
		);
	}
}
